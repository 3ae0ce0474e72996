/*
 * Loads per-language baseline timings of language constructs and answers lookups of the expected
 * time of a construct at a given size. The data is held as a tree of LanguageClass, ConstructClass
 * and TimeClass entries, kept sorted by construct name and by size index. For each language,
 * getBaseline reads a cached ppw_baseline.txt; if that read fails, it loads ppw_base_all.par and a
 * doubling series of ppw_base_a2a_n.par files and then writes the text cache. getTime returns the
 * stored time at or above an index and extrapolates past the largest index with ratios from the
 * parameter set.
 */
package edu.garvodor.hcs.ppw.analysis.process.baseline;

import edu.garvodor.hcs.ppw.analysis.AnalysisController;
import edu.garvodor.hcs.ppw.analysis.AnalysisParameterSet;
import edu.garvodor.hcs.ppw.analysis.EventTypeMapper;
import edu.garvodor.hcs.ppw.analysis.process.util.ExecutionTimer;
import edu.garvodor.hcs.ppw.analysis.process.util.Utility;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.LinecommstatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * This class manages the search of baseline values
 */
public class BaselineManager {
    /**
     * Baseline data of one language: its constructs, re-sorted by name after every insertion.
     */
    private class LanguageClass {

        /**
         * Timings of one construct. Types 1024, 2048, 64, 128, 256, 512 and 8192 keep a series of
         * (index, time) pairs; every other type writes out only its first stored time.
         */
        private class ConstructClass implements Comparable {

            /**
             * A (size index, time) pair. compareTo orders by index only, so Collections.sort in
             * addTime keeps the series ascending by index.
             */
            private class TimeClass implements Comparable {

                int index;
                long time;

                public TimeClass(int indexIn, long timeIn) {
                    index = indexIn;
                    time = timeIn;
                }

                public int compareTo(Object timeIn) {
                    TimeClass time2 = (TimeClass) timeIn;
                    if (index < time2.index) {
                        return -1;
                    } else if (index > time2.index) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
            private String name;
            private int type;
            private ArrayList time;

            public ConstructClass(String nameIn, int typeIn) {
                name = nameIn;
                type = typeIn;
                time = new ArrayList();
            }

            public int compareTo(Object consIn) {
                ConstructClass cons2 = (ConstructClass) consIn;
                return name.compareTo(cons2.getName());
            }

            public String getName() {
                return name;
            }

            public int getType() {
                return type;
            }

            /**
             * With "[", "]", ",", ";", as writeBaselineToFile passes, this gives
             * "[name][2,10;3,20;]" for series types or "[name][10]" otherwise; getBaselineFromFile
             * parses this format back.
             */
            public String getOutput(String delimLeft, String delimRight, String delimSize1, String delimSize2) {
                String result = delimLeft + name + delimRight;
                if (type == 1024 || type == 2048 || type == 64 || type == 128 || type == 256 || type == 512 || type == 8192) {
                    result = result + delimLeft;
                    for (int i = 0; i < time.size(); ++i) {
                        TimeClass timeTemp = (TimeClass) time.get(i);
                        result = result + timeTemp.index + delimSize1 + timeTemp.time + delimSize2;
                    }
                    result = result + delimRight;
                } else {
                    // Relies on at least one stored time, which LanguageClass.addEntry always adds
                    // when it creates a construct.
                    TimeClass timeTemp = (TimeClass) time.get(0);
                    result = result + delimLeft + timeTemp.time + delimRight;
                }
                return result;
            }

            /**
             * Takes the stored time of the smallest index at or above the request, with no
             * interpolation. Above the largest stored index, it multiplies that entry's time by
             * the type's ratio once per step. With entries 2→10, 3→20 and 5→40: index 1 gives 10,
             * 4 gives 40, 5 gives 40, and 7 with a ratio of 2 gives 40·2·2 = 160.
             */
            public long getTime(int index) {
                long lowest = ((TimeClass) time.get(0)).index;
                long highest = ((TimeClass) time.get(time.size() - 1)).index;
                int count = 0;
                // The second test halts the scan at the last element, so count never runs past the
                // end of the list.
                while ((((TimeClass) time.get(count)).index < index) && (((TimeClass) time.get(count)).index < highest)) {
                    ++count;
                }
                long result = ((TimeClass) time.get(count)).time;
                double factor;
                // Types 1024 and 2048 use the global-sync ratio; every other type, single-value
                // ones included, uses the data-transfer ratio.
                if (type != 1024 && type != 2048) {
                    factor = ap.getDataXferTimeExtrapolationRatio();
                } else {
                    factor = ap.getGlobalSyncTimeExtrapolationRatio();
                }
                // Runs index minus highest times, and not at all when the request lies within the
                // stored range; the cast back to long after each step drops fractions at every
                // step.
                for (long i = highest; i < index; ++i) {
                    result = (long) ((double) result * factor);
                }
                return result;
            }

            private boolean hasIndex(long indexIn) {
                boolean match = false;
                for (int i = 0; !match && i < time.size(); ++i) {
                    if (((TimeClass) time.get(i)).index == indexIn) {
                        match = true;
                    }
                }
                return match;
            }

            /**
             * A pair whose index is already present is dropped, so the first time stored for an
             * index wins. The re-sort keeps getTime and getOutput working on ascending indices.
             */
            public void addTime(int indexIn, long timeIn) {
                TimeClass timeNew = new TimeClass(indexIn, timeIn);
                if (hasIndex(indexIn) == false) {
                    time.add(timeNew);
                }
                Collections.sort(time);
            }

            public void printInfo() {
                System.out.println("     ****************************");
                System.out.println("     Construct = " + name);
                System.out.println("     Type = " + etm.getEventTypeName(type));
                System.out.print("     ");
                for (int i = 0; i < time.size(); ++i) {
                    System.out.print("Time[" + ((TimeClass) time.get(i)).index + "] = " + ((TimeClass) time.get(i)).time + "; ");
                }
                System.out.println();
                System.out.println("     ****************************");
            }
        }
        private String lanName;
        private ArrayList consList;

        public LanguageClass(String nameIn) {
            lanName = nameIn;
            consList = new ArrayList();
        }

        public String getName() {
            return lanName;
        }

        public ArrayList getConsList() {
            return consList;
        }

        public String getOutput(String delimLeft, String delimRight, String delimSize1, String delimSize2) {
            String result = "";
            for (int i = 0; i < consList.size(); ++i) {
                ConstructClass consTemp = (ConstructClass) consList.get(i);
                result = result + delimLeft + lanName + delimRight + consTemp.getOutput(delimLeft, delimRight, delimSize1, delimSize2) + "\r\n";
            }
            return result;
        }

        /**
         * Returns the position of the construct with exactly this name, or consList.size() when
         * there is none; callers compare the result against the size to tell the two cases apart.
         */
        private int hasDuplicate(String nameIn) {
            int index = 0;
            boolean found = false;
            while (index < consList.size() && found == false) {
                ConstructClass consTemp = (ConstructClass) consList.get(index);
                String nameTemp = consTemp.getName();
                if (nameTemp.compareTo(nameIn) == 0) {
                    found = true;
                } else {
                    ++index;
                }
            }
            return index;
        }

        /**
         * For an existing construct only positive sizes are added, so later index-0 values of a
         * single-value construct are ignored and the first loaded value stays. A new construct
         * always gets this first pair, even at size 0, and its type is never changed afterwards.
         */
        public void addEntry(String nameIn, int typeIn, int sizeIn, long durIn) {
            int index = hasDuplicate(nameIn);
            if (index < consList.size()) {
                if (sizeIn > 0) {
                    ConstructClass consTemp = (ConstructClass) consList.get(index);
                    consTemp.addTime(sizeIn, durIn);
                }
            } else {
                ConstructClass consNew = new ConstructClass(nameIn, typeIn);
                consNew.addTime(sizeIn, durIn);
                consList.add(consNew);
            }
            Collections.sort(consList);
        }

        /**
         * Returns 0 when this language has no construct of that name.
         */
        public long getTime(String consIn, int index) {
            int count = 0;
            boolean match = false;
            long time = 0;
            while (count < consList.size() && match == false) {
                ConstructClass consTemp = (ConstructClass) consList.get(count);
                if (consIn.compareTo(consTemp.getName()) == 0) {
                    time = consTemp.getTime(index);
                    match = true;
                } else {
                    ++count;
                }
            }
            return time;
        }

        public void printInfo() {
            System.out.println("++++++++++++++++++++++++++++++++");
            System.out.println("Language = " + lanName);
            for (int i = 0; i < consList.size(); ++i) {
                ConstructClass consTemp = (ConstructClass) consList.get(i);
                consTemp.printInfo();
            }
            System.out.println("++++++++++++++++++++++++++++++++");
        }
    }
    /**
     * Relative to AnalysisController.analysisBasePath; each language has a subdirectory below it
     * holding ppw_baseline.txt and the PAR files.
     */
    static final String baselinePath = "analysis/baseline";
    ArrayList langList;
    EventTypeMapper etm;
    /**
     * Supplies the extrapolation ratios used by ConstructClass.getTime.
     */
    AnalysisParameterSet ap;

    /**
     * Construct a baseline manager
     * @param languages: list of languages to load baseline info of
     * @param etmIn: mapper between event name and type
     */
    public BaselineManager(String[] languages, EventTypeMapper etmIn, AnalysisParameterSet apIn) {
        // start timer
        final ExecutionTimer totalBaselineLoadTimer = new ExecutionTimer("Total baseline loading time");

        langList = new ArrayList();
        etm = etmIn;
        ap = apIn;
        getBaseline(languages);
    }

    /**
     * langList, etm and ap stay null here.
     */
    public BaselineManager() {
    }

    /**
     * Case-sensitive lookup that returns the language's position, or langList.size() when it is
     * absent, in the same manner as hasDuplicate.
     */
    private int getIndex(String nameIn) {
        int index = 0;
        boolean found = false;
        while (index < langList.size() && found == false) {
            LanguageClass langTemp = (LanguageClass) langList.get(index);
            String nameTemp = langTemp.getName();
            if (nameTemp.compareTo(nameIn) == 0) {
                found = true;
            } else {
                ++index;
            }
        }
        return index;
    }

    /**
     * Creates the language on first use; unlike constructs, languages stay in insertion order.
     */
    public void addEntry(String langIn, String consIn, int typeIn, int sizeIn, long durIn) {
        int index = getIndex(langIn);
        if (index < langList.size()) {
            LanguageClass langTemp = (LanguageClass) langList.get(index);
            langTemp.addEntry(consIn, typeIn, sizeIn, durIn);
        } else {
            LanguageClass langTemp = new LanguageClass(langIn);
            langTemp.addEntry(consIn, typeIn, sizeIn, durIn);
            langList.add(langTemp);
        }
    }

    /**
     * Write baseline information into a text file 
     * @param fileName: file name of the writer output
     */
    private void writeBaselineToFile(String fileName) {
        // Writes every language held in langList, not only the one just loaded; any I/O error is
        // ignored and the caller gets no sign of it.
        try (FileWriter fw = new FileWriter(fileName)) {
            for (int i = 0; i < langList.size(); ++i) {
                LanguageClass langTemp = (LanguageClass) langList.get(i);
                String entryCurr = langTemp.getOutput("[", "]", ",", ";");
                fw.write(entryCurr);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get baseline information from a text file
     * @param langIn: array of languages to load info about
     * @param fileName: file name
     * @return
     */
    private boolean getBaselineFromFile(String[] langIn, String fileName) {
        Scanner s = null;
        try {
            s = new Scanner(new BufferedReader(new FileReader(fileName)));
            // Each record is one "\r\n"-terminated line as built by getOutput; splitting it on
            // "[]" gives the language, the construct name and the time field, in that order.
            s.useDelimiter("\r\n");
            while (s.hasNext()) {
                String temp = s.next();
                StringTokenizer sToken = new StringTokenizer(temp, "[]");
                String langTemp = sToken.nextToken();
                boolean readIn = false;
                // A null list reads every line; otherwise a line is kept when its language matches
                // any requested language, not only the one whose file is being read.
                if (langIn == null) {
                    readIn = true;
                } else {
                    for (int i = 0; i < langIn.length; ++i) {
                        if (langTemp.compareTo(langIn[i]) == 0) {
                            readIn = true;
                        }
                    }
                }
                if (readIn) {
                    String consTemp = sToken.nextToken();
                    // The type is looked up again from the construct name through etm, since the
                    // file does not store it.
                    int typeTemp = etm.getEventType(consTemp);
                    String durSTemp = sToken.nextToken();
                    if (typeTemp == 1024 || typeTemp == 2048 || typeTemp == 64 || typeTemp == 128 || typeTemp == 256 || typeTemp == 512 || typeTemp == 8192) {
                        // For example, "2,10;3,20;" splits into 2, 10, 3, 20 and is added as the
                        // pairs (2,10) and (3,20). A parse error is printed and reading goes on
                        // with the remaining tokens.
                        StringTokenizer durToken = new StringTokenizer(durSTemp, " ,;");
                        while (durToken.hasMoreTokens()) {
                            try {
                                int index = Integer.parseInt(durToken.nextToken());
                                long durTemp = Long.parseLong(durToken.nextToken());
                                addEntry(langTemp, consTemp, typeTemp, index, durTemp);
                            } catch (Exception e) {
                                System.out.println(consTemp + " Duration read error 2: " + e);
                            }
                        }
                    } else {
                        try {
                            long durTemp = Long.parseLong(durSTemp);
                            addEntry(langTemp, consTemp, typeTemp, 0, durTemp);
                        } catch (Exception e) {
                            System.out.println("Duration read error 1: " + e);
                        }
                    }
                }
            }
            s.close();
        } catch (Exception e) {
            if (s != null) s.close();
            return false;
        }
        return true;
    }

    /**
     * Orders the line stats by callsite id through insertion: each one goes before the first held
     * stat whose id is equal or larger, so equal ids end up newest first. For example, ids 5, 3, 5
     * give 3, then the second 5, then the first 5.
     */
    public ArrayList gettLineCommStat(HighLevelPDM pdm) {
        ArrayList statTemp = new ArrayList();
        int stats = pdm.getLinecommstats();
        for (int i = 0; i < stats; i++) {
            LinecommstatData data = pdm.getLinecommstat(i);
            int z = 0;
            int cs = data.getCallsiteID();
            boolean exit = false;
            while ((z < statTemp.size()) && !exit) {
                LinecommstatData lineTemp = (LinecommstatData) statTemp.get(z);
                if (lineTemp.getCallsiteID() >= data.getCallsiteID()) {
                    exit = true;
                } else {
                    z++;
                }
            }
            statTemp.add(z, data);
        }
        return statTemp;
    }

    /**
     * Every element is followed by ", ", the last one included; an empty array gives "".
     */
    private String arrayToString(long[] array) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            result.append(array[i]);
            result.append(", ");
        }
        return result.toString();
    }

    private void printLineCommStat(HighLevelPDM pdm, LinecommstatData data) {
        int cs = data.getCallsiteID();
        CallsiteData csdata = pdm.getCallsite(cs);
        String filename = pdm.getFilename(csdata);
        int line = csdata.getLine();

        System.out.println("rank: " + data.getRank());
        System.out.println("filename: " + filename);
        System.out.println("line: " + line);
        System.out.println("getCounts: " + arrayToString(data.getGetCounts()));
        System.out.println("getBytes: " + arrayToString(data.getGetBytes()));
        System.out.println("putCounts: " + arrayToString(data.getPutCounts()));
        System.out.println("putBytes: " + arrayToString(data.getPutBytes()));
    }

    private boolean getBaselineFromPDM(String langName, String fileName) {
        try {
            // Stats are read with sum aggregation. The thread count of this run, passed through
            // Utility.getPower, becomes the index for types 1024 and 2048.
            PARFile baselinePar = new PARFile(null, fileName, DerivedStatData.AGGREGATE_SUM);
            HighLevelPDM baselinePdm = baselinePar.getHighLevelPDM();

            int sysSize = baselinePdm.getThreads();
            int numStat = baselinePdm.getStats();
            int numLineStats = baselinePdm.getLinecommstats();
            ArrayList lineStats = gettLineCommStat(baselinePdm);

            // Declared outside the loop, so a transfer stat with no matching line stat reuses the
            // size found for the previous one, or 4 if none was found yet.
            long currDataSize = 4;

            for (int i = 0; i < numStat; ++i) {
                StatData sdCurr = baselinePdm.getStat(i);
                int sourceId = sdCurr.getSourceID();
                int eventLine = baselinePdm.getSourceCallsiteLine(sourceId);
                String eventName = baselinePdm.getSourceOperationName(sourceId);
                long eventSum = sdCurr.getInclusiveTime();
                int eventType = etm.getEventType(eventName);
                int eventCount = sdCurr.getCalls();
                // A stat with zero calls has no average; the call-count check below skips it.
                long eventAvg = (eventCount == 0 ? 0 : eventSum / eventCount);
                // Only stats called more than 100 times are recorded.
                if (eventCount > 100) {
                    // Types 4, 4096, 8192, 16384, 8, 16 and 32 are stored at index 0; any type
                    // without a case here is skipped.
                    switch (eventType) {
                        case 4:
                        case 4096:
                        case 8192:
                        case 16384:
                            addEntry(langName, eventName, eventType, 0, eventAvg);
                            break;
                        case 8:
                        case 16:
                        case 32:
                            addEntry(langName, eventName, eventType, 0, eventAvg);
                            break;
                        case 64:
                        case 128:
                        case 256:
                        case 512: {
                            boolean match = false;
                            // Looks for a line stat on the same source line. Setting match also
                            // ends this outer loop, so the first matching line with a nonzero
                            // count decides; a matching line whose counts are all zero leaves
                            // match false and the search goes on.
                            for (int j = 0; !match && j < numLineStats; j++) {
                                LinecommstatData data = (LinecommstatData) lineStats.get(j);
                                int cs = data.getCallsiteID();
                                CallsiteData csdata = baselinePdm.getCallsite(cs);
                                int currLine = csdata.getLine();
                                if (eventLine == currLine) {
                                    long[] GetBytes = data.getGetBytes();
                                    long[] GetCount = data.getGetCounts();
                                    long[] PutBytes = data.getPutBytes();
                                    long[] PutCount = data.getPutCounts();
                                    //Get Bytes/Counts first
                                    int k = 0;
                                    while (k < GetCount.length && !match) {
                                        if (GetCount[k] > 0) {
                                            // Integer average bytes per operation, e.g. 4096 bytes
                                            // over 16 gets gives 256; gets are checked before
                                            // puts.
                                            currDataSize = GetBytes[k] / GetCount[k];
                                            match = true;
                                        }
                                        k++;
                                    }
                                    k = 0;
                                    while (k < PutCount.length && !match) {
                                        if (PutCount[k] > 0) {
                                            currDataSize = PutBytes[k] / PutCount[k];
                                            match = true;
                                        }
                                        k++;
                                    }
                                }
                            }
                            // The average size becomes the series index through Utility.getPower,
                            // the same conversion getTime applies to query sizes.
                            addEntry(langName, eventName, eventType, Utility.getPower(currDataSize), eventAvg);
                            break;
                        }
                        case 1024:
                        case 2048: {
                            addEntry(langName, eventName, eventType, Utility.getPower(sysSize), eventAvg);
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing or unreadable PAR file, returns false; entries
            // added before the failure stay.
            return false;
        }
        return true;
    }

    /**
     * Checks only for the cached text file of this language.
     */
    public static boolean baselineTextFileExists(String lang) {
        String basePath = AnalysisController.analysisBasePath + baselinePath;
        String filename = basePath + "/" + lang + "/ppw_baseline.txt";
        return (new File(filename)).exists();
    }

    /**
     * Requires both ppw_base_all.par and the first all-to-all file, ppw_base_a2a_2.par.
     */
    public static boolean baselinePARsExist(String lang) {
        boolean exists = false;
        String basePath = AnalysisController.analysisBasePath + baselinePath;
        File allFile = new File(basePath + "/" + lang + "/ppw_base_all.par");
        File a2aFile = new File(basePath + "/" + lang + "/ppw_base_a2a_2.par");
        return allFile.exists() && a2aFile.exists();
    }

    /**
     * Languages are handled in array order. Each one tries its text file first and falls back to
     * PAR files only when that read fails.
     */
    public void getBaseline(String[] langIn) {
        for (int i = 0; i < langIn.length; ++i) {
            // The thread counts 2, 4, 8 and so on are tried in turn, and j starts again at 2 for
            // each language.
            int j = 2; // for ppw_base_a2a_n.par
            boolean proceed = false;
            String basePath = AnalysisController.analysisBasePath + baselinePath;

            // If a baseline text file exists, read data from it
            proceed = getBaselineFromFile(langIn, basePath + "/" + langIn[i] + "/ppw_baseline.txt");

            if (!proceed) {
                boolean haveDataFromPAR = false;
                haveDataFromPAR = getBaselineFromPDM(langIn[i], basePath + "/" + langIn[i] + "/ppw_base_all.par");
                proceed = haveDataFromPAR;

                // Loads a2a files with doubling counts until one fails. If 2 and 4 load but 8 does
                // not, the loop tries 2, 4 and 8 and then stops, so a gap in the series hides
                // every later file.
                while (proceed) {
                    proceed = getBaselineFromPDM(langIn[i], basePath + "/" + langIn[i] + "/ppw_base_a2a_" + j + ".par");
                    j *= 2;
                }

                // Second, create baseline.txt in analysis directory
                if (haveDataFromPAR) {
                    // The text file is written only when ppw_base_all.par loaded, so later runs
                    // read the text file instead of the PAR files.
                    writeBaselineToFile(basePath + "/" + langIn[i] + "/ppw_baseline.txt");
                }
            }
        }
    }

    /**
     * The language match here ignores case, unlike the case-sensitive matching used while loading.
     * The size is converted by Utility.getPower before the lookup, and 0 is returned when the
     * language or construct is absent.
     */
    public long getTime(String langIn, String consIn, long sizeIn) {
        int count = 0;
        boolean match = false;
        long time = 0;
        while (count < langList.size() && match == false) {
            LanguageClass langTemp = (LanguageClass) langList.get(count);
            if (langIn.compareToIgnoreCase(langTemp.getName()) == 0) {
                time = langTemp.getTime(consIn, Utility.getPower(sizeIn));
                match = true;
            } else {
                ++count;
            }
        }
        return time;
    }

    public void printInfo() {
        for (int i = 0; i < langList.size(); ++i) {
            LanguageClass langTemp = (LanguageClass) langList.get(i);
            langTemp.printInfo();
        }
    }
}
