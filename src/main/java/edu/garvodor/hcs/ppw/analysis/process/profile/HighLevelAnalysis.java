/*
 * Accumulates a run's time split into group synchronization, point-to-point synchronization and
 * two kinds of data transfer (SP and RG, each with time and bytes), then derives compute time,
 * bandwidths and ratios from those sums. Callers set the total once and add each category's
 * contributions. Every derived getter recomputes from the current fields, so results reflect
 * whatever has been added so far. Times are treated as nanoseconds and sizes as bytes, as
 * printInfo labels them. Ratios over a zero total, or over a non-positive compute time, come back
 * as 0 instead of dividing.
 */
package edu.garvodor.hcs.ppw.analysis.process.profile;

import java.text.DecimalFormat;

public class HighLevelAnalysis{
    /**
     * Total time of the run; it is set, not summed, so a later setTimeTotal replaces it. It is
     * zero until set, which makes every ratio over the total return 0.
     */
    long timeTotal; 
    long timeSyncGroup;
    long timeSyncP2p;
    long timeXferSP;
    long timeXferRG;
    long sizeXferSP;
    long sizeXferRG;

    public HighLevelAnalysis(){
        timeTotal = 0; 
        timeSyncGroup = 0;
        timeSyncP2p = 0;
        timeXferSP = 0;
        timeXferRG = 0;
        sizeXferSP = 0;
        sizeXferRG = 0;
    }

    public long getTotalTime(){
        return timeTotal;
    }    
   
    public long getSyncGroupTime(){
        return timeSyncGroup;
    }

    public long getSyncP2PTime(){
        return timeSyncP2p;
    }

    public long getXferSPTime(){
        return timeXferSP;
    }

    public long getXferRGTime(){
        return timeXferRG;
    }

    public long getXferSPSize(){
        return sizeXferSP;
    }

    public long getXferRGSize(){
        return sizeXferRG;
    }

    public long getSyncTime(){
        return getSyncGroupTime() + getSyncP2PTime();
    }

    public long getXferTime(){
        return getXferSPTime() + getXferRGTime();
    }
  
    public long getXferSize(){
        return getXferSPSize() + getXferRGSize();
    }

    /**
     * Compute time is whatever the total leaves after synchronization and transfer, and it is
     * negative when the added parts exceed the total: for example, total 100, sync 60 and transfer
     * 50 give -10.
     */
    public long getComputeTime(){
        return timeTotal - getSyncTime() - getXferTime();
    }

    /**
     * MB/s with a binary megabyte: bytes divided by 2^20, over nanoseconds divided by 1e9. For
     * example, 2,097,152 bytes in 500,000,000 ns is 2 MB over 0.5 s, or 4.0. Returns 0 when the
     * size or the time is not positive.
     */
    public double getBandwidthSP(){
        int MEGABYTE = 1024 * 1024;
        
        if(getXferSPSize() <= 0 || getXferSPTime() <= 0){
            return 0;
        }
        
        return (getXferSPSize()/(double)MEGABYTE) / (getXferSPTime()/(1000.0 * 1000.0 * 1000.0));
    }

    public double getBandwidthRG(){
        int MEGABYTE = 1024 * 1024;
        
        if(getXferRGSize() <= 0 || getXferRGTime() <= 0){
            return 0;
        }
        
        return (getXferRGSize()/(double)MEGABYTE) / (getXferRGTime()/(1000.0 * 1000.0 * 1000.0));
    }

    /**
     * Combined bandwidth pools both kinds' bytes and times, but returns 0.0 unless all four values
     * are positive. A run with only SP transfers therefore reports 0 here even though
     * getBandwidthSP is nonzero.
     */
    public double getBandwidth(){
        int MEGABYTE = 1024 * 1024;

        if(getXferSPSize() <= 0 || getXferSPTime() <= 0 || getXferRGSize() <= 0 || getXferRGTime() <= 0){
            return 0.0;
        }

        return ((getXferSPSize() + getXferRGSize())/(double)MEGABYTE) / 
                 ((getXferSPTime() + getXferRGTime())/(1000.0 * 1000.0 * 1000.0));
    }

    /**
     * Share of the total spent computing: for total 1000, sync 200 and transfer 300 this is
     * 500/1000 = 0.5. It is negative whenever compute time is.
     */
    public double getCompRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)getComputeTime())/getTotalTime();
    }

    public double getSyncGroupRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)getSyncGroupTime())/getTotalTime();
    }

    public double getSyncP2PRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)getSyncP2PTime())/getTotalTime();
    }

    public double getSyncRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)(getSyncGroupTime() + getSyncP2PTime()))/(timeTotal); 
    }

    public double getCommSPRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)getXferSPTime())/getTotalTime();
    }

    public double getCommRGRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)getXferRGTime())/getTotalTime();
    }

    public double getCommRatio(){
        if(getTotalTime() == 0) return 0.0;
        return ((double)(getXferSPTime() + getXferRGTime()))/getTotalTime();
    }

    /**
     * Ratios against compute time guard with <= 0, so both zero and negative compute time give
     * 0.0. With compute 500 and SP time 250 the result is 0.5.
     */
    public double getCommSPToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getXferSPTime())/getComputeTime();
    }

    public double getCommRGToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getXferRGTime())/getComputeTime();
    }

    public double getCommToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getXferTime())/getComputeTime();
    }

    public double getSyncGroupToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getSyncGroupTime())/getComputeTime();
    }

    public double getSyncP2PToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getSyncP2PTime())/getComputeTime();
    }

    public double getSyncToCompRatio(){
        if(getComputeTime() <= 0){
            return 0.0;
        }

        return ((double)getSyncTime())/getComputeTime();
    }

    /**
     * Overwrites the total, while the add methods below accumulate, so repeated analyses into one
     * instance sum the parts but keep only the last total.
     */
    public void setTimeTotal(long timeIn){
        timeTotal = timeIn;
    }

    public void addSyncGroupTime(long timeIn){
        timeSyncGroup += timeIn;
    }

    public void addSyncP2PTime(long timeIn){
        timeSyncP2p += timeIn;
    }

    /**
     * Time and bytes are added together so the bandwidth getters divide matching sums.
     */
    public void addXferSPTime(long timeIn, long sizeIn){
        timeXferSP += timeIn;
        sizeXferSP += sizeIn;
    }

    public void addXferRGTime(long xferTime, long xferSize){
        timeXferRG += xferTime;
        sizeXferRG += xferSize;
    }

    /**
     * Writes to standard output, not a given stream. Absolute values appear in scientific notation
     * with two decimals (such as 1.23E06), shares of the total as percentages, and the to-compute
     * ratios in scientific notation again.
     */
    public void printInfo(){
        DecimalFormat EFormat = new DecimalFormat("0.00E00");
        DecimalFormat PFormat = new DecimalFormat("0.00%");

        System.out.println("   *************** High Level Analysis **************");
        System.out.println("   TimeTotal (ns) = " + EFormat.format(timeTotal));

        System.out.println("   GlobalSyncTime (ns) = " + EFormat.format(getSyncGroupTime()));

        System.out.println("   P2PSyncTime (ns) = " + EFormat.format(getSyncP2PTime()));
        
        System.out.println("   SyncTime (ns) = " + EFormat.format(getSyncTime()));
        
        System.out.println("   DataXferTime (ns) = " + EFormat.format(getXferTime()));
 
        System.out.println("   DataXferSize (bytes) = " + EFormat.format(getXferSize()));

        System.out.println("   ComputeTime (ns) = " + EFormat.format(getComputeTime()));

        System.out.println("   Ratio_compute = " + PFormat.format(getCompRatio()));

        System.out.println("   RatioSync = " + PFormat.format(getSyncRatio()));

        System.out.println("   RatioGlobalSync = " + PFormat.format(getSyncGroupRatio()));

        System.out.println("   RatioP2pSync = " + PFormat.format(getSyncP2PRatio()));

        System.out.println("   Ratio_dataXferSp = " + PFormat.format(getCommSPRatio()));
        
        System.out.println("   Bandwidth_dataXferSp (MB/s) = " + EFormat.format(getBandwidthSP()));

        System.out.println("   Ratio_dataXferRg = " + PFormat.format(getCommRGRatio()));

        System.out.println("   Bandwidth_dataXferRg (MB/s) = " + EFormat.format(getBandwidthRG()));

        System.out.println("   Ratio_dataXfer = " + PFormat.format(getCommRatio()));

        System.out.println("   Bandwidth_dataXfer (MB/s) = " + EFormat.format(getBandwidth()));
        
        System.out.println("   CommTo_compRatio = " + EFormat.format(getCommToCompRatio()));
        
        System.out.println("   CommSPTo_compRatio = " + EFormat.format(getCommSPToCompRatio()));

        System.out.println("   CommRGTo_compRatio = " + EFormat.format(getCommRGToCompRatio()));

        System.out.println("   SyncTo_compRatio = " + EFormat.format(getSyncToCompRatio()));

        System.out.println("   GroupSyncTo_compRatio = " + EFormat.format(getSyncGroupToCompRatio()));

        System.out.println("   P2PSyncTo_compRatio = " + EFormat.format(getSyncP2PToCompRatio()));

        System.out.println("   *************** High Level Analysis **************");
    }
}
