package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWThreadData.
 */
class ThreadDataImpl extends PPWThreadData {
	public int getRank() { return rank; }
	public String getHostname() { return hostname; }
	public int getPid() { return pid; }
}
