package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecord2A;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecord2A implements TraceRecord2A {
	int remote_rank, tag, async_id;

	/**
	 * Three ints: the remote rank, the tag and the request ID.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		remote_rank = dis.readInt();
		tag = dis.readInt();
		async_id = dis.readInt();
	}
}
