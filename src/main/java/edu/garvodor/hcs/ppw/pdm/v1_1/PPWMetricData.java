/*
 * Decodes a metric entry: a length-prefixed name whose length includes a terminator byte, followed
 * by an int counter index, an int overhead count and a long overhead sum.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.MetricData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWMetricData implements MetricData {
	String name;
	int counter_index, overhead_count;
	long overhead_sum;

	void fromInputStream(DataInputStream dis) throws IOException {
		int tmplenname;

		/* read name */
		/*  read length */
		tmplenname = dis.readInt();
		if (tmplenname>65535 || tmplenname<0)
			throw new IOException("Data stream said it had string of length "+tmplenname+", it is corrupted");
		/*  read string */
		if (tmplenname > 0) {
			byte[] tmpname = new byte[tmplenname - 1];
			dis.readFully(tmpname);
			name = new String(tmpname);
			dis.readByte();
		}

		// These reads run even when the name length is zero, so the numeric fields come right
		// after the prefix.
		counter_index = dis.readInt();
		overhead_count = dis.readInt();
		overhead_sum = dis.readLong();
	}
}
