/*
 * Pairs a trace analysis entry with one of its bottleneck patterns so that a single object serves
 * both interfaces; each getter forwards to whichever wrapped entry holds that value.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * One row of the trace view: a trace analysis entry with one of its bottleneck patterns.
 */
public class CombinedTraceAnalysisEntry implements TraceAnalysisEntry, BottleneckPatternEntry {
	TraceAnalysisEntry tae;
	BottleneckPatternEntry bpe;

	/**
	 * Neither argument may be null, because the getters call through to them without any check.
	 */
	public CombinedTraceAnalysisEntry(TraceAnalysisEntry tae, BottleneckPatternEntry bpe) {
		this.tae = tae;
		this.bpe = bpe;
	}

	public int getProfileEntryID() {
		return tae.getProfileEntryID();
	}
	public int getTargetThreadID() {
		return tae.getTargetThreadID();
	}
	public long getTimeStart() {
		return tae.getTimeStart();
	}
	public long getTimeEnd() {
		return tae.getTimeEnd();
	}
	public long getDuration() {
		return tae.getDuration();
	}
	/**
	 * The ratio is computed by the wrapped entry against whatever application time the caller
	 * passes in.
	 */
	public double getRatio(long applicationTime) {
		return tae.getRatio(applicationTime);
	}
	public int getMatchingThreadID() {
		return bpe.getMatchingThreadID();
	}
	public int getMatchingCallsiteID() {
		return bpe.getMatchingCallsiteID();
	}
	public long getMatchingTimestamp() {
		return bpe.getMatchingTimestamp();
	}
	public int getBottleckPatternID() {
		return bpe.getBottleckPatternID();
	}
}
