package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecord;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecord implements TraceRecord {
	int source_id, thread_id;
	long timestamp;
	boolean begin;
	/** Read separately by PPWDataManager, from the body type of the source's operation type. */
	Object body;

	/**
	 * The event header: two ints, source ID and thread ID, the timestamp long in nanoseconds, and
	 * one byte, 1 for a begin and 0 for an end.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		source_id = dis.readInt();
		thread_id = dis.readInt();
		timestamp = dis.readLong();
		begin = (dis.readByte() == 1);
	}
}
