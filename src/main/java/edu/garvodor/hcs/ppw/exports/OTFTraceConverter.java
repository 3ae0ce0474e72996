/*
 * Exports the trace records of a HighLevelPDM as OTF text files that share one base name: an index
 * file, one definitions file and one events file per thread. convert refuses data without trace
 * records, strips the extension from the output name, and then writes the index, the definitions
 * and each thread's events in that order, advancing the progress bar once per thread. Every number
 * inside a record goes through printInt or printLong, which write unsigned lowercase hex. Every ID
 * goes through printIntID, which adds one, so the zero-based PDM indexes become the 1-based IDs
 * that OTF uses. Event timestamps are taken relative to the first trace timestamp so that they are
 * never negative.
 */
package edu.garvodor.hcs.ppw.exports;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.PPWVersion;
import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.FilenameData;
import edu.garvodor.hcs.ppw.pdm.LanguageData;
import edu.garvodor.hcs.ppw.pdm.OperationData;
import edu.garvodor.hcs.ppw.pdm.SourceData;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1C;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1S;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Holds no mutable state, only constant IDs, so one instance can run any number of conversions.
 */
public class OTFTraceConverter implements ConverterInterface {
    static final int OTF_VERSION_MAJOR = 1;
    static final int OTF_VERSION_MINOR = 2;
    static final int OTF_VERSION_SUB = 18;
    static final String OTF_VERSION_STRING = "pufferfish";
    /**
     * Counter property bits. Only TYPE_ABS and SCOPE_POINT are used, and they are combined with OR
     * when the counters are defined.
     */
    static final int OTF_COUNTER_TYPE_BITS  = 3;
    static final int OTF_COUNTER_TYPE_ACC   = 0;
    static final int OTF_COUNTER_TYPE_ABS   = 1;
    static final int OTF_COUNTER_SCOPE_BITS  = 12;
    static final int OTF_COUNTER_SCOPE_START = 0x0;
    static final int OTF_COUNTER_SCOPE_POINT = 0x4;
    static final int OTF_COUNTER_SCOPE_LAST  = 0x8;
    static final int OTF_COUNTER_SCOPE_NEXT  = 0xC;
    static final int OTF_COUNTER_PROP_DEFAULT = 0;
    static final int OTF_COLLECTIVE_TYPE_UNKNOWN = 0;
    static final int OTF_COLLECTIVE_TYPE_BARRIER = 1;
    static final int OTF_COLLECTIVE_TYPE_ONE2ALL = 2;
    static final int OTF_COLLECTIVE_TYPE_ALL2ONE = 3;
    static final int OTF_COLLECTIVE_TYPE_ALL2ALL = 4;

    /**
     * Zero-based IDs for the counter group and its four counters. printIntID adds one when they
     * are written, so the Get counter appears as "1" and the Local put counter as "4", both in the
     * definitions and in the CNT event records.
     */
    final int oneSidedCounterGroupID = 0;
    final int getCounterID = 0;
    final int putCounterID = 1;
    final int localGetCounterID = 2;
    final int localPutCounterID = 3;

    public OTFTraceConverter() {
    }

    public String getConverterID() {
        return "otf";
    }

    public String getDescription() {
        return "OTF trace file (Vampir)";
    }

    public String getExtension() {
        return "otf";
    }

    public boolean isOutputADirectory() {
        return false;
    }

    public boolean requiresTrace() {
        return true;
    }

    /**
     * Cuts the name at its last period. For example, "run.otf" gives "run", and a name with no
     * period, such as "trace", is returned unchanged.
     */
    String baseOTFName(String outFile) {
        int lastPeriod = outFile.lastIndexOf(".");
        if(lastPeriod < 0) {
            return outFile;
        } else {
            return outFile.substring(0, lastPeriod);
        }
    }

    public void convert(ProgressInterface prog, HighLevelPDM pdm,
                        String outFile) throws IOException {
        // Checked before any file is opened, so a PDM without trace records leaves no partial
        // output behind.
        if(!pdm.hasTraceRecords()) {
            throw new IOException("Data file has no trace records available");
        }

        String base = baseOTFName(outFile);

        // The file names are base.otf, base.0.def and base.N.events, where N is the thread index
        // plus one, written in decimal.
        writeIndexFile(base + ".otf", pdm);
        writeDefFile(base + ".0.def", pdm);

        long firstTime = pdm.getFirstTraceTimeStamp();
        int threads = pdm.getThreads();

        // The maximum is the thread count, and progress i+1 is reported after each events file, so
        // the bar is full once the last thread has been written.
        prog.setMaximum(threads);
        for(int i = 0; i < threads; i++) {
            String eventFile = base + "." + (i + 1) + ".events";

            writeEventFile(eventFile, i, pdm, firstTime);
            prog.setProgress(i + 1);
        }

        prog.done();
    }

    /**
     * Writes one line per thread, "cpu:stream", with the CPU number in decimal and the stream ID
     * in hex. For thread index 9 this gives "10:a", and stream 10 is the file base.10.events.
     */
    void writeIndexFile(String fileName, HighLevelPDM pdm) throws IOException {
        int threads = pdm.getThreads();

        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
        for(int i = 0; i < threads; i++) {
            int cpuID = i + 1; // Base is 1 in OTF
            pw.print(cpuID + ":");
            printIntID(i, pw);
            pw.println();
        }

        // PrintWriter records write failures instead of throwing them. The error flag is therefore
        // read after close and turned into an IOException.
        pw.close();
        if(pw.checkError()) {
            throw new IOException("Cannot write " + fileName);
        }
    }

    void writeDefFile(String fileName, HighLevelPDM pdm) throws IOException {
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
        String quot = "\"";

        // Version tag
        pw.print("DV");
        // The version is joined in decimal, giving DV1.2.18"pufferfish" on the first line.
        pw.print(OTF_VERSION_MAJOR + "." + OTF_VERSION_MINOR + "." +
                 OTF_VERSION_SUB);
        pw.print(quot + OTF_VERSION_STRING + quot);
        pw.println();

        // Creator tag
        pw.println("DCR" + quot + "PPW v" + PPWVersion.getVersion() + quot);

        // Timer resolution
        pw.print("DTR");
        // Declares one billion ticks per second, written in hex as 3b9aca00. This makes the
        // relative timestamps in the events files count nanoseconds.
        printInt(1000000000, pw); // nanoseconds
        pw.println();

        // Defines one process per thread, with ID thread index plus one and the thread's hostname
        // as its name.
        int threads = pdm.getThreads();
        for(int i = 0; i < threads; i++) {
            ThreadData td = pdm.getThread(i);

            pw.print("DP");
            printIntID(i, pw);
            pw.print("NM" + quot + td.getHostname() + quot);
            pw.println();
        }

        int filenames = pdm.getFilenames();
        for(int i = 0; i < filenames; i++) {
            FilenameData fd = pdm.getFilename(i);

            pw.print("DSF");
            printIntID(i, pw);

            // Only the base name of each source file is written, so two files with the same name
            // in different directories get identical names.
            String fName = FileUtilities.basename(fd.getName());
            pw.print("NM" + quot + fName + quot);

            pw.println();
        }

        int callsites = pdm.getCallsites();
        for(int i = 0; i < callsites; i++) {
            CallsiteData cd = pdm.getCallsite(i);

            // Each source location refers to its file through printIntID, so it points at the
            // matching DSF record. The line number is written in hex.
            pw.print("DS");
            printIntID(i, pw);
            pw.print("F");
            printIntID(cd.getFilenameID(), pw);
            pw.print("L");
            printInt(cd.getLine(), pw);
            pw.println();
        }

        // Defines one function group per language. The groups take IDs 1 through languages.
        int languages = pdm.getLanguages();
        for(int i = 0; i < languages; i++) {
            LanguageData ld = pdm.getLanguage(i);

            pw.print("DFG");
            printIntID(i, pw);
            pw.print("NM" + quot + ld.getName() + quot);
            pw.println();
        }

        // The "User" group takes the next free index. With two languages, for example, the groups
        // are 1 and 2 and User is 3.
        pw.print("DFG");
        printIntID(languages, pw);
        pw.print("NM" + quot + "User" + quot);
        pw.println();

        int operations = pdm.getOperations();
        for(int i = 0; i < operations; i++) {
            OperationData od = pdm.getOperation(i);

            pw.print("DF");
            printIntID(i, pw);

            pw.print("G");
            // User-code operations go in the User group whatever their language ID. All other
            // operations go in their language's group.
            if(pdm.isOperationTypeUserCode(od.getOperationtypeID())) {
                printIntID(languages, pw);
            } else {
                printIntID(od.getLanguageID(), pw);
            }

            pw.print("NM" + quot + od.getName() + quot);

            int csID = od.getCallsiteID();
            // A negative callsite ID means the operation has no source location, so the S field is
            // left out.
            if(csID >= 0) {
                pw.print("S");
                printIntID(csID, pw);
            }

            pw.println();
        }

        pw.print("DCG");
        printIntID(oneSidedCounterGroupID, pw);
        pw.print("NM" + quot + "One-sided memory operations" + quot);
        pw.println();

        // ORs the absolute type (1) with the point scope (4), giving 5. All four counters use this
        // value.
        int counterOptions = OTF_COUNTER_TYPE_ABS | OTF_COUNTER_SCOPE_POINT;

        pw.print("DCNT");
        printIntID(getCounterID, pw);
        pw.print("G");
        printIntID(oneSidedCounterGroupID, pw);
        pw.print("NM" + quot + "Get" + quot);
        pw.print("P"); printInt(counterOptions, pw);
        pw.print("U" + quot + "# bytes" + quot);
        pw.println();

        pw.print("DCNT");
        printIntID(putCounterID, pw);
        pw.print("G");
        printIntID(oneSidedCounterGroupID, pw);
        pw.print("NM" + quot + "Put" + quot);
        pw.print("P"); printInt(counterOptions, pw);
        pw.print("U" + quot + "# bytes" + quot);
        pw.println();

        pw.print("DCNT");
        printIntID(localGetCounterID, pw);
        pw.print("G");
        printIntID(oneSidedCounterGroupID, pw);
        pw.print("NM" + quot + "Local get" + quot);
        pw.print("P"); printInt(counterOptions, pw);
        pw.print("U" + quot + "# bytes" + quot);
        pw.println();

        pw.print("DCNT");
        printIntID(localPutCounterID, pw);
        pw.print("G");
        printIntID(oneSidedCounterGroupID, pw);
        pw.print("NM" + quot + "Local put" + quot);
        pw.print("P"); printInt(counterOptions, pw);
        pw.print("U" + quot + "# bytes" + quot);
        pw.println();

        pw.close();
        if(pw.checkError()) {
            throw new IOException("Cannot write " + fileName);
        }
    }

    /**
     * Writes one thread's stream: a "0" time line and a "*" line with the stream ID, then a hex
     * timestamp line for each kept record, followed by an E (enter) or L (leave) record for the
     * operation. On enters, a CNT byte-count record follows.
     */
    void writeEventFile(String fileName, int threadID, HighLevelPDM pdm,
                        long firstTime) throws IOException {

        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));

        // The PDM keeps a trace read position for each thread. Rewinding first makes the loop
        // start at that thread's first record, whatever any earlier read left behind.
        pdm.rewindTrace(threadID);
        TraceRecord tr = pdm.getNextTraceRecord(threadID);

        pw.println("0");
        pw.print("*");
        printIntID(threadID, pw);
        pw.println();

        while(tr != null) {
            int srcID = tr.getSourceID();

            // Records with a negative source ID are skipped completely: they produce no time line
            // and no event.
            if(srcID >= 0) {
                // If a record is earlier than firstTime, the difference is negative and printLong
                // throws IllegalArgumentException, which leaves this events file incomplete.
                long ts = tr.getTimestamp() - firstTime;

                printLong(ts, pw);
                pw.println();

                int opID = pdm.getSourceOperationID(srcID);

                if(tr.isBegin()) {
                    pw.print("E");
                } else {
                    pw.print("L");
                }

                printIntID(opID, pw);

                SourceData sd = pdm.getSource(srcID);
                int csID = sd.getCallsiteID();
                if(csID >= 0) {
                    pw.print("S");
                    printIntID(csID, pw);
                }

                pw.println();

                if(tr.isBegin()) {
                    // Only begin records are checked for a counter type. Types other than the five
                    // listed leave ctrID at -1, and no CNT line is written.
                    String type = pdm.getSourceTypeConstant(srcID);

                    int ctrID = -1;

                    // We put the counters on the begins, not the ends.  If we want
                    // them on the ends we need to make sure they line up with the END
                    // for which they should be counted
                    if(type == "Get") {
                        ctrID = getCounterID;
                    } else if(type == "Put") {
                        ctrID = putCounterID;
                    } else if(type == "Local get") {
                        ctrID = localGetCounterID;
                    } else if(type == "Local put") {
                        ctrID = localPutCounterID;
                    } else if(type == "Shared copy") {
                        ctrID = getCounterID;
                    }

                    if(ctrID >= 0) {
                        Object body = tr.getBody();

                        // A TraceRecord1S body writes its byte count to the counter chosen above.
                        // A TraceRecord1C body writes the same byte count to both the Get and Put
                        // counters. Any other body writes no counter line.
                        if(body instanceof TraceRecord1S) {
                            TraceRecord1S rec = (TraceRecord1S) body;

                            int bytes = rec.getBytes();

                            pw.print("CNT");
                            printIntID(ctrID, pw);
                            pw.print("V");
                            printInt(bytes, pw);
                            pw.println();
                        } else if(body instanceof TraceRecord1C) {
                            TraceRecord1C rec = (TraceRecord1C) body;

                            int bytes = rec.getBytes();

                            pw.print("CNT");
                            printIntID(getCounterID, pw);
                            pw.print("V");
                            printInt(bytes, pw);
                            pw.println();

                            pw.print("CNT");
                            printIntID(putCounterID, pw);
                            pw.print("V");
                            printInt(bytes, pw);
                            pw.println();
                        }
                    }
                }
            }

            // Reading continues until the PDM returns null, which ends this thread's records.
            tr = pdm.getNextTraceRecord(threadID);
        }

        pw.close();
        if(pw.checkError()) {
            throw new IOException("Cannot write " + fileName);
        }
    }

    /**
     * Writes the value as lowercase hex with no prefix, so 255 is written as "ff". Negative values
     * are rejected because OTF integers are unsigned.
     */
    void printInt(int val, PrintWriter pw) {
        if(val < 0) {
            throw new IllegalArgumentException("OTF has unsigned integers, can't write negative value");
        }

        pw.print(Integer.toHexString(val));
    }

    void printLong(long val, PrintWriter pw) {
        if(val < 0) {
            throw new IllegalArgumentException("OTF has unsigned integers, can't write negative value");
        }

        pw.print(Long.toHexString(val));
    }

    /**
     * Shifts a zero-based index to an OTF ID, so 0 is written as "1" and 15 as "10". An input of
     * Integer.MAX_VALUE overflows to a negative number and throws.
     */
    void printIntID(int val, PrintWriter pw) {
        printInt(val + 1, pw);
    }

    /**
     * The long form of printIntID: it adds one and then writes the result as hex.
     */
    void printLongID(long val, PrintWriter pw) {
        printLong(val + 1, pw);
    }
}
