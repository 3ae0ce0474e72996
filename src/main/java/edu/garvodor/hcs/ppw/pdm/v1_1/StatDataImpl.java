/*
 * Exposes through StatData getters the statistics PPWStatData reads, plus the inclusive
 * percentage, which stays 0.0 until setupPercentages sets it.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Getters over the fields read by PPWStatData. The counter array is returned itself, not copied.
 */
class StatDataImpl extends PPWStatData {
	public int getThreadID() { return thread_id; }
	public int getSourceID() { return source_id; }
	public int getChildID() { return child_id; }
	public int getSiblingID() { return sibling_id; }
	public int getCalls() { return calls; }
	public int getSubroutineCalls() { return subroutine_calls; }
	public long getInclusiveTime() { return inclusive_time; }
	public long getExclusiveTime() { return exclusive_time; }
	public long getMinimumInclusiveTime() { return min_inclusive_time; }
	public long getMaximumInclusiveTime() { return max_inclusive_time; }
	public long[] getExclusiveCounters() { return exclusive_counters; }
	public double getInclusivePercentage() { return inclusive_percentage; }

	/**
	 * Ignores parentValue: inclusive_time 250 with totalValue 1000 gives 25.0, and a totalValue of
	 * 0 gives 0.0 instead of dividing by zero.
	 */
	public void setupPercentages(long parentValue, long totalValue) {
		inclusive_percentage = (totalValue == 0 ? 0.0 : 100.0 * inclusive_time / totalValue);
	}
}
