/*
 * Decodes one per-call-site communication entry: an int rank and an int call site ID, then four
 * blocks of five longs for get counts, get bytes, put counts and put bytes. The longs are written
 * into the preallocated arrays in that order.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.LinecommstatData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWLinecommstatData implements LinecommstatData {
	int rank, callsite_id;
	long[] get_counts = new long[5];
	long[] get_bytes  = new long[5];
	long[] put_counts = new long[5];
	long[] put_bytes  = new long[5];

	void fromInputStream(DataInputStream dis) throws IOException {
		rank = dis.readInt();
		callsite_id = dis.readInt();
		for (int i = 0; i < 5; i++) {
			get_counts[i] = dis.readLong();
		}
		for (int i = 0; i < 5; i++) {
			get_bytes[i] = dis.readLong();
		}
		for (int i = 0; i < 5; i++) {
			put_counts[i] = dis.readLong();
		}
		for (int i = 0; i < 5; i++) {
			put_bytes[i] = dis.readLong();
		}
	}
}
