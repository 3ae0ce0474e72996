/*
 * Trace analysis record that ties a profile entry id and a target thread id to a start and end
 * time. It also carries an offset and a count for bottleneck patterns. Duration is end minus
 * start, and getRatio divides that duration by an application time the caller supplies.
 * fromInputStream and toOutputStream handle ids, times, offset and count in the same order. The
 * constructor sets only the ids and times; the offset and count come from their setters or from
 * fromInputStream.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class TraceAnalysisEntryImpl implements TraceAnalysisEntry {
	int profileEntryID;
	int targetThreadID;
	int matchingSourceID = -1;
	int bottleneckPatternID = -1;
	long timeStart;
	long timeEnd;
	
	int bottleneckPatternCount;
	/**
	 * Both fields stay zero until their setters or fromInputStream assign them.
	 */
	int bottleneckPatternOffset;
	
	public TraceAnalysisEntryImpl() {}
	public TraceAnalysisEntryImpl(int profileEntryID, int targetThreadID,
			long timeStart, long timeEnd)
	{
		this.profileEntryID = profileEntryID;
		this.targetThreadID = targetThreadID;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
	}
	
	public int getProfileEntryID() {
		return profileEntryID;
	}
	public int getTargetThreadID() {
		return targetThreadID;
	}
	public long getTimeStart() {
		return timeStart;
	}
	public long getTimeEnd() {
		return timeEnd;
	}
	public long getDuration() {
		return timeEnd - timeStart;
	}
	/**
	 * A duration of 300 over an application time of 1200 gives 0.25. Double division makes an
	 * application time of zero yield Infinity or NaN.
	 */
	public double getRatio(long applicationTime) {
		return ((double)getDuration())/applicationTime;
	}
	public int getBottleneckPatternCount() {
		return bottleneckPatternCount;
	}
	public void setBottleneckPatternCount(int bottleneckPatternCount) {
		this.bottleneckPatternCount = bottleneckPatternCount;
	}
	public int getBottleneckPatternOffset() {
		return bottleneckPatternOffset;
	}
	public void setBottleneckPatternOffset(int bottleneckPatternOffset) {
		this.bottleneckPatternOffset = bottleneckPatternOffset;
	}
	
	/**
	 * Reads the offset before the count, matching toOutputStream. Reversing either method swaps
	 * the two values on reload.
	 */
	public void fromInputStream(DataInput dis) throws IOException {
		profileEntryID = dis.readInt();
		targetThreadID = dis.readInt();
		timeStart = dis.readLong();
		timeEnd = dis.readLong();
		bottleneckPatternOffset = dis.readInt();
		bottleneckPatternCount = dis.readInt();
	}
	
	public void toOutputStream(DataOutputStream dos) throws IOException {
		dos.writeInt(profileEntryID);
		dos.writeInt(targetThreadID);
		dos.writeLong(timeStart);
		dos.writeLong(timeEnd);
		dos.writeInt(bottleneckPatternOffset);
		dos.writeInt(bottleneckPatternCount);
	}
	
	/**
	 * Unlike the stream layout, this lists the count before the offset, and the output ends with a
	 * trailing comma.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(profileEntryID);
		sb.append(",");
		sb.append(targetThreadID);
		sb.append(",");
		sb.append(timeStart);
		sb.append(",");
		sb.append(timeEnd);
		sb.append(",");
		sb.append(bottleneckPatternCount);
		sb.append(",");
		sb.append(bottleneckPatternOffset);
		sb.append(",");
		return sb.toString();
	}
}
