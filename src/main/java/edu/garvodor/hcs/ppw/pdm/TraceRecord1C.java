package edu.garvodor.hcs.ppw.pdm;

/**
 * Body of a shared copy: the payload size, and the ranks the data is copied from and to.
 */
public interface TraceRecord1C {
	public int getBytes();
	public int getSourceRank();
	public int getDestinationRank();
}
