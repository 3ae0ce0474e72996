/*
 * Runs scalability analysis over every pair of runs in one revision of an experiment set and
 * records the results in one or more analysis data managers. Each constructor registers a program
 * block with id 0 named "Application" in every manager. doScalabilityAnalysis then builds a
 * ScalabilityAnalysis for each run pair of a region, keeps it in saList, and pushes a matching
 * scalability entry to every manager.
 */
package edu.garvodor.hcs.ppw.analysis.process;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.ProgramBlockImpl;
import edu.garvodor.hcs.ppw.analysis.adm.ScalabilityEntryImpl;
import edu.garvodor.hcs.ppw.analysis.process.set.ScalabilityAnalysis;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.util.ArrayList;

/**
 * ExperimentSetAnalysis
 * This class performs experiment set analysis
 *
 */
public class ExperimentSetAnalysis {
    int numSet;
    /**
     * Raw list of ScalabilityAnalysis objects built up over all doScalabilityAnalysis calls;
     * getExpSetAnalysisResult hands out this same list.
     */
    ArrayList saList;
    AnalysisDataManagerImpl[] admList;
    ExperimentSet set;
    String revision;

    /**
     * Creates a new instance of ExperimentSetAnalysis
     */
    public ExperimentSetAnalysis(AnalysisDataManagerImpl admIn, ExperimentSet setIn, String revisionIn) {
        set = setIn;
        revision = revisionIn;
        // The run count is fixed at construction, so later calls to doScalabilityAnalysis do not
        // pick up runs added to the set for this revision afterwards.
        numSet = set.getDataSetSize(revision);
        admList = new AnalysisDataManagerImpl[1];
        admList[0] = admIn;
        ProgramBlockImpl block = new ProgramBlockImpl(0, "Application", 0, 0, 0, 0, 0L, 0L, 0L);
        admIn.addProgramBlock(block);
        saList = new ArrayList();
    }

    public ExperimentSetAnalysis(AnalysisDataManagerImpl[] admListIn, ExperimentSet setIn, String revisionIn) {
        set = setIn;
        revision = revisionIn;
        numSet = set.getDataSetSize(revision);
        admList = admListIn;
        ProgramBlockImpl block = new ProgramBlockImpl(0, "Application", 0, 0, 0, 0, 0L, 0L, 0L);
        for (int i = 0; i < admList.length; ++i) {
            admList[i].addProgramBlock(block);
        }
        saList = new ArrayList();
    }

    public void doScalabilityAnalysis(int regionId) {
        // The region name is taken from admList[0] only, so the manager array must not be empty.
        String regionName = admList[0].getProgramBlock(regionId).getName();
        // The analyses of earlier calls, for other regions, stay in saList but are not added again.
        int first = saList.size();
        // Pairs each run i with every later run j, which gives numSet*(numSet-1)/2 analyses. For
        // example, 4 runs give (0,1), (0,2), (0,3), (1,2), (1,3) and (2,3), six in all, while 1 or
        // 0 runs give none.
        for (int i = 0; i < numSet; ++i) {
            PARFile par1 = set.getExperiment(revision, i);
            HighLevelPDM pdm1 = par1.getHighLevelPDM();
            for (int j = i + 1; j < numSet; ++j) {
                PARFile par2 = set.getExperiment(revision, j);
                HighLevelPDM pdm2 = par2.getHighLevelPDM();
                ScalabilityAnalysis saNew = new ScalabilityAnalysis(regionId, regionName, pdm1, pdm2);
                saList.add(saNew);
            }
        }
        for (int i = first; i < saList.size(); ++i) {
            ScalabilityAnalysis saNow = (ScalabilityAnalysis) saList.get(i);
            // One entry object is shared by all managers.
            ScalabilityEntryImpl saEntryNow = new ScalabilityEntryImpl(regionId, saNow.sysSize1, saNow.sysSize2, saNow.duration1, saNow.duration2);
            for (int j = 0; j < admList.length; ++j) {
                admList[j].addScalabilityEntry(saEntryNow);
            }
        }
    }

    public void printInfo() {
        System.out.println("There are " + numSet + " runs in current set");
        System.out.println("Region(ID)           Size1  Size2   Duration1   Duration2   ScalingFactor");
        // Prints the analyses of every region analysed so far, in the order they were added.
        for (int i = 0; i < saList.size(); ++i) {
            ScalabilityAnalysis sa = (ScalabilityAnalysis) saList.get(i);
            sa.printInfo();
        }
    }

    public ArrayList getExpSetAnalysisResult() {
        return saList;
    }

}
