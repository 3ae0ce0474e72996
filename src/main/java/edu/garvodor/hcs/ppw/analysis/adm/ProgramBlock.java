package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * Interface for exposing the meta-data for a program block. A program block's entry
 * and exit time mark the interval spent in that block.  In addition, the application
 * time is used to calculate the ratio of time spent in this block versus the total time.
 */
public interface ProgramBlock {
	public int getBlockID();
	public String getName();
	public int getStartCallsiteID();
	public int getEndCallsiteID();
	public int getStartType();
	public int getEndType();
	public long getEntryTime();
	public long getExitTime();
	/**
	 * This is block duration over application time, so 0.25 means a quarter of the run.
	 */
	public double getBlockToAppRatio();
}
