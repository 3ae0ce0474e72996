package edu.garvodor.hcs.ppw.analysis.process.set;

import edu.garvodor.hcs.ppw.analysis.adm.ScalabilityEntry;
import edu.garvodor.hcs.ppw.analysis.adm.ScalabilityEntryImpl;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

/**
 * Compares the time of one program block in two runs of different system sizes.
 */
public class ScalabilityAnalysis {
	public int regionId;
	public String regionName;
	public int sysSize1;
	public int sysSize2;
	public long duration1;
	public long duration2;

	public ScalabilityAnalysis(int regionId, String regionName, HighLevelPDM pdm1, HighLevelPDM pdm2) {
		this.regionId = regionId;
		this.regionName = regionName;
		sysSize1 = pdm1.getThreads();
		sysSize2 = pdm2.getThreads();
		duration1 = getDuration(pdm1, regionName);
		duration2 = getDuration(pdm2, regionName);
	}

	/**
	 * The region's inclusive time on the thread that spent the longest in it, summed over the
	 * region's call paths.
	 */
	static long getDuration(HighLevelPDM pdm, String regionName) {
		long[] perThread = new long[pdm.getThreads()];
		long max = 0;
		for (int i = 0; i < pdm.getStats(); i++) {
			StatData sd = pdm.getStat(i);
			if (pdm.getSourceOperationName(sd.getSourceID()).equals(regionName)) {
				perThread[sd.getThreadID()] += sd.getInclusiveTime();
				max = Math.max(max, perThread[sd.getThreadID()]);
			}
		}
		return max;
	}

	/**
	 * One row under the header of ExperimentSetAnalysis.printInfo.
	 */
	public void printInfo() {
		System.out.println(getInfo(regionName, new ScalabilityEntryImpl(regionId, sysSize1, sysSize2, duration1, duration2)));
	}

	/**
	 * The row of printInfo for an entry of the region with this name.
	 */
	public static String getInfo(String regionName, ScalabilityEntry e) {
		return String.format("%-20s %6d %6d %11d %11d %15.3f", regionName + "(" + e.getBlockID() + ")",
				e.getSystemSize1(), e.getSystemSize2(), e.getDuration1(), e.getDuration2(), e.getScalingFactor());
	}
}
