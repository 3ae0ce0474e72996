/*
 * Stores one bottleneck pattern of a trace analysis entry: TraceAnalysis.match builds it with all
 * four values at once, while a reader creates an empty one and fills it with fromInputStream.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

import java.io.DataInput;
import java.io.IOException;

public class BottleneckPatternEntryImpl implements BottleneckPatternEntry {
	int matchingThreadID;
	int matchingCallsiteID;
	long matchingTimestamp;
	int patternID;

	/**
	 * Leaves every field zero, so the pattern ID reads as NONE until fromInputStream fills it in.
	 */
	public BottleneckPatternEntryImpl() {}
	public BottleneckPatternEntryImpl(int matchingThreadID, int matchingCallsiteID,
			long matchingTimestamp, int patternID)
	{
		this.matchingThreadID = matchingThreadID;
		this.matchingCallsiteID = matchingCallsiteID;
		this.matchingTimestamp = matchingTimestamp;
		this.patternID = patternID;
	}

	public int getMatchingThreadID() {
		return matchingThreadID;
	}
	public int getMatchingCallsiteID() {
		return matchingCallsiteID;
	}
	public long getMatchingTimestamp() {
		return matchingTimestamp;
	}
	public int getBottleckPatternID() {
		return patternID;
	}

	/**
	 * The 20-byte record that AnalysisIOManagerImpl writes: thread, callsite, timestamp, pattern.
	 */
	public void fromInputStream(DataInput dis) throws IOException {
		// The reads must keep the writer's field order, since the mixed int and long widths would
		// otherwise shift bytes between fields.
		matchingThreadID = dis.readInt();
		matchingCallsiteID = dis.readInt();
		matchingTimestamp = dis.readLong();
		patternID = dis.readInt();
	}
}
