package edu.garvodor.hcs.ppw.analysis.management;

/**
 * An exception to be thrown if the trace analysis reader/writer is
 * accessed in a mode that doesn't allow the requested operation.
 */
public class InvalidModeAccessException extends Exception {
    
	/**
	 * The message names the refused operation and is passed unchanged to Exception.
	 */
	public InvalidModeAccessException(String message){
		super(message);
	}
}
