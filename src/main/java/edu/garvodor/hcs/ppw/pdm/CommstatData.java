package edu.garvodor.hcs.ppw.pdm;

/**
 * One cell of the thread-by-thread communication matrix. Each array has 5 entries, one per payload-size bucket of the header's histogram ranges.
 */
public interface CommstatData {
	public int getLocalRank();
	public int getRemoteRank();
	public long[] getGetCounts();
	public long[] getGetBytes();
	public long[] getPutCounts();
	public long[] getPutBytes();
}
