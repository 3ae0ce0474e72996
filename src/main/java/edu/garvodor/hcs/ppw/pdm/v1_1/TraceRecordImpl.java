/*
 * Exposes through TraceRecord getters the event header PPWTraceRecord reads, plus its separately
 * read body.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWTraceRecord.
 */
class TraceRecordImpl extends PPWTraceRecord {
	public int getSourceID() { return source_id; }
	public int getThreadID() { return thread_id; }
	public long getTimestamp() { return timestamp; }
	public boolean isBegin() { return begin; }
	public Object getBody() { return body; }

	/**
	 * Gives e.g. "begin of source 3 on thread 0 at 1200", without the body.
	 */
	public String toString() {
		return (begin ? "begin" : "end") + " of source " + source_id + " on thread " + thread_id + " at " + timestamp;
	}
}
