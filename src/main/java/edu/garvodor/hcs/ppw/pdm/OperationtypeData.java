package edu.garvodor.hcs.ppw.pdm;

/**
 * The type of an operation, such as "Get" or "Barrier", and the body type of its trace records (below 0 for none).
 */
public interface OperationtypeData {
	public String getName();
	public int getBodytypeID();
}
