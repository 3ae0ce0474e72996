package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * A bottleneck pattern found for a trace analysis entry: the pattern and the operation of another
 * thread that caused it.
 */
public interface BottleneckPatternEntry {
	public int getMatchingThreadID();
	public int getMatchingCallsiteID();
	/**
	 * When the matching operation began; 1 when there is none.
	 */
	public long getMatchingTimestamp();
	/**
	 * An ID of BottleneckPattern.
	 */
	public int getBottleckPatternID();
}
