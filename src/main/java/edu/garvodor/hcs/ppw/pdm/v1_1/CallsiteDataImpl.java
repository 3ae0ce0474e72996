/*
 * Exposes a call site's decoded file ID, line and column.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class CallsiteDataImpl extends PPWCallsiteData {
	public int getFilenameID() { return file_id; }
	public int getLine() { return line; }
	public int getColumn() { return col; }
}
