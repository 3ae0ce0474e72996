/*
 * Compares one program block's duration across two runs with different system sizes.
 * getScalingFactor condenses the comparison into one number. The five fields are serialized in one
 * fixed order, and both percent getters return -1.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ScalabilityEntryImpl implements ScalabilityEntry {
	int blockID;
	int systemSize1;
	int systemSize2;
	long duration1;
	long duration2;
	
	public ScalabilityEntryImpl() {}
	public ScalabilityEntryImpl(int blockID, int systemSize1,
			int systemSize2, long duration1, long duration2)
	{
		this.blockID = blockID;
		this.systemSize1 = systemSize1;
		this.systemSize2 = systemSize2;
		this.duration1 = duration1;
		this.duration2 = duration2;
	}
	
	public int getBlockID() {
		return blockID;
	}
	public int getSystemSize1() {
		return systemSize1;
	}
	public int getSystemSize2() {
		return systemSize2;
	}
	public long getDuration1() {
		return duration1;
	}
	public long getDuration2() {
		return duration2;
	}
	public double getPercentProgram1() {
		return -1;
	}
	public double getPercentProgram2() {
		return -1;
	}
	public double getScalingFactor() {
		// The speedup d1/d2 is divided by the size growth s2/s1. With sizes 4 and 8, durations 100
		// and 50 give 2 / 2 = 1.0, while 100 and 80 give 1.25 / 2 = 0.625. Because the division is
		// floating point, a zero duration2 gives Infinity or NaN.
		return ((double)duration1/(double)duration2)/(systemSize2/(double)systemSize1);
	}
	
	/**
	 * Order must match toOutputStream: id, both sizes, then both durations.
	 */
	public void fromInputStream(DataInputStream dis) throws IOException {
		blockID = dis.readInt();
		systemSize1 = dis.readInt();
		systemSize2 = dis.readInt();
		duration1 = dis.readLong();
		duration2 = dis.readLong();
	}
	
	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeInt(blockID);
		dos.writeInt(systemSize1);
		dos.writeInt(systemSize2);
		dos.writeLong(duration1);
		dos.writeLong(duration2);
	}
}
