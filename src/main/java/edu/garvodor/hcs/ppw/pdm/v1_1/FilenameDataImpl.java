/*
 * Exposes the decoded filename string through the FilenameData interface.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class FilenameDataImpl extends PPWFilenameData {
	public String getName() { return name; }
}
