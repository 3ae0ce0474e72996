package edu.garvodor.hcs.ppw.pdm;

/**
 * An operation: a function, region or library call of a language, with the callsite where it is defined (below 0 for none) and its operation type.
 */
public interface OperationData {
	public int getLanguageID();
	public String getName();
	public int getCallsiteID();
	public int getOperationtypeID();
}
