package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecord2S.
 */
class TraceRecord2SImpl extends PPWTraceRecord2S {
	public int getRemoteRank() { return remote_rank; }
	public int getTag() { return tag; }
}
