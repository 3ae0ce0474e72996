package edu.garvodor.hcs.ppw.pdm;

/**
 * The kind of body that the trace records of an operation type carry, and its size in bytes.
 */
public interface BodytypeData {
	public String getName();
	public int getBodySize();
}
