package edu.garvodor.hcs.ppw.pdm;

/**
 * The profile statistics of one experiment, indexed by stat ID.
 */
public interface PerformanceDataManager {
	public int getStats();
	public StatData getStat(int statID);
}
