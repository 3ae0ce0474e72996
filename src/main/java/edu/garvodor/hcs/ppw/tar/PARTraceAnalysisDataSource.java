package edu.garvodor.hcs.ppw.tar;

/**
 * Trace analysis data inside the analysis section of a PAR file: from dataStart on, for each
 * thread in turn, its TAE, BPE and offset data, of the lengths given.
 */
public class PARTraceAnalysisDataSource implements TraceAnalysisDataSource {
	String parFilename;
	/** Per thread: the lengths in bytes of its TAE, BPE and offset data. */
	long[][] lengths;
	/** Per thread: the offsets of its TAE, BPE and offset data. */
	long[][] offsets;

	public PARTraceAnalysisDataSource(String parFilename, long dataStart, long[][] lengths) {
		this.parFilename = parFilename;
		this.lengths = lengths;
		offsets = new long[lengths.length][3];
		long pos = dataStart;
		for (int t = 0; t < lengths.length; t++) {
			for (int k = 0; k < 3; k++) {
				offsets[t][k] = pos;
				pos += lengths[t][k];
			}
		}
	}

	/**
	 * The lengths of the thread's TAE, BPE and offset data.
	 */
	public long[] getLengths(int threadID) {
		return lengths[threadID];
	}

	public long getTAEFileOffset(int threadID) {
		return offsets[threadID][0];
	}

	public long getBPEFileOffset(int threadID) {
		return offsets[threadID][1];
	}

	public long getOffsetFileOffset(int threadID) {
		return offsets[threadID][2];
	}

	public String getTAEFilename(int threadID) {
		return parFilename;
	}

	public String getBPEFilename(int threadID) {
		return parFilename;
	}

	public String getOffsetFilename(int threadID) {
		return parFilename;
	}

	public String getPARFilename() {
		return parFilename;
	}
}
