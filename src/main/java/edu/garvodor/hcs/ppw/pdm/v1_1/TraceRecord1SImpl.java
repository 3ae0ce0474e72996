package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecord1S.
 */
class TraceRecord1SImpl extends PPWTraceRecord1S {
	public int getBytes() { return bytes; }
	public int getRemoteRank() { return remote_rank; }
}
