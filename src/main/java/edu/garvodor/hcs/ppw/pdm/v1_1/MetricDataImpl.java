/*
 * Exposes a metric's decoded name and counter index as MetricData.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class MetricDataImpl extends PPWMetricData {
	public String getName() { return name; }
	public int getCounterIndex() { return counter_index; }
}
