package edu.garvodor.hcs.ppw.pdm;

/**
 * A place in the source code: a file (an index into the file names), a line and a column.
 */
public interface CallsiteData {
	public int getFilenameID();
	public int getLine();
	public int getColumn();
}
