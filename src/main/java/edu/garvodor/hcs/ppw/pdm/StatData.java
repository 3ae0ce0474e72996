package edu.garvodor.hcs.ppw.pdm;

/**
 * Profile statistics of one call-path node on one thread. Times are in nanoseconds. The child ID
 * is the first child's stat ID and the sibling ID the next sibling's; a value of 0 or below ends
 * the chain, and a child ID below 0 marks a leaf.
 */
public interface StatData {
	public int getThreadID();
	public int getSourceID();
	public int getChildID();
	public int getSiblingID();
	public int getCalls();
	public int getSubroutineCalls();
	public long getInclusiveTime();
	public long getExclusiveTime();
	public long getMinimumInclusiveTime();
	public long getMaximumInclusiveTime();
	/** Indexed by MetricData.getCounterIndex(). */
	public long[] getExclusiveCounters();
	/** The inclusive time in percent of the total given to setupPercentages. */
	public double getInclusivePercentage();
	/** Computes the inclusive percentage against totalValue, the root's inclusive time; parentValue is the parent's. */
	public void setupPercentages(long parentValue, long totalValue);
}
