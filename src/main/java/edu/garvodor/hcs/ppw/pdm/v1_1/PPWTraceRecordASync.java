/*
 * Reads the one-int request ID of a trace record body into async_id, which subclasses expose.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecordASync;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecordASync implements TraceRecordASync {
	int async_id;

	/**
	 * One int: the request ID.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		async_id = dis.readInt();
	}
}
