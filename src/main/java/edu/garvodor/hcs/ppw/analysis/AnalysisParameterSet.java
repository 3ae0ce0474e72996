package edu.garvodor.hcs.ppw.analysis;

import edu.garvodor.hcs.ppw.analysis.adm.ParameterSet;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The parameters of the application analysis, with their defaults. The parameter dialog edits the
 * objects of getParameters in place, so the list always holds the same objects in the same order.
 * <ul>
 * <li>Filtering: skip the profile entries below the percentage of program threshold.</li>
 * <li>Trace analysis: look for the flagged operations in the trace, and for their bottlenecks.</li>
 * <li>Baseline threshold: an operation is flagged when its average time exceeds its baseline time
 * times this ratio.</li>
 * <li>Deviation threshold: an operation is flagged when its maximum less its minimum time exceeds
 * its average time times this ratio.</li>
 * <li>Percentage of program threshold, in percent of the thread's time.</li>
 * <li>Trace threshold: a call of a flagged operation gets a trace entry when it takes at least its
 * expected time (its average without a baseline) times this ratio.</li>
 * <li>The extrapolation ratios multiply a baseline time once for each doubling of the data size
 * (or the system size, for global synchronization) beyond the largest baseline sample.</li>
 * <li>Analysis threads: the Java threads that analyse the trace.</li>
 * </ul>
 */
public class AnalysisParameterSet implements ParameterSet {
	BooleanAnalysisParameter filtering = new BooleanAnalysisParameter("Filter by percentage of program", true);
	BooleanAnalysisParameter traceAnalysis = new BooleanAnalysisParameter("Trace analysis", true);
	DoubleAnalysisParameter baselineThreshold = new DoubleAnalysisParameter("Baseline threshold (ratio)", 2.0);
	DoubleAnalysisParameter deviationThreshold = new DoubleAnalysisParameter("Deviation threshold (ratio)", 1.0);
	DoubleAnalysisParameter percentProgramThreshold = new DoubleAnalysisParameter("Percentage of program threshold (%)", 1.0);
	DoubleAnalysisParameter traceThreshold = new DoubleAnalysisParameter("Trace threshold (ratio)", 1.0);
	DoubleAnalysisParameter dataXferRatio = new DoubleAnalysisParameter("Data transfer extrapolation ratio", 2.0);
	DoubleAnalysisParameter globalSyncRatio = new DoubleAnalysisParameter("Global sync extrapolation ratio", 1.5);
	IntegerAnalysisParameter analysisThreads = new IntegerAnalysisParameter("Analysis threads", 2);
	ArrayList params = new ArrayList();

	public AnalysisParameterSet() {
		params.add(filtering);
		params.add(traceAnalysis);
		params.add(baselineThreshold);
		params.add(deviationThreshold);
		params.add(percentProgramThreshold);
		params.add(traceThreshold);
		params.add(dataXferRatio);
		params.add(globalSyncRatio);
		params.add(analysisThreads);
	}

	public int getNumParams() {
		return params.size();
	}

	public ArrayList getParameters() {
		return params;
	}

	public boolean filteringEnabled() {
		return filtering.value;
	}

	public boolean traceAnalysisEnabled() {
		return traceAnalysis.value;
	}

	public double getBaselineThreshold() {
		return baselineThreshold.value;
	}

	public double getDeviationThreashold() {
		return deviationThreshold.value;
	}

	public double getPercentageProgramThreashold() {
		return percentProgramThreshold.value;
	}

	public double getTraceThreashold() {
		return traceThreshold.value;
	}

	public double getDataXferTimeExtrapolationRatio() {
		return dataXferRatio.value;
	}

	public double getGlobalSyncTimeExtrapolationRatio() {
		return globalSyncRatio.value;
	}

	public int getAnalysisThreads() {
		return analysisThreads.value;
	}

	/**
	 * The values in the order of getParameters.
	 */
	public void fromInputStream(DataInputStream dis) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			((AnalysisParameter) params.get(i)).fromInputStream(dis);
		}
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			((AnalysisParameter) params.get(i)).toOutputStream(dos);
		}
	}
}
