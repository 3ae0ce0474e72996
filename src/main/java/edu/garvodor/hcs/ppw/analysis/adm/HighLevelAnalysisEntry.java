package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.analysis.process.profile.HighLevelAnalysis;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The high-level breakdown of one thread's time: global and point-to-point synchronization,
 * computation, and send or put and receive or get transfers. Times are in nanoseconds, sizes in
 * bytes, bandwidths in MB/s.
 */
public class HighLevelAnalysisEntry {
	HighLevelAnalysis ha;

	public HighLevelAnalysisEntry() {
		ha = new HighLevelAnalysis();
	}
	public HighLevelAnalysisEntry(HighLevelAnalysis ha) {
		this.ha = ha;
	}

	public long getTotalTime() {
		return ha.getTotalTime();
	}
	public long getSynchronizationTime() {
		return ha.getSyncTime();
	}
	public double getSynchronizationRatio() {
		return ha.getSyncRatio();
	}
	public long getGlobalSynchTime() {
		return ha.getSyncGroupTime();
	}
	public double getGlobalSynchRatio() {
		return ha.getSyncGroupRatio();
	}
	public long getP2PSynchTime() {
		return ha.getSyncP2PTime();
	}
	public double getP2PSynchRatio() {
		return ha.getSyncP2PRatio();
	}
	public long getComputationTime() {
		return ha.getComputeTime();
	}
	public double getComputationRatio() {
		return ha.getCompRatio();
	}
	public long getDataTransferTime() {
		return ha.getXferTime();
	}
	public long getDataTransferSize() {
		return ha.getXferSize();
	}
	public double getDataTransferRatio() {
		return ha.getCommRatio();
	}
	public double getDataTransferBandwidth() {
		return ha.getBandwidth();
	}
	public long getSendOrPutDataTransferTime() {
		return ha.getXferSPTime();
	}
	public long getSendOrPutDataTransferSize() {
		return ha.getXferSPSize();
	}
	public double getSendOrPutDataTransferRatio() {
		return ha.getCommSPRatio();
	}
	public double getSendOrPutDataTransferBandwidth() {
		return ha.getBandwidthSP();
	}
	public long getRecvOrGetDataTransferTime() {
		return ha.getXferRGTime();
	}
	public long getRecvOrGetDataTransferSize() {
		return ha.getXferRGSize();
	}
	public double getRecvOrGetDataTransferRatio() {
		return ha.getCommRGRatio();
	}
	public double getRecvOrGetDataTransferBandwidth() {
		return ha.getBandwidthRG();
	}

	/**
	 * Only the totals the breakdown is made from are stored: total, group and point-to-point
	 * synchronization times, then the time and size of each transfer kind.
	 */
	public void fromInputStream(DataInputStream dis) throws IOException {
		ha = new HighLevelAnalysis();
		ha.setTimeTotal(dis.readLong());
		ha.addSyncGroupTime(dis.readLong());
		ha.addSyncP2PTime(dis.readLong());
		ha.addXferSPTime(dis.readLong(), dis.readLong());
		ha.addXferRGTime(dis.readLong(), dis.readLong());
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeLong(ha.getTotalTime());
		dos.writeLong(ha.getSyncGroupTime());
		dos.writeLong(ha.getSyncP2PTime());
		dos.writeLong(ha.getXferSPTime());
		dos.writeLong(ha.getXferSPSize());
		dos.writeLong(ha.getXferRGTime());
		dos.writeLong(ha.getXferRGSize());
	}
}
