package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.IOException;

/**
 * The results of the analyses of one file, as the views read them. Threads are numbered from 0
 * to getSysSize()-1.
 */
public interface AnalysisDataManager {
	public HighLevelPDM getPDM();
	public int getSysSize();

	/** True once the application analysis has run. */
	public boolean hasProfileAnalysisData();
	/** True when the scalability analysis has compared this file with others. */
	public boolean hasExperimentSetData();
	public boolean hasTraceAnalysisData(int thread);
	public boolean hasMemLeakAnalysisData();

	public int getProfileAnalysisEntries(int thread);
	public ProfileAnalysisEntry getProfileAnalysisEntry(int thread, int index);
	/** The thread's high-level breakdown, or null before the application analysis. */
	public HighLevelAnalysisEntry getHighLevelAnalysisEntry(int thread);
	public int getMemLeakAnalysisEntries(int thread);
	public MemAnalysisEntry getMemLeakAnalysisEntry(int thread, int index);
	public ProgramBlock getProgramBlock(int blockID);
	public int getScalabilityEntries();
	public ScalabilityEntry getScalabilityEntry(int index);

	/** May be null. */
	public AnalysisInfo getAnalysisInfo();
	/** May be null. */
	public ParameterSet getAnalysisParameters();

	/**
	 * Reads the trace analysis entries of one profile entry of the thread, with their bottleneck
	 * patterns, into the current view.
	 */
	public void setTraceAnalysisView(int thread, int profileEntryID) throws IOException;
	public int getTraceAnalysisEntriesInCurrentView();
	public CombinedTraceAnalysisEntry getTraceAnalysisEntryInCurrentView(int index);
	public BottleneckPattern getBottleneckPattern(int patternID);
}
