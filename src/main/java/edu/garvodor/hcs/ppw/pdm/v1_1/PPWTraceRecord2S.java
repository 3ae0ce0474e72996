package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecord2S;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecord2S implements TraceRecord2S {
	int remote_rank, tag;

	/**
	 * Two ints: the remote rank, then the tag.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		remote_rank = dis.readInt();
		tag = dis.readInt();
	}
}
