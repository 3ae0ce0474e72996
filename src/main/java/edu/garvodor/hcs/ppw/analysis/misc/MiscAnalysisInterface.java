package edu.garvodor.hcs.ppw.analysis.misc;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.PrintStream;

/**
 * An analysis that is not part of the application analysis: ppwprof --all runs
 * each one listed in {@link MiscAnalyses} on the loaded file and prints its results.
 */
public interface MiscAnalysisInterface
{
	public String getAnalysisName();

	/** Returns whether the analysis can print its results as text. */
	public boolean isTextVersionAvailable();

	/** Returns whether the analysis needs the file's trace records. */
	public boolean isTraceAnalysis();

	/** Analyzes the data of the pdm, reporting progress to prog. */
	public void analyze(ProgressInterface prog, HighLevelPDM pdm);

	/** Prints the results of the last analyze, indented by level, in the same way as VisInterface.printResults. */
	public void printResults(PrintStream out, int level, boolean wantSummary, boolean useTabs);
}
