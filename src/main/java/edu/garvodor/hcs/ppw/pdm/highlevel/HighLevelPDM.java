package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.CommstatData;
import edu.garvodor.hcs.ppw.pdm.FilenameData;
import edu.garvodor.hcs.ppw.pdm.LanguageData;
import edu.garvodor.hcs.ppw.pdm.LinecommstatData;
import edu.garvodor.hcs.ppw.pdm.MetricData;
import edu.garvodor.hcs.ppw.pdm.OperationData;
import edu.garvodor.hcs.ppw.pdm.PerformanceDataManager;
import edu.garvodor.hcs.ppw.pdm.SourceData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.StaticarrayData;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.v1_1.PPWDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The data of one loaded PAR file as the views and exports see it: the records of the file, the
 * helpers that follow a source to its operation, type, language and callsite, the merged call
 * tree and the grouped flat profile, and the trace records per thread.
 * <p>
 * Operation types are known by name: "Function" and "Region" are user code; "Barrier", "Lock"
 * and "Fence" are synchronization; the others ("Get", "Put", "Send", "Wait", "Collective",
 * "Allocation", "Free", ...) are library calls.
 */
public class HighLevelPDM implements PerformanceDataManager {
    PPWDataManager data;
    String loadedFilename;
    int aggMethod;
    CallTree calltree;
    CallTree flatCalltree;

    public HighLevelPDM(PPWDataManager data, String loadedFilename, int aggMethod) {
        this.data = data;
        this.loadedFilename = loadedFilename;
        this.aggMethod = aggMethod;
    }

    /** The file name or URL exactly as it was given to PARFile. */
    public String getLoadedFilename() { return loadedFilename; }
    /** The local, uncompressed copy of the file that the data is read from. */
    public File getLocalFile() { return data.getFile(); }
    /** Where the trace records end: the start of the analysis section, if the file has one. */
    public long getAnalysisOffset() { return data.getTraceEndOffset(); }

    public Date getDate() { return new Date(data.getDate() * 1000); }
    public String getExecutableFullPath() { return data.getFullpath(); }
    public String getCommandlineArguments() { return data.getCommandline(); }
    public int[] getCommHistRanges() { return data.getCommHistRanges(); }

    public int getThreads() { return data.getThreads(); }
    public ThreadData getThread(int tid) { return data.getThread(tid); }
    public int getRankFromThreadID(int tid) { return data.getThread(tid).getRank(); }
    public int getStats() { return data.getStats(); }
    public StatData getStat(int i) { return data.getStat(i); }
    public int getSources() { return data.getSources(); }
    public SourceData getSource(int i) { return data.getSource(i); }
    public int getOperations() { return data.getOperations(); }
    public OperationData getOperation(int i) { return data.getOperation(i); }
    public int getCallsites() { return data.getCallsites(); }
    public int getFilenames() { return data.getFilenames(); }
    public FilenameData getFilename(int i) { return data.getFilename(i); }
    public int getLanguages() { return data.getLanguages(); }
    public LanguageData getLanguage(int i) { return data.getLanguage(i); }
    public int getMetrics() { return data.getMetrics(); }
    public MetricData getMetric(int i) { return data.getMetric(i); }
    public int getCommstats() { return data.getCommstats(); }
    public CommstatData getCommstat(int i) { return data.getCommstat(i); }
    public int getLinecommstats() { return data.getLinecommstats(); }
    public LinecommstatData getLinecommstat(int i) { return data.getLinecommstat(i); }
    public int getStaticarrays() { return data.getStaticarrays(); }
    public StaticarrayData getStaticarray(int i) { return data.getStaticarray(i); }

    /** Null for an ID out of range, such as -1. */
    public CallsiteData getCallsite(int i) {
        return (i >= 0 && i < data.getCallsites() ? data.getCallsite(i) : null);
    }

    /** The name of the callsite's file. */
    public String getFilename(CallsiteData cs) {
        return data.getFilename(cs.getFilenameID()).getName();
    }

    /** The threads in order of their rank, in a new list. */
    public ArrayList getSortedThreadList() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < getThreads(); i++) {
            list.add(getThread(i));
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(((ThreadData) a).getRank(), ((ThreadData) b).getRank());
            }
        });
        return list;
    }

    /** The operation type's name, interned so that it can be compared with ==. */
    public String getOperationTypeConstant(int opTypeID) {
        String name = data.getOperationtype(opTypeID).getName();
        return (name == null ? null : name.intern());
    }

    public boolean isOperationTypeUserCode(int opTypeID) {
        String c = getOperationTypeConstant(opTypeID);
        return (c == "Function" || c == "Region");
    }

    public boolean isOperationTypeSynchronization(int opTypeID) {
        String c = getOperationTypeConstant(opTypeID);
        return (c == "Barrier" || c == "Lock" || c == "Fence");
    }

    public int getSourceOperationID(int src) { return getSource(src).getOperationID(); }
    public String getSourceOperationName(int src) { return getOperation(getSourceOperationID(src)).getName(); }
    public int getSourceOperationTypeID(int src) { return getOperation(getSourceOperationID(src)).getOperationtypeID(); }
    public String getSourceTypeConstant(int src) { return getOperationTypeConstant(getSourceOperationTypeID(src)); }
    public int getSourceLanguageID(int src) { return getOperation(getSourceOperationID(src)).getLanguageID(); }
    public boolean isSourceUserCode(int src) { return isOperationTypeUserCode(getSourceOperationTypeID(src)); }

    /** The source's callsite, or its operation's own callsite when the source has none. */
    public int getEffectiveSourceCallsiteID(int src) {
        int cs = getSource(src).getCallsiteID();
        return (cs >= 0 ? cs : getOperation(getSourceOperationID(src)).getCallsiteID());
    }

    /** The line of the effective callsite, or -1 without one. */
    public int getSourceCallsiteLine(int src) {
        CallsiteData cs = getCallsite(getEffectiveSourceCallsiteID(src));
        return (cs == null ? -1 : cs.getLine());
    }

    /** The file of the effective callsite, or "" without one. */
    public String getSourceCallsiteFilename(int src) {
        CallsiteData cs = getCallsite(getEffectiveSourceCallsiteID(src));
        String name = (cs == null ? null : getFilename(cs));
        return (name == null ? "" : name);
    }

    /** "file.c:42" for the effective callsite, or "unknown" without one. */
    public String getSourceCallsiteString(int src) {
        if (getCallsite(getEffectiveSourceCallsiteID(src)) == null) {
            return "unknown";
        }
        return FileUtilities.basename(getSourceCallsiteFilename(src)) + ":" + getSourceCallsiteLine(src);
    }

    /**
     * The call tree merged over all threads, built once. Its root holds each thread's root stat:
     * the stat that no child or sibling ID refers to.
     */
    public synchronized CallTree getCalltree() {
        if (calltree == null) {
            boolean[] referenced = new boolean[getStats()];
            for (int i = 0; i < referenced.length; i++) {
                StatData sd = getStat(i);
                if (sd.getChildID() > 0) referenced[sd.getChildID()] = true;
                if (sd.getSiblingID() > 0) referenced[sd.getSiblingID()] = true;
            }
            CallTree root = new CallTree(getThreads(), aggMethod);
            for (int i = 0; i < referenced.length; i++) {
                if (!referenced[i]) root.initFromStat(i, this);
            }
            root.updatePercentagesCalltree();
            calltree = root;
        }
        return calltree;
    }

    /**
     * The flat profile: one child of the root per source, summed over all call paths, with the
     * leaf callsites of one operation grouped under one node. Built once.
     */
    public synchronized CallTree getGroupedFlatCalltree() {
        if (flatCalltree == null) {
            CallTree flat = getCalltree().generateFlatTree(this);
            flat.groupCallsites(new Comparator() {
                public int compare(Object a, Object b) {
                    return Integer.compare(getSourceOperationID(((CallTree) a).getStat().getSourceID()),
                                           getSourceOperationID(((CallTree) b).getStat().getSourceID()));
                }
            }, this);
            flat.updatePercentagesCalltree();
            flatCalltree = flat;
        }
        return flatCalltree;
    }

    public synchronized void setAggregationMethod(int newMethod) {
        aggMethod = newMethod;
        if (calltree != null) {
            calltree.updateAggregationMethod(newMethod);
            calltree.updatePercentagesCalltree();
        }
        if (flatCalltree != null) {
            flatCalltree.updateAggregationMethod(newMethod);
            flatCalltree.updatePercentagesCalltree();
        }
    }

    public boolean hasTraceRecords() { return data.getTraceRecordCount() > 0; }
    /** The number of trace records over all threads. */
    public long getTraceRecordCount() { return data.getTraceRecordCount(); }
    /** The smallest timestamp over all threads. */
    public long getFirstTraceTimeStamp() { return data.getFirstTraceTimeStamp(); }
    /** Each thread has its own cursor, independent of the others. */
    public void rewindTrace(int tid) throws IOException { data.rewindTrace(tid); }
    /** The thread's next record in time order, or null after its last one. */
    public TraceRecord getNextTraceRecord(int tid) throws IOException { return data.getNextTraceRecord(tid); }
}
