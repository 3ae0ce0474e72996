package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of a one-sided get or put: the payload size and the rank of the remote thread.
 */
public interface TraceRecord1S {
	public int getBytes();
	public int getRemoteRank();
}
