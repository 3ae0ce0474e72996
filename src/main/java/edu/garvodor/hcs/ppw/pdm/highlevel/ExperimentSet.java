/*
 * Keeps loaded PARFile experiments grouped by revision name: map holds each revision's ordered
 * list, revisions keeps the order in which revision names were added, and allExperiments is a flat
 * list of every file. The add, move and remove methods update both a revision list and the flat
 * list, and setAggregationMethod forwards the new method to each file's HighLevelPDM.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.pdm.PARFile;

import java.util.ArrayList;
import java.util.HashMap;

public class ExperimentSet {
    /**
     * Flat list indexed by getExperiment(int); files are appended unless an explicit index is
     * given.
     */
    ArrayList allExperiments;
    /**
     * Holds the same names as map's keys, in insertion order, for getAllRevisions.
     */
    ArrayList revisions;
    HashMap map;
    int defaultAggregationMethod;

    public ExperimentSet(int defaultAggregationMethod) {
        map = new HashMap();
        allExperiments = new ArrayList();
        this.defaultAggregationMethod = defaultAggregationMethod;
        revisions = new ArrayList();
    }

    public void setAggregationMethod(int newAggregationMethod) {
        defaultAggregationMethod = newAggregationMethod;

        int cnt = allExperiments.size();

        for (int i = 0; i < cnt; i++) {
            PARFile pf = (PARFile) allExperiments.get(i);
            pf.getHighLevelPDM().setAggregationMethod(newAggregationMethod);
        }
    }

    /**
     * Filenames must match exactly, through String.equals.
     */
    public boolean isFileLoaded(String fileOrURL, String revision) {
        if (hasRevision(revision)) {
            ArrayList list = (ArrayList) map.get(revision);
            int cnt = list.size();

            for (int i = 0; i < cnt; i++) {
                PARFile pf = (PARFile) list.get(i);

                if (pf.getHighLevelPDM().getLoadedFilename().equals(fileOrURL)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares PDM identity, not equality.
     */
    public boolean isPDMinRevision(HighLevelPDM pdm, String revision) {
        if (hasRevision(revision)) {
            ArrayList list = (ArrayList) map.get(revision);
            int cnt = list.size();

            for (int i = 0; i < cnt; i++) {
                PARFile pf = (PARFile) list.get(i);

                if (pf.getHighLevelPDM() == pdm) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing if newRev already exists or oldRev is unknown; the renamed revision keeps its
     * position.
     */
    public void renameRevision(String oldRev, String newRev) {
        if (revisions.indexOf(newRev) >= 0) {
            // Can't rename revision to something that already exists
            return;
        }

        int ind = revisions.indexOf(oldRev);

        if (ind >= 0) {
            Object oldVal = map.remove(oldRev);
            map.put(newRev, oldVal);
            revisions.set(ind, newRev);
        }
    }

    public boolean hasRevision(String revision) {
        return map.containsKey(revision);
    }

    // newRow == -1 means to append to the end
    public void moveDataFile(int oldRow, String oldRevision, int newRow, String newRevision) {
        // oldRevision must exist, and the file is removed from both lists before being added
        // again.
        ArrayList oldAL = (ArrayList) map.get(oldRevision);
        PARFile par = (PARFile) oldAL.remove(oldRow);

        allExperiments.remove(par);

        if (newRow == -1) {
            addDataFile(par, newRevision);
        } else {
            // newRow is used as the position in both the revision's list and the flat list.
            addDataFile(par, newRevision, newRow);
        }
    }

    /**
     * The revision must already exist; the file is inserted at the same index in both lists.
     */
    void addDataFile(PARFile par, String revision, int index) {
        ArrayList al = (ArrayList) map.get(revision);
        al.add(index, par);
        allExperiments.add(index, par);
    }

    /**
     * Creates the revision on first use and returns the file's index in the flat list, which is
     * size - 1 after the append.
     */
    public int addDataFile(PARFile par, String revision) {
        if (map.containsKey(revision)) {
            ArrayList al = (ArrayList) map.get(revision);
            al.add(par);
        } else {
            ArrayList  al = new ArrayList();
            al.add(par);
            map.put(revision, al);
            revisions.add(revision);
        }

        allExperiments.add(par);
        return allExperiments.size()-1;
    }

    public void addEmptyRevision(String revision) {
        if (map.containsKey(revision)) {
            return;
        }

        ArrayList  al = new ArrayList();
        map.put(revision, al);
        revisions.add(revision);
    }

    public int getDataSetSize() {
        return allExperiments.size();
    }

    public PARFile getExperiment(int index) {
        return (PARFile) allExperiments.get(index);
    }

    public String[] getAllRevisions() {
        String[] res = new String[revisions.size()];

        for (int i = 0; i < res.length; i++) {
            res[i] = (String) revisions.get(i);
        }

        return res;
    }

    public int getRevisionCount() {
        return revisions.size();
    }

    public int getDataSetSize(String revision) {
        if (map.containsKey(revision)) {
            ArrayList al = (ArrayList) map.get(revision);

            if (al == null) {
                return 0;
            }

            return al.size();
        } else {
            return 0;
        }
    }

    /**
     * Unknown revisions are rejected here; an out-of-range index fails inside ArrayList.get.
     */
    public PARFile getExperiment(String revision, int index) {
        if (!map.containsKey(revision)) {
            throw new IllegalArgumentException("No experiments for revision " + revision);
        } else {
            ArrayList al = (ArrayList) map.get(revision);
            return (PARFile) al.get(index);
        }
    }

    /**
     * Removes the first equal entry from each list; an unknown revision changes nothing.
     */
    public void remove(String revision, PARFile file) {
        if (map.containsKey(revision)) {
            ArrayList list = (ArrayList) map.get(revision);
            list.remove(file);
            allExperiments.remove(file);
        }
    }

    /**
     * Clears the revision's files out of the flat list before dropping the revision itself.
     */
    public void removeAll(String revision) {
        ArrayList list = (ArrayList) map.get(revision);

        if (list == null) {
            return;
        }

        int length = list.size();

        for (int i = 0; i < length; i++) {
            allExperiments.remove(list.get(i));
        }

        map.remove(revision);
        revisions.remove(revision);
    }

    public void removeAll() {
        allExperiments.clear();
        map.clear();
        revisions.clear();
    }

    public int getAggregationMethod() {
        return defaultAggregationMethod;
    }
}
