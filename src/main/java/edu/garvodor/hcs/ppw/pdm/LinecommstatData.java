package edu.garvodor.hcs.ppw.pdm;

/**
 * Communication statistics of one rank at one callsite, in the 5 payload-size buckets of CommstatData.
 */
public interface LinecommstatData {
	public int getRank();
	public int getCallsiteID();
	public long[] getGetCounts();
	public long[] getGetBytes();
	public long[] getPutCounts();
	public long[] getPutBytes();
}
