package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of a memory allocation or free: the address and the size in bytes (0 for a free).
 */
public interface TraceRecordMem {
	public long getAddress();
	public long getSize();
}
