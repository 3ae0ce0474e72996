/*
 * Stores a program block's id, name, start and end callsite ids and types, entry and exit times,
 * and the total application time. It writes them to a binary stream and reads them back in one
 * fixed order. getBlockToAppRatio derives the block's share of the application time from these
 * stored values.
 */
package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.FileUtilities;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ProgramBlockImpl implements ProgramBlock {
	int blockID;
	String name;
	int startCallsiteID;
	int endCallsiteID;
	int startType;
	int endType;
	long entryTime;
	long exitTime;
	/**
	 * Has no getter. It is used only by getBlockToAppRatio and by serialization.
	 */
	long applicationTime;
	
	public ProgramBlockImpl() {}
	public ProgramBlockImpl(int blockID, String name,
						int startCallsiteID, int endCallsiteID,
						int startType, int endType,
						long entryTime, long exitTime,
						long appTime)
	{
		this.blockID = blockID;
		this.name = name;
		this.startCallsiteID = startCallsiteID;
		this.endCallsiteID = endCallsiteID;
		this.startType = startType;
		this.endType = endType;
		this.entryTime = entryTime;
		this.exitTime = exitTime;
		this.applicationTime = appTime;
	}
	
	public int getBlockID() {
		return blockID;
	}
	public String getName() {
		return name;
	}
	public int getStartCallsiteID() {
		return startCallsiteID;
	}
	public int getEndCallsiteID() {
		return endCallsiteID;
	}
	public int getStartType() {
		return startType;
	}
	public int getEndType() {
		return endType;
	}
	public long getEntryTime() {
		return entryTime;
	}
	public long getExitTime() {
		return exitTime;
	}
	/**
	 * Uses the interval from entry to exit: entry 100, exit 350 and application time 1000 give 250
	 * / 1000 = 0.25. An exit before the entry gives a negative ratio.
	 */
	public double getBlockToAppRatio() {
		long blockTime = exitTime - entryTime;
		// This is double division, so an application time of zero yields Infinity or NaN rather
		// than an exception.
		return ((double)blockTime) / applicationTime;
	}
	
	/**
	 * Field order, with the name read second, must match toOutputStream.
	 */
	public void fromInputStream(DataInputStream dis) throws IOException {
		blockID = dis.readInt();
		name = FileUtilities.readStringFromInputStream(dis);
		startCallsiteID = dis.readInt();
		endCallsiteID = dis.readInt();
		startType = dis.readInt();
		endType = dis.readInt();
		entryTime = dis.readLong();
		exitTime = dis.readLong();
		applicationTime = dis.readLong();
	}
	
	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeInt(blockID);
		FileUtilities.writeStringToOutputStream(dos, name);
		dos.writeInt(startCallsiteID);
		dos.writeInt(endCallsiteID);
		dos.writeInt(startType);
		dos.writeInt(endType);
		dos.writeLong(entryTime);
		dos.writeLong(exitTime);
		dos.writeLong(applicationTime);
	}
}
