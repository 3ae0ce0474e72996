package edu.garvodor.hcs.ppw.pdm;

/**
 * A measured metric. A counter index of 0 or more is the index into StatData.getExclusiveCounters; below 0 the metric is no hardware counter.
 */
public interface MetricData {
	public String getName();
	public int getCounterIndex();
}
