package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.ApplicationAnalysisThreadMapper;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The trace analysis manager implementation. 
 * It delegates to an analysis IO manager.
 */
public class TraceAnalysisManagerImpl implements TraceAnalysisManager {
	
	ApplicationAnalysisThreadMapper aatm;
	AnalysisIOManager ioManager;
	static Logger logger = Logger.getLogger("edu.garvodor.hcs.ppw.analysis");
	
	/**
	 * Basic constructor for the Trace Analysis manager; creates an io manager
	 * implementation.
	 * @param aatm The ApplicationAnalysisThreadMapper that maps java threads
	 * to application threads.
	 */
	public TraceAnalysisManagerImpl(ApplicationAnalysisThreadMapper aatm){
		this.aatm = aatm;
		// Every method delegates to this single io manager, which serves all threads.
		ioManager = new AnalysisIOManagerImpl(aatm);
	}
		
	/**
	 * Add a trace analysis entry to the trace analysis
	 * entries for a thread.
	 * @param threadID The thread id of the thread recording the trace.
	 * @param entry The trace analysis entry to be added.
	 * @throws IOException throws IOException
	 */	
	public void addEntry(int threadID, TraceAnalysisEntry entry) throws IOException{
		// InvalidModeAccessException is logged and printed, never rethrown. Callers only ever see
		// IOException.
		try {
			ioManager.addAnalysisEntry(threadID, entry);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to add entry");
			e.printStackTrace();
		}
	}
	
	/**
	 * Tell the manager that the specified thread is done
	 * adding trace analysis entries.
	 * @param threadID The thread id of the thread that is done.
	 * @throws IOException throws IOException
	 */	
	public void doneAddingEntries(int threadID) throws IOException{
		try {
			// Mode errors are swallowed here too, so a caller cannot tell if the finish took
			// effect.
			ioManager.doneWithTraceAnalysisEntries(threadID);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to finish adding entries");
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewind the thread's entries for iteration. This makes
	 * the next call to <code>getNextEntry</code> return
	 * the first entry instead of the next one.
	 * It calls the same method of the io manager class of the specified thread.
	 * @param threadID the id of the calling thread.
	 */
	public void rewind(int threadID){
		try {
			// rewind declares no exception, so a mode error only shows in the log.
			ioManager.rewindTraceAnalysisEntry(threadID);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to rewind trace analysis entries");
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the thread's next entry for iteration.
	 * It calls the same method of the io manager class of the specified thread.
	 * @param threadID the id of the calling thread.
	 */
	public TraceAnalysisEntry getNextEntry(int threadID) throws IOException{
		TraceAnalysisEntry result = null;
		try {
			// On an invalid mode the result stays null.
			result = ioManager.getNextEntry(threadID);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to get next trace analysis entry");
			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * Add a bottleneck pattern entry to the bottleneck pattern
	 * entries for the given thread.
	 * @param threadID The thread id of the thread finding the pattern.
	 * @param bEntry The bottleneck pattern entry to be added.
	 * @throws IOException throws IOException
	 */
	public void addBottleneckPatternEntry(int threadID, BottleneckPatternEntry bEntry) throws IOException{
		try {
			// Same handling as addEntry: a mode error is logged and the entry may be lost
			// silently.
			ioManager.addBtnkPatternEntry(threadID, bEntry);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to add bottleneck pattern entry");
			e.printStackTrace();
		}
	}
	
	/**
	 * Tell the io manager that the specified thread is done
	 * adding bottleneck pattern entries.
	 * @param threadID The thread id of the thread finding the pattern.
	 * @throws IOException throws IOException
	 */
	public void doneWithBottleneckPatternEntries(int threadID) throws IOException{
		try {
			ioManager.doneWithBottleneckPatternEntries(threadID);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to finish adding bottleneck pattern entries");
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to rewrite the last trace analysis entry of a thread.
	 * @param threadID The same threadID as was used for adding
	 * the entry that is being rewritten.
	 * @param tae The new analysis entry for the file.
	 * @throws IOException throws IOException
	 */
	public void rewriteLastTraceAnalysisEntry(int threadID, TraceAnalysisEntry tae) throws IOException{
		try{
			// A mode error is logged, and the last entry may remain as it was.
			ioManager.rewriteLastTraceAnalysisEntry(threadID, tae);
		} catch (InvalidModeAccessException e) {
			logger.warning("Invalid mode while trying to rewrite last trace analysis entry");
			e.printStackTrace();
		}
	}
		
	/**
	 * Method to sort the trace analysis entries for a given thread
	 * and finally create a sorted file.
	 * 
	 * @param threadId The thread ID for which the entries must be sorted
	 * @param prog The ProgressInterface used to check whether the sort
	 * procedure was canceled. The input parameter could be null.
	 * @throws IOException throws IOException
	 */
	public void sortTraceAnalysisData(int threadId, ProgressInterface prog) throws IOException{
		// No catch is needed here, because the io manager's sort declares only IOException.
		ioManager.sortTraceAnalysisData(threadId,prog);
	}
	
	/**
	 * Gives the output file location.
	 * @return The path of the temporary trace analysis file.
	 */
	public String getTmpTraceAnalysisFilePath(){
		// Path comes straight from the io manager.
		return ioManager.getTmpFilePath();
	}
	
	/**
	 * Gives the trace analysis data source
	 * @return The trace analysis data source of the io manager.
	 */
	public TraceAnalysisDataSource getTraceAnalysisDataSource(){
		return ioManager.getTraceAnalysisDataSource();
	}
}
