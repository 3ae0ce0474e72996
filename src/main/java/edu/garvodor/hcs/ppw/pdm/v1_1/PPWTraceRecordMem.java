package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecordMem;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecordMem implements TraceRecordMem {
	long address, size;

	/**
	 * Two longs: the address, then the size in bytes.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		address = dis.readLong();
		size = dis.readLong();
	}
}
