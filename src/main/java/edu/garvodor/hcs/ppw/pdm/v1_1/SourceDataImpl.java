package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the two IDs read by PPWSourceData.
 */
class SourceDataImpl extends PPWSourceData {
	public int getOperationID() { return operation_id; }
	public int getCallsiteID() { return callsite_id; }
}
