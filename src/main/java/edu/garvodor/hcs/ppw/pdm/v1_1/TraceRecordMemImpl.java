package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecordMem.
 */
class TraceRecordMemImpl extends PPWTraceRecordMem {
	public long getAddress() { return address; }
	public long getSize() { return size; }
}
