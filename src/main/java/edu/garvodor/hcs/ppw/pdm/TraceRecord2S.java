package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of a blocking send or receive: the peer rank and the message tag.
 */
public interface TraceRecord2S {
	public int getRemoteRank();
	public int getTag();
}
