package edu.garvodor.hcs.ppw.pdm;

/**
 * An operation called at one callsite (below 0 for none); stats and trace records refer to sources.
 */
public interface SourceData {
	public int getOperationID();
	public int getCallsiteID();
}
