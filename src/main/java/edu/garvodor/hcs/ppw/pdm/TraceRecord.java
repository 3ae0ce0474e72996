package edu.garvodor.hcs.ppw.pdm;

/**
 * The begin or end event of a source on a thread, at a time in nanoseconds. The body is one of
 * the TraceRecord1S, 1C, 2S, 2A, ASync or Mem kinds, or null when the operation type has none.
 */
public interface TraceRecord {
	public int getSourceID();
	public int getThreadID();
	public long getTimestamp();
	public boolean isBegin();
	public Object getBody();
}
