/*
 * Read-only view of a trace record: the profile entry and thread it belongs to, its time interval,
 * and that interval's share of an application time.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

public interface TraceAnalysisEntry {	
	public int getProfileEntryID();
	public int getTargetThreadID();
	public long getTimeStart();
	public long getTimeEnd();
	public long getDuration();
	public double getRatio(long applicationTime);
}
