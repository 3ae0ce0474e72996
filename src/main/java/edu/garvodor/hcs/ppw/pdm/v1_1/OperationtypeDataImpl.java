/*
 * Exposes an operation type's decoded name and body type ID.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class OperationtypeDataImpl extends PPWOperationtypeData {
	public String getName() { return name; }
	public int getBodytypeID() { return bodytype_id; }
}
