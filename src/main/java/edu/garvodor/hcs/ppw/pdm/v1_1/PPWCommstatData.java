/*
 * Decodes one communication-statistics entry: two int ranks, then four blocks of five longs
 * filling get counts, get bytes, put counts and put bytes in that order. The arrays are allocated
 * once per object, and each read overwrites them in place.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.CommstatData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWCommstatData implements CommstatData {
	int local_rank, remote_rank;
	long[] get_counts = new long[5];
	long[] get_bytes  = new long[5];
	long[] put_counts = new long[5];
	long[] put_bytes  = new long[5];

	void fromInputStream(DataInputStream dis) throws IOException {
		local_rank = dis.readInt();
		remote_rank = dis.readInt();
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
