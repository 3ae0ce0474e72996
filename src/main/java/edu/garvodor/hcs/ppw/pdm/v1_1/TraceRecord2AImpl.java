package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecord2A.
 */
class TraceRecord2AImpl extends PPWTraceRecord2A {
	public int getRemoteRank() { return remote_rank; }
	public int getTag() { return tag; }
	public int getASyncID() { return async_id; }
}
