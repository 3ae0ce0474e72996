/*
 * Holds one profile analysis record (identifiers, a name, a call count, timing statistics and a
 * count of linked trace entries) and moves it to and from a binary stream. Records for the same
 * code can be merged with updateEntry, which builds a call-weighted average time and widens the
 * minimum and maximum. fromInputStream and toOutputStream use the same field order, with the name
 * going through FileUtilities, so a record written by one can be read back by the other. The
 * no-argument constructor leaves every field at its default until fromInputStream fills it.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.FileUtilities;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ProfileAnalysisEntryImpl implements ProfileAnalysisEntry {
	int entryID;
	int threadID;
	int callsiteID;
	String name;
	int languageID;
	int entryType;
	long calls;
	boolean isBaselineComparison;
	long systemOrDataSize;
	double percentProgram;
	long averageTime;
	long expectedTime;
	long minimumTime;
	long maximumTime;
	long traceAnalysisEntries;
	
	public ProfileAnalysisEntryImpl() {}
	public ProfileAnalysisEntryImpl(int entryID, int threadID, int callsiteID,
							   String name, int languageID, int entryType,
							   long calls, boolean isBaselineComparison, long systemOrDataSize,
							   double percentProgram, long averageTime,
							   long expectedTime, long minimumTime,
							   long maximumTime) {
		this.entryID = entryID;
		this.threadID = threadID;
		this.callsiteID = callsiteID;
		this.name = name;
		this.languageID = languageID;
		this.entryType = entryType;
		this.calls = calls;
		this.isBaselineComparison = isBaselineComparison;
		this.systemOrDataSize = systemOrDataSize;
		this.percentProgram = percentProgram;
		this.averageTime = averageTime;
		this.expectedTime = expectedTime;
		this.minimumTime = minimumTime;
		this.maximumTime = maximumTime;
		
		// The trace count starts at zero here; after that only addTraceAnalysisEntry and
		// fromInputStream change it.
		this.traceAnalysisEntries = 0;
	}
	
	public int getEntryID() {
		return entryID;
	}

	public int getThreadID() {
		return threadID;
	}

	public int getCallsiteID() {
		return callsiteID;
	}

	public String getName() {
		return name;
	}

	public int getLanguageID() {
		return languageID;
	}

	public int getEntryType() {
		return entryType;
	}

	public long getCalls() {
		return calls;
	}

	public boolean isBaselineComparison() {
		return isBaselineComparison;
	}

	public long getSystemOrDataSize() {
		return systemOrDataSize;
	}

	public double getPercentProgram() {
		return percentProgram;
	}

	public long getAverageTime() {
		return averageTime;
	}

	public long getExpectedTime() {
		return expectedTime;
	}

	public long getMinimumTime() {
		return minimumTime;
	}

	public long getMaximumTime() {
		return maximumTime;
	}
	
	public long getTraceAnalysisEntries() {
		return traceAnalysisEntries;
	}
	/**
	 * Synchronized so that callers incrementing at the same time do not lose counts through the
	 * non-atomic ++.
	 */
	public synchronized void addTraceAnalysisEntry() {
		traceAnalysisEntries++;
	}

	public double getPercentDegradation() {
		return -1;
	}
	
	public double getEntryToAppRatio() {
		return -1;
	}
	
	/**
	 * Adds the execution times of the specified profile entry to this entry.
	 * The additional times are weighted by the number of calls to both entries.
	 * @param e entry to include in this instance's statistics
	 */
	public void updateEntry(ProfileAnalysisEntry e) {
		// The total time for both sides is rebuilt from average times calls before calls is
		// changed, so this line must stay ahead of the next one. For example, 4 calls averaging 10
		// plus 6 calls averaging 20 gives 40 + 120 = 160.
		long totalTime = averageTime * calls + e.getAverageTime() * e.getCalls();
		calls += e.getCalls();
		percentProgram += e.getPercentProgram();
		// Integer division truncates: 160 / 10 gives 16, but 161 / 10 also gives 16. If the
		// combined call count is zero, this throws ArithmeticException.
		averageTime = totalTime / calls;
		// Minimum and maximum can only widen. Expected time, system or data size and the trace
		// count are not merged.
		if(e.getMinimumTime() < minimumTime)
			minimumTime = e.getMinimumTime();
		if(e.getMaximumTime() > maximumTime)
			maximumTime = e.getMaximumTime();
	}
	
	/**
	 * Reads fields in exactly the order toOutputStream writes them. Changing either method alone
	 * breaks reading files written by the other.
	 */
	public void fromInputStream(DataInputStream dis) throws IOException {
		entryID = dis.readInt();
		threadID = dis.readInt();
		callsiteID = dis.readInt();
		name = FileUtilities.readStringFromInputStream(dis);
		languageID = dis.readInt();
		entryType = dis.readInt();
		calls = dis.readLong();
		// Only a byte equal to 1 reads as true. Any other value reads as false.
		isBaselineComparison = (dis.readByte() == 1)?true:false;
		systemOrDataSize = dis.readLong();
		percentProgram = dis.readDouble();
		averageTime = dis.readLong();
		expectedTime = dis.readLong();
		minimumTime = dis.readLong();
		maximumTime = dis.readLong();
		traceAnalysisEntries = dis.readLong();
	}
	
	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeInt(entryID);
		dos.writeInt(threadID);
		dos.writeInt(callsiteID);
		FileUtilities.writeStringToOutputStream(dos, name);
		dos.writeInt(languageID);
		dos.writeInt(entryType);
		dos.writeLong(calls);
		dos.writeByte(isBaselineComparison?1:0);
		dos.writeLong(systemOrDataSize);
		dos.writeDouble(percentProgram);
		dos.writeLong(averageTime);
		dos.writeLong(expectedTime);
		dos.writeLong(minimumTime);
		dos.writeLong(maximumTime);
		dos.writeLong(traceAnalysisEntries);
	}
	
	/**
	 * Joins every field with commas in the same order as the stream layout, including the trace
	 * count.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(entryID);
		sb.append(",");
		sb.append(threadID);
		sb.append(",");
		sb.append(callsiteID);
		sb.append(",");
		sb.append(name);
		sb.append(",");
		sb.append(languageID);
		sb.append(",");
		sb.append(entryType);
		sb.append(",");
		sb.append(calls);
		sb.append(",");
		sb.append(isBaselineComparison);
		sb.append(",");
		sb.append(systemOrDataSize);
		sb.append(",");
		sb.append(percentProgram);
		sb.append(",");
		sb.append(averageTime);
		sb.append(",");
		sb.append(expectedTime);
		sb.append(",");
		sb.append(minimumTime);
		sb.append(",");
		sb.append(maximumTime);
		sb.append(",");
		sb.append(traceAnalysisEntries);
		return sb.toString();
	}
}
