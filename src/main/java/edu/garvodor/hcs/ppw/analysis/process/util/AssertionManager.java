package edu.garvodor.hcs.ppw.analysis.process.util;

import edu.garvodor.hcs.ppw.analysis.EventTypeMapper;
import edu.garvodor.hcs.ppw.analysis.adm.ParameterSet;
import edu.garvodor.hcs.ppw.analysis.process.baseline.BaselineManager;

/**
 * Decides from an operation's profile whether it is a performance problem, by the thresholds of
 * the analysis parameters.
 */
public class AssertionManager {
	BaselineManager baseline;
	EventTypeMapper etm;
	ParameterSet ap;

	public AssertionManager(BaselineManager baseline, EventTypeMapper etm, ParameterSet ap) {
		this.baseline = baseline;
		this.etm = etm;
		this.ap = ap;
	}

	/**
	 * With filtering on, an operation below the percentage of program threshold is no problem.
	 * Otherwise it is one when its average time exceeds its baseline time times the baseline
	 * threshold, or when its maximum less its minimum time exceeds its average time times the
	 * deviation threshold.
	 * @param size the data size, or the system size for a global synchronization
	 * @return the baseline time when the average exceeds it, 0 when the times deviate, -1 when
	 * the operation is no problem
	 */
	public long getValue(String opName, long size, long avgTime, long minTime, long maxTime, double percentProgram) {
		if (ap.filteringEnabled() && percentProgram < ap.getPercentageProgramThreashold()) {
			return -1;
		}
		long base = baseline.getTime(etm.getEventLang(opName), opName, size);
		if (base > 0 && avgTime > base * ap.getBaselineThreshold()) {
			return base;
		}
		if (maxTime - minTime > avgTime * ap.getDeviationThreashold()) {
			return 0;
		}
		return -1;
	}
}
