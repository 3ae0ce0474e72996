package edu.garvodor.hcs.ppw.analysis.process.util;

import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

/**
 * Helpers of the analyses.
 */
public class Utility {
	/**
	 * The thread of the given rank, or -1 when no thread has it.
	 */
	public static int getThreadFromRank(HighLevelPDM pdm, int rank) {
		for (int t = 0; t < pdm.getThreads(); t++) {
			if (pdm.getRankFromThreadID(t) == rank) return t;
		}
		return -1;
	}

	/**
	 * The baseline size key of a data or system size: the exponent of the smallest power of two
	 * that is at least the size, so 4 gives 2 and 5 gives 3. Sizes up to 1 give 0.
	 */
	public static int getPower(long size) {
		int power = 0;
		while (power < 62 && (1L << power) < size) {
			power++;
		}
		return power;
	}
}
