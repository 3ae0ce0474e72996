package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * The parameters an analysis ran with, as the views read them.
 */
public interface ParameterSet {
	public boolean filteringEnabled();
	public boolean traceAnalysisEnabled();
	public double getBaselineThreshold();
	public double getDeviationThreashold();
	public double getPercentageProgramThreashold();
	public double getTraceThreashold();
	public double getDataXferTimeExtrapolationRatio();
	public double getGlobalSyncTimeExtrapolationRatio();
	public int getAnalysisThreads();
}
