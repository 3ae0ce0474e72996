package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of the completion (wait or sync) of a nonblocking request.
 */
public interface TraceRecordASync {
	public int getASyncID();
}
