package edu.garvodor.hcs.ppw.analysis.misc;

/**
 * Provides the list of the other analyses: classes with a public no-argument
 * constructor that implement {@link MiscAnalysisInterface}.
 */
public class MiscAnalyses
{
	public static Class[] getAnalyses()
	{
		// No analysis implements the interface yet; each new one is added to this array.
		return new Class[] {
		};
	}
}
