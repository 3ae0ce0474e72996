package edu.garvodor.hcs.ppw.analysis;

/**
 * Maps the application threads of a run onto the Java threads that analyse them, round robin.
 * There are never more analysis threads than application threads, and always at least one.
 */
public class ApplicationAnalysisThreadMapper {
	int numApplnThreads;
	int numAnalysisThreads;

	public ApplicationAnalysisThreadMapper(int numApplnThreads, int numAnalysisThreads) {
		this.numApplnThreads = numApplnThreads;
		this.numAnalysisThreads = Math.max(1, Math.min(numAnalysisThreads, numApplnThreads));
	}

	public int getNumApplnThreads() {
		return numApplnThreads;
	}

	public int getNumAnalysisThreads() {
		return numAnalysisThreads;
	}

	/**
	 * The analysis thread, from 0 to getNumAnalysisThreads()-1, that handles the application thread.
	 */
	public int getAppThreadProcThreadAssignment(int appThread) {
		return appThread % numAnalysisThreads;
	}
}
