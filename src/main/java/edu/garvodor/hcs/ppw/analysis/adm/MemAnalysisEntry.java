package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.FileUtilities;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An allocation or a free from the trace or, in the analysis data, the memory a callsite of a
 * thread allocated and never freed: the total size and the number of such allocations.
 */
public class MemAnalysisEntry {
	public String eventName;
	public int callsiteId;
	public long size;
	public int number;
	public long timestamp;
	/** 0 for a free, otherwise an allocation. */
	public int type;

	public MemAnalysisEntry() {}
	public MemAnalysisEntry(String eventName, int callsiteId, long size, int number, long timestamp, int type) {
		this.eventName = eventName;
		this.callsiteId = callsiteId;
		this.size = size;
		this.number = number;
		this.timestamp = timestamp;
		this.type = type;
	}

	public void fromInputStream(DataInputStream dis) throws IOException {
		eventName = FileUtilities.readStringFromInputStream(dis);
		callsiteId = dis.readInt();
		size = dis.readLong();
		number = dis.readInt();
		timestamp = dis.readLong();
		type = dis.readInt();
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		FileUtilities.writeStringToOutputStream(dos, eventName);
		dos.writeInt(callsiteId);
		dos.writeLong(size);
		dos.writeInt(number);
		dos.writeLong(timestamp);
		dos.writeInt(type);
	}
}
