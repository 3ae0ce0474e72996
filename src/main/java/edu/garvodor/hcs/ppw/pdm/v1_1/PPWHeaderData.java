/*
 * Decodes the fixed file header: the three-byte magic, format version, trace and profile settings,
 * clock calibration values, and one int count per table kind. Fields are read in exactly the
 * stream's order, so moving any read shifts every later field.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWHeaderData {
	int format_version_major, format_version_minor;
	int trace_mode;
	long trace_recordcount;
	int profile_mode;
	int[] commhist_ranges = new int[4];
	long clock_ns_for_10e6_ticks;
	long clock_ticks1, clock_masterticks1, clock_ticks2, clock_masterticks2;
	int bodytype_cnt, operationtype_cnt, filename_cnt, callsite_cnt, language_cnt, operation_cnt, thread_cnt, source_cnt, metric_cnt, stat_cnt, commstat_cnt, linecommstat_cnt, staticarray_cnt;

	void fromInputStream(DataInputStream dis) throws IOException {
		byte[] tmpPPW = new byte[3];
		dis.readFully(tmpPPW);
		String s_tmpPPW = new String(tmpPPW);
		// A mismatched magic aborts before any other field is read, so every field keeps its
		// default value.
		if (!s_tmpPPW.equals("PPW")) throw new IOException("Invalid magic '"+s_tmpPPW+"', expected 'PPW'\n");

		format_version_major = dis.readInt();
		format_version_minor = dis.readInt();
		trace_mode = dis.readInt();
		trace_recordcount = dis.readLong();
		profile_mode = dis.readInt();
		// The four commhist range ints fill the preallocated array in place.
		for (int i = 0; i < 4; i++) {
			commhist_ranges[i] = dis.readInt();
		}
		clock_ns_for_10e6_ticks = dis.readLong();
		clock_ticks1 = dis.readLong();
		clock_masterticks1 = dis.readLong();
		clock_ticks2 = dis.readLong();
		clock_masterticks2 = dis.readLong();
		bodytype_cnt = dis.readInt();
		operationtype_cnt = dis.readInt();
		filename_cnt = dis.readInt();
		callsite_cnt = dis.readInt();
		language_cnt = dis.readInt();
		operation_cnt = dis.readInt();
		thread_cnt = dis.readInt();
		source_cnt = dis.readInt();
		metric_cnt = dis.readInt();
		stat_cnt = dis.readInt();
		commstat_cnt = dis.readInt();
		linecommstat_cnt = dis.readInt();
		staticarray_cnt = dis.readInt();
	}
}
