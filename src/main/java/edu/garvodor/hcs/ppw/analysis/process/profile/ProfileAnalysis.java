/*
 * Turns one thread's profile statistics into profile-analysis entries and, along the way, fills a
 * HighLevelAnalysis with that thread's time split. For each stat record of the thread it looks up
 * the operation name and maps it to an event type and a language. It adds the inclusive time to
 * the matching synchronization or transfer category and derives a size: the thread count, or
 * average bytes per call for transfers. The assertion manager then gives an expected time from
 * name, size and timing, and a non-negative result becomes a new entry stored in the data manager
 * under the thread.
 */
package edu.garvodor.hcs.ppw.analysis.process.profile;

import edu.garvodor.hcs.ppw.analysis.EventTypeMapper;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.analysis.process.util.AssertionManager;
import edu.garvodor.hcs.ppw.analysis.process.util.Utility;
import edu.garvodor.hcs.ppw.pdm.LanguageData;
import edu.garvodor.hcs.ppw.pdm.LinecommstatData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

/**
  This is the Profiling Analysis
*/
public class ProfileAnalysis{
    static final boolean DEBUG = false;
    AnalysisDataManagerImpl adm;
    HighLevelPDM pdm;
    EventTypeMapper etm;
    AssertionManager assertion;
    int myThread;

    /**
     * The profile data model is taken from the data manager, so both refer to the same run.
     */
    public ProfileAnalysis(AnalysisDataManagerImpl admIn, EventTypeMapper etmIn, AssertionManager assertionIn){
    	adm = admIn;
    	pdm = adm.getPDM();
    	etm = etmIn;
    	assertion = assertionIn;
    }

    /**
     * Sums get and put bytes for the stat records matching this thread and callsite. Returns 0
     * when nothing matches.
     */
    private long getXferSize(int currThread, int callsiteIdIn){
    	int numStat = pdm.getLinecommstats();
        long totalBytes = 0;
        
        // Every line-communication record is scanned, and its rank is mapped to a thread before
        // comparing. Bytes from several matching records add up.
        for(int i=0;i<numStat;i++){
            LinecommstatData currStat = pdm.getLinecommstat(i);
            int rank = currStat.getRank();
            int thread = Utility.getThreadFromRank(pdm, rank);
            int callsiteId = currStat.getCallsiteID();

            if(currThread == thread && callsiteId == callsiteIdIn){
                int j = 0;
                long totalGetBytes = 0;
                long totalPutBytes = 0;
            
                long[] getBytes = currStat.getGetBytes();
                long[] getCounts = currStat.getGetCounts();
    
                long[] putBytes = currStat.getPutBytes();
                long[] putCounts = currStat.getPutCounts();

                // Every element of the get and put byte arrays is added, whatever its index.
                for(j=0;j<currStat.getGetBytes().length;j++){
                    totalGetBytes += getBytes[j];
                }
               
                for(j=0;j<currStat.getPutBytes().length;j ++){
                    totalPutBytes += putBytes[j];
                }

                totalBytes += totalGetBytes + totalPutBytes;
            }
        }

        return totalBytes;
    }
    
    public void doAnalysis(int threadInput, HighLevelAnalysis ha){
    	int myThread = threadInput;
    	int sysSize = pdm.getThreads();
    	int numStat = pdm.getStats();
        
    	long btnkEntryCount = 0;
    	int numStatThread = 0;
        
        // Every stat record in the model is visited and only those whose thread ID equals the
        // requested one are used, so the cost grows with all threads' records.
        for(int i=0;i<numStat;i++){
        	StatData sdCurr = pdm.getStat(i);
            
        	int threadId = sdCurr.getThreadID();
        	int rankId = pdm.getRankFromThreadID(threadId);

        	if(threadId == myThread){
        		numStatThread++;
            
        		int sourceId = sdCurr.getSourceID();
        		int callsiteId = pdm.getEffectiveSourceCallsiteID(sourceId);
            
        		int lineno  = pdm.getSourceCallsiteLine(sourceId);
        		String filename = pdm.getSourceCallsiteFilename(sourceId);

        		String eventName = pdm.getSourceOperationName(sourceId);
        		String eventGroup = etm.getEventLang(eventName);
            
        		// Times are inclusive, so a record's time covers whatever it calls.
        		long timeSum = sdCurr.getInclusiveTime();
        		int eventCount = sdCurr.getCalls();
        		            
        		// Integer division, truncated; a record with zero calls has an average of 0.
        		long timeAvg = (eventCount == 0 ? 0 : timeSum/eventCount);
        		long timeMin = sdCurr.getMinimumInclusiveTime();
        		long timeMax = sdCurr.getMaximumInclusiveTime();
        		double percProgram = sdCurr.getInclusivePercentage();
        		int eventType = etm.getEventType(eventName);

        		long currSize = 0;
        		long xferSize;
                
        		// identify the language this event is part of 
        		String eventLanguage = etm.getEventLang(eventName);
        		int langId = -1;
                
        		// The last language whose name matches case-insensitively wins, and langId stays
        		// -1 when none does.
        		for (int j=0;j<pdm.getLanguages();j++){
        			LanguageData langData = pdm.getLanguage(j);
        			if (eventLanguage.equalsIgnoreCase(langData.getName())) langId = j;
        		}

        		// set total time
        		if(eventName.equalsIgnoreCase("Application")){
        			ha.setTimeTotal(timeSum);
        		}
                
        		switch(eventType){
        			// group synchronization
        			case 1024 :
        				// For group synchronization the size is the number of threads in the run.
        				currSize = sysSize;
                    
        				ha.addSyncGroupTime(timeSum);
        				break;
        			// point-to-point synchronization
        			case 16 :
        			case 32 :
        				currSize = 0;

        				ha.addSyncP2PTime(timeSum);
        				break;
        			// SP data transfers
        			case 64 :
        			case 256 :
        				xferSize = getXferSize(myThread, callsiteId);
        				// Average bytes per call, integer-divided: 1000 bytes over 3 calls gives
        				// 333, and zero calls give 0.
        				currSize = (eventCount == 0 ? 0 : xferSize/eventCount);
        			
        				ha.addXferSPTime(timeSum, xferSize);
        				break;
        			// RG data transfers
        			case 128 :
        			case 512 :
        				xferSize = getXferSize(myThread, callsiteId);
        				currSize = (eventCount == 0 ? 0 : xferSize/eventCount);
            
        				ha.addXferRGTime(timeSum, xferSize);
        				break;
        			default :
        				currSize = 0;
        		}

        		// assert pass
        		long timeExp = assertion.getValue(eventName, currSize, timeAvg, 
        											timeMin, timeMax, percProgram);
        		// Negative expected times produce no entry. A positive value marks the entry as
        		// baseline and stores 0 for its minimum and maximum, while exactly 0 keeps the
        		// measured minimum and maximum.
        		if(timeExp > 0 || timeExp == 0){
        			int entryID = adm.getNextProfileAnalysisEntryID(myThread);
        			boolean isBaseline = timeExp > 0;
        			ProfileAnalysisEntryImpl pae = new ProfileAnalysisEntryImpl(
        													entryID, 
        													myThread, 
        													callsiteId, 
        													eventName, 
        													langId, 
        													etm.getEventType(eventName), 
        													eventCount, 
        													isBaseline,
        													currSize, 
        													percProgram, 
        													timeAvg, 
        													timeExp, 
        													isBaseline ? 0 : timeMin, 
        													isBaseline ? 0 : timeMax);
        			adm.addProfileAnlysisEntry(myThread, pae);
        		}
        	} // same thread
        } // numStat
    }
}
