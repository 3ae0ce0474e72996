/*
 * Exposes an operation's decoded language ID, name, call site ID and operation type ID through
 * getters.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class OperationDataImpl extends PPWOperationData {
	public int getLanguageID() { return language_id; }
	public String getName() { return name; }
	public int getCallsiteID() { return callsite_id; }
	public int getOperationtypeID() { return operationtype_id ; }
}
