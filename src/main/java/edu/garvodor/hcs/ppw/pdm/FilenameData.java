package edu.garvodor.hcs.ppw.pdm;

/**
 * A source file name; null when the file stored none.
 */
public interface FilenameData {
	public String getName();
}
