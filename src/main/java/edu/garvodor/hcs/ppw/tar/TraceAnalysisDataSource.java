package edu.garvodor.hcs.ppw.tar;

/**
 * Where the trace analysis data of each application thread lies: its trace analysis entries
 * (TAE, 32-byte records sorted by profile entry ID), its bottleneck pattern entries (BPE, 20-byte
 * records) and its offset data (pairs of int profile entry ID and int byte offset of that ID's
 * first TAE). Each starts at its offset in its file.
 */
public interface TraceAnalysisDataSource {
	public long getTAEFileOffset(int threadID);
	public long getBPEFileOffset(int threadID);
	public long getOffsetFileOffset(int threadID);
	public String getTAEFilename(int threadID);
	public String getBPEFilename(int threadID);
	public String getOffsetFilename(int threadID);
	/**
	 * The PAR file that holds all the data, or null when it lies in files of its own.
	 */
	public String getPARFilename();
}
