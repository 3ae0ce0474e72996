package edu.garvodor.hcs.ppw.analysis.misc;

import edu.garvodor.hcs.ppw.analysis.process.misc.FrequencyAnalysis;
import edu.garvodor.hcs.ppw.analysis.process.misc.MisellaneousAnalysis;

/**
 * Provides the list of the other analyses: classes with a public no-argument
 * constructor that implement {@link MiscAnalysisInterface}.
 */
public class MiscAnalyses
{
	public static Class[] getAnalyses()
	{
		return new Class[] {
			FrequencyAnalysis.class,
			MisellaneousAnalysis.class,
		};
	}
}
