package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.StatData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWStatData implements StatData {
	int thread_id, source_id, child_id, sibling_id;
	int calls, subroutine_calls;
	long inclusive_time, exclusive_time, min_inclusive_time, max_inclusive_time;
	long[] exclusive_counters;
	/** Not stored in the file; set by setupPercentages. */
	double inclusive_percentage;

	/**
	 * Six ints, four longs, then an int count and that many longs of exclusive counters.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		thread_id = dis.readInt();
		source_id = dis.readInt();
		child_id = dis.readInt();
		sibling_id = dis.readInt();
		calls = dis.readInt();
		subroutine_calls = dis.readInt();
		inclusive_time = dis.readLong();
		exclusive_time = dis.readLong();
		min_inclusive_time = dis.readLong();
		max_inclusive_time = dis.readLong();
		int n = dis.readInt();
		if (n>65535 || n<0)
			throw new IOException("Data stream said it had "+n+" counters, it is corrupted");
		exclusive_counters = new long[n];
		for (int i = 0; i < n; i++) {
			exclusive_counters[i] = dis.readLong();
		}
	}
}
