package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecordASync.
 */
class TraceRecordASyncImpl extends PPWTraceRecordASync {
	public int getASyncID() { return async_id; }
}
