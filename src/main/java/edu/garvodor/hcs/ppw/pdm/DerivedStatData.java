package edu.garvodor.hcs.ppw.pdm;

/**
 * A stat that combines several stats of the same source, across threads or across call paths,
 * with one aggregation method. Calls, times and counters are combined by the method; the minimum
 * and maximum inclusive times are always the smallest and largest seen. It starts as a copy of
 * its base stat and keeps the base's thread and source IDs.
 */
public class DerivedStatData implements StatData {
	public static final int AGGREGATE_MIN = 1;
	public static final int AGGREGATE_MAX = 2;
	public static final int AGGREGATE_AVERAGE = 3;
	/** The default: the sum over the combined stats. */
	public static final int AGGREGATE_SUM = 4;

	int aggMethod;
	int threadID, sourceID;
	/** Number of stats combined, which the average divides by. */
	int count;
	long calls, subroutineCalls, inclusiveTime, exclusiveTime;
	long minInclusiveTime, maxInclusiveTime;
	long[] counters;
	double inclusivePercentage;

	public DerivedStatData(StatData base, int aggMethod) {
		this.aggMethod = aggMethod;
		threadID = base.getThreadID();
		sourceID = base.getSourceID();
		count = 1;
		calls = base.getCalls();
		subroutineCalls = base.getSubroutineCalls();
		inclusiveTime = base.getInclusiveTime();
		exclusiveTime = base.getExclusiveTime();
		minInclusiveTime = base.getMinimumInclusiveTime();
		maxInclusiveTime = base.getMaximumInclusiveTime();
		long[] c = base.getExclusiveCounters();
		counters = (c == null ? new long[0] : c.clone());
	}

	public void aggregateStat(StatData other) {
		count++;
		calls = combine(calls, other.getCalls());
		subroutineCalls = combine(subroutineCalls, other.getSubroutineCalls());
		inclusiveTime = combine(inclusiveTime, other.getInclusiveTime());
		exclusiveTime = combine(exclusiveTime, other.getExclusiveTime());
		minInclusiveTime = Math.min(minInclusiveTime, other.getMinimumInclusiveTime());
		maxInclusiveTime = Math.max(maxInclusiveTime, other.getMaximumInclusiveTime());
		long[] c = other.getExclusiveCounters();
		if (c != null && c.length > counters.length) {
			long[] grown = new long[c.length];
			System.arraycopy(counters, 0, grown, 0, counters.length);
			counters = grown;
		}
		for (int i = 0; c != null && i < c.length; i++) {
			counters[i] = combine(counters[i], c[i]);
		}
	}

	long combine(long mine, long other) {
		switch (aggMethod) {
			case AGGREGATE_MIN: return Math.min(mine, other);
			case AGGREGATE_MAX: return Math.max(mine, other);
			default: return mine + other;
		}
	}

	/** Under the average a combined sum is divided by the number of stats. */
	long value(long v) {
		return (aggMethod == AGGREGATE_AVERAGE ? v / count : v);
	}

	public int getThreadID() { return threadID; }
	public int getSourceID() { return sourceID; }
	/** A derived stat has no place in the stat lists. */
	public int getChildID() { return -1; }
	public int getSiblingID() { return -1; }
	public int getCalls() { return (int) value(calls); }
	public int getSubroutineCalls() { return (int) value(subroutineCalls); }
	public long getInclusiveTime() { return value(inclusiveTime); }
	public long getExclusiveTime() { return value(exclusiveTime); }
	public long getMinimumInclusiveTime() { return minInclusiveTime; }
	public long getMaximumInclusiveTime() { return maxInclusiveTime; }

	public long[] getExclusiveCounters() {
		long[] res = new long[counters.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = value(counters[i]);
		}
		return res;
	}

	public double getInclusivePercentage() { return inclusivePercentage; }

	public void setupPercentages(long parentValue, long totalValue) {
		inclusivePercentage = (totalValue == 0 ? 0.0 : 100.0 * getInclusiveTime() / totalValue);
	}
}
