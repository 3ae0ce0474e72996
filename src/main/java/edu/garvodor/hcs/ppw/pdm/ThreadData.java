package edu.garvodor.hcs.ppw.pdm;

/**
 * One thread (process) of the run: its rank in the program, the host it ran on and its process ID.
 */
public interface ThreadData {
	public int getRank();
	public String getHostname();
	public int getPid();
}
