package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecord1C.
 */
class TraceRecord1CImpl extends PPWTraceRecord1C {
	public int getBytes() { return bytes; }
	public int getSourceRank() { return source_rank; }
	public int getDestinationRank() { return destination_rank; }
}
