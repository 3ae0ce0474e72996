package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * An operation of one thread that the profile analysis flagged. Its entry ID is its index among
 * the thread's entries; trace analysis entries refer to it by that ID.
 */
public interface ProfileAnalysisEntry {
	public int getEntryID();
	public int getThreadID();
	public int getCallsiteID();
	public String getName();
	public int getLanguageID();
	public int getEntryType();
	public long getCalls();
	/**
	 * True when the entry was flagged against a baseline time, which getExpectedTime then holds.
	 */
	public boolean isBaselineComparison();
	public long getSystemOrDataSize();
	public double getPercentProgram();
	public long getAverageTime();
	public long getExpectedTime();
	public long getMinimumTime();
	public long getMaximumTime();
	/**
	 * The number of trace analysis entries of this entry.
	 */
	public long getTraceAnalysisEntries();
	public double getPercentDegradation();
	public double getEntryToAppRatio();
}
