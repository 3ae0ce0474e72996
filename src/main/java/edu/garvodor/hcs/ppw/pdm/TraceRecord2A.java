package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of a nonblocking send or receive init: the peer rank, the tag and the request ID.
 */
public interface TraceRecord2A {
	public int getRemoteRank();
	public int getTag();
	public int getASyncID();
}
