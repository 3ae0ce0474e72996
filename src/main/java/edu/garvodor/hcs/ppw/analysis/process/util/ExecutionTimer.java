package edu.garvodor.hcs.ppw.analysis.process.util;

/**
 * Times a step of an analysis from the moment it is made.
 */
public class ExecutionTimer {
	String label;
	long start;

	public ExecutionTimer(String label) {
		this.label = label;
		start = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the timer was made.
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - start;
	}

	public String toString() {
		return label + ": " + getElapsedTime() + " ms";
	}
}
