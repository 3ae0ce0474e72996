package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.analysis.ApplicationAnalysisThreadMapper;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The memory analysis manager implementation. 
 * Once all threads are done adding entries, it reports the memory
 * allocations that were never freed.
 */
public class MemAnalysisManagerImpl implements MemAnalysisManager {
	
	//Entry stored in the per-address maps.
	public class MemAnalysisManagerEntry{
		int threadID;
		MemAnalysisEntry mae;
	}
	static Logger logger = Logger.getLogger("edu.garvodor.hcs.ppw.analysis");
	ApplicationAnalysisThreadMapper aatm;
	/**
	 * One flag per application thread, so a thread is counted at most once in numDone.
	 */
	boolean[] done;
	/**
	 * Maps an address (Long) to a TreeMap of timestamp (Long) to entry. An entry with the same
	 * address and timestamp replaces the earlier one.
	 */
	Hashtable globalMem; // a hashtable of memory events per address
	//SortedMap : a map that will then have entries in increasing order of timestamps.
	int numDone;
	int numThreads;
	
	AnalysisDataManagerImpl adm;
	
	/**
	 * Basic constructor for the memory analysis manager.
	 * @param aatm The ApplicationAnalysisThreadMapper that maps java threads
	 * to application threads.
	 * @param admIn The analysis data manager that receives the leak entries.
	 */
	public MemAnalysisManagerImpl(ApplicationAnalysisThreadMapper aatm, AnalysisDataManagerImpl admIn){
		this.aatm = aatm;
		adm = admIn;
		numThreads = aatm.getNumApplnThreads();
		done = new boolean[numThreads];
		for(int i=0;i<done.length;i++) done[i] = false;
		numDone = 0;
		globalMem = new Hashtable();
	}
		
	/**
	 * Add a memory analysis entry to the SortedMap of its address
	 * @param threadID the id of the thread adding the entry
	 * @param entry A new memory analysis entry
	 * @param address The address of the allocation
	 */	
	public void addEntry(int threadID, MemAnalysisEntry entry, long address){
		// Same lock as doneAddingEntries, so the analysis never runs while an entry is being
		// added.
		synchronized(this){
		MemAnalysisManagerEntry mame = new MemAnalysisManagerEntry();
		mame.mae = entry;
		mame.threadID = threadID;
		if(globalMem.containsKey(new Long(address))){
			SortedMap smap = (TreeMap) globalMem.get(new Long(address));
			smap.put(new Long(entry.timestamp),mame);
		}
		else{
			SortedMap smap = new TreeMap();
			smap.put(new Long(entry.timestamp),mame);
			globalMem.put(new Long(address),smap);
		}
		}
	}

	/**
	 * Tell the manager that the specified thread is done
	 * adding memory analysis entries.
	 * @param threadID The thread id of the thread that is done.
	 */	
	public void doneAddingEntries(int threadID){
		synchronized(this){
		// threadID must lie between 0 and numThreads-1.
		if(done[threadID]==false){
			done[threadID] = true;
			numDone++;
			System.out.println("doneAddingThreads..."+Integer.toString(numDone)+" "+Integer.toString(numThreads));
		}
		if(numDone == numThreads){
			doGlobalAnalysis();
			// Pushing numDone past numThreads makes later calls skip the analysis.
			numDone++;
		}
		}
	}
	
	/**
	 * Does nothing.
	 * @param threadID the id of the calling thread.
	 */
	public void rewind(int threadID){
		
	}
	
	private void doGlobalAnalysis(){
		System.out.println("--------doGlobalAnalysis---------");
		SortedMap smap = new TreeMap();
		Iterator itr = globalMem.keySet().iterator();
		Long address = new Long(0);		
		MemAnalysisManagerEntry mamEntry = new MemAnalysisManagerEntry();
		synchronized(smap){
			while(itr.hasNext()){
				address = (Long)itr.next();
				smap = (TreeMap)globalMem.get(address);
				Iterator mapitr = smap.keySet().iterator();
				Long ts = new Long(0);
				int numberToRemove=0;
				int totalNumberToRemove = 0;
				while(mapitr.hasNext()){
					ts = (Long) mapitr.next();
					mamEntry = (MemAnalysisManagerEntry) smap.get(ts);
					numberToRemove++;
					// a free releases itself and all earlier entries of this address
					if(mamEntry.mae.type == 0){
						totalNumberToRemove += numberToRemove;
						numberToRemove = 0;
					}
				}
				while(totalNumberToRemove != 0){
					// The TreeMap is ordered by timestamp, so removing from the front drops
					// exactly the counted entries.
					smap.remove(smap.firstKey());
					totalNumberToRemove--;
				}
				if(smap.size() > 0){
					System.out.println("Leak in global: " + Integer.toString(smap.size()));
				}
				mapitr = smap.keySet().iterator();
				while(mapitr.hasNext()){
					ts = (Long)mapitr.next();
					mamEntry = (MemAnalysisManagerEntry) smap.get(ts);
					adm.addMemLeakAnalysisEntry(mamEntry.threadID,mamEntry.mae);
				}
			}
		System.out.println("--------doneGlobalAnalysis---------");
		}
	}
}
