/*
 * Writes one TAU profile text file per thread into a directory, using the root children of the
 * PDM's grouped flat call tree. For each thread, it keeps the children that have statistics with a
 * source ID for that thread. It then writes their count, one line per function with calls,
 * subroutine calls, scaled exclusive and inclusive times and a group, and finally zero aggregates
 * and zero user events. Progress is reported after each file, and cancelling stops before the next
 * thread.
 */
package edu.garvodor.hcs.ppw.exports;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.LanguageData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/** TauProfileConverter
 *  Writes files of the form ${dir}/profile.${tid}.0.0 with data from
 *  the grouped flat call tree
 *
 */
public class TauProfileConverter implements ConverterInterface {
    public String getConverterID() {
        return "tau";
    }

    public String getExtension() {
        // Returns no extension because the output is a directory of files, not a single file.
        return null;
    }

    public String getDescription() {
        return "TAU profile";
    }

    public boolean isOutputADirectory() {
        return true;
    }

    public boolean requiresTrace() {
        return false;
    }

    public void convert(ProgressInterface prog, HighLevelPDM pdm, 
                        String dir) throws IOException {
        int threads = pdm.getThreads();
        prog.setMaximum(threads);

        for(int i = 0; i < threads; i++) {
            // Thread indexes start at 0 here, so thread 3 writes dir/profile.3.0.0.
            String thisFile = dir + "/profile." + i + ".0.0";
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(thisFile)));
            
            CallTree ct = pdm.getGroupedFlatCalltree();
            ArrayList al = new ArrayList();
           
            int sz = ct.getChildren();
            // Keeps only the root children that have stats with a source for this thread. Their
            // number is printed on the "templated_functions" line.
            for(int j = 0; j < sz; j++) {
                CallTree rootChild = ct.getChild(j);
                StatData sd = rootChild.getStatForThreadID(i);
                if(sd != null && sd.getSourceID() >= 0) {
                    al.add(rootChild);
                }
            }
            
            // This count must match the number of function lines that follow. Every kept child
            // already passed the same source check that is applied at output time, so no line is
            // skipped.
            pw.println(al.size() + " templated_functions");
            pw.println("# Name Calls Subrs Excl Incl ProfileCalls");
            for(int j = 0; j < al.size(); j++) {
                CallTree child = (CallTree) al.get(j);
                StatData sd = child.getStatForThreadID(i);
                
                int srcID = sd.getSourceID();
                if(srcID >= 0) {
                    String reg = pdm.getSourceOperationName(srcID);
                    // Unless the child has no callsite, the callsite text is appended in
                    // parentheses after the operation name.
                    if(!child.hasNoCallsite()) {
                        reg = reg + " (" + pdm.getSourceCallsiteString(srcID) + ")";
                    }

                    // Both times are multiplied by 0.001 and truncated toward zero, so 2500.9
                    // becomes 2.
                    long exsum = (long) (sd.getExclusiveTime() * 0.001);
                    long insum = (long) (sd.getInclusiveTime() * 0.001);
                    
                    pw.print("\"" + reg + "\"");
                    pw.print(" " + sd.getCalls());
                    pw.print(" " + sd.getSubroutineCalls());
                    pw.print(" " + exsum);
                    pw.print(" " + insum);
                    // The ProfileCalls column is always written as 0.
                    pw.print(" 0");
                    // User code gets TAU_USER. Otherwise the group is TAU_ followed by the
                    // language name in upper case, or TAU_DEFAULT when the source has a negative
                    // language ID.
                    if(pdm.isSourceUserCode(srcID)) {
                        pw.print(" GROUP=\"TAU_USER\"");
                    } else {
                        int langID = pdm.getSourceLanguageID(srcID);
                        if(langID >= 0) {
                            LanguageData ld = pdm.getLanguage(langID);
                            pw.print(" GROUP=\"TAU_");
                            pw.print(ld.getName().toUpperCase());
                            pw.print("\"");
                        } else {
                            pw.print(" GROUP=\"TAU_DEFAULT\"");
                        }
                    }
                    pw.println();
                }
            }

            pw.println("0 aggregates");
            pw.println("0 userevents");
            pw.close();
            if(pw.checkError()) {
                throw new IOException("Cannot write " + thisFile);
            }

            prog.setProgress(i);
            // Cancellation is checked only after a file is complete. Files already written stay on
            // disk, and done() is not called on that path.
            if(prog.isCanceled()) {
                return;
            }
        }
        prog.done();
    }
}
