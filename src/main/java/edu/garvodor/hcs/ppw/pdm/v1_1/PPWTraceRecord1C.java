package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.TraceRecord1C;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWTraceRecord1C implements TraceRecord1C {
	int bytes, source_rank, destination_rank;

	/**
	 * Three ints: the payload size in bytes, the source rank and the destination rank.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		bytes = dis.readInt();
		source_rank = dis.readInt();
		destination_rank = dis.readInt();
	}
}
