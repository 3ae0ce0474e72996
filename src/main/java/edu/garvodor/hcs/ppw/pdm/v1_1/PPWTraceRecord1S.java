package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecord1S;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecord1S implements TraceRecord1S {
	int bytes, remote_rank;

	/**
	 * Two ints: the payload size in bytes, then the remote rank.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		bytes = dis.readInt();
		remote_rank = dis.readInt();
	}
}
