package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.FileUtilities;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * When and where an application analysis ran, and how long it took.
 */
public class AnalysisInfo {
	long runDuration;
	long runDate;
	String hostname;

	public AnalysisInfo() {}
	/**
	 * @param runDuration in milliseconds
	 * @param runDate in milliseconds since 1970
	 */
	public AnalysisInfo(long runDuration, long runDate, String hostname) {
		this.runDuration = runDuration;
		this.runDate = runDate;
		this.hostname = hostname;
	}

	public long getRunDuration() {
		return runDuration;
	}
	public long getRunDate() {
		return runDate;
	}
	public String getHostname() {
		return hostname;
	}

	public void fromInputStream(DataInputStream dis) throws IOException {
		runDuration = dis.readLong();
		runDate = dis.readLong();
		hostname = FileUtilities.readStringFromInputStream(dis);
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeLong(runDuration);
		dos.writeLong(runDate);
		FileUtilities.writeStringToOutputStream(dos, hostname);
	}
}
