package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

import java.io.IOException;

/**
 * The trace analysis manager interface.
 * This is the interface between the code that adds
 * trace analysis entries and the underlying data storage.
 */
public interface TraceAnalysisManager {
	/**
	 * Add a Trace analysis entry to be stored.
	 * @param threadID the id of the thread adding the entry
	 * @param entry A new trace analysis entry
	 */
	public void addEntry(int threadID, TraceAnalysisEntry entry) throws IOException;
	/**
	 * Tell the manager that the specified thread is done
	 * adding trace analysis entries.
	 * @param threadID The thread id of the thread that is done.
	 */
	public void doneAddingEntries(int threadID) throws IOException;
	/**
	 * Rewind the thread's entries for iteration. This makes
	 * the next call to <code>getNextEntry</code> return
	 * the first entry instead of the next one.
	 * @param threadID the id of the calling thread.
	 */
	public void rewind(int threadID);
	/**
	 * Get the thread's next entry for iteration. Successive calls return
	 * successive entries, starting with the first entry after
	 * a call to <code>rewind</code> on the current thread.
	 * @param threadID the id of the calling thread.
	 */
	public TraceAnalysisEntry getNextEntry(int threadID) throws IOException;
	
	/**
	 * Stores a bottleneck pattern found by the given thread.
	 */
	public void addBottleneckPatternEntry(int threadID, BottleneckPatternEntry bEntry) throws IOException;
	
	/**
	 * Marks the thread's bottleneck pattern entries as complete.
	 */
	public void doneWithBottleneckPatternEntries(int threadID) throws IOException;
	
	/**
	 * Replaces the most recently added trace analysis entry of the thread.
	 */
	public void rewriteLastTraceAnalysisEntry(int threadID, TraceAnalysisEntry tae) throws IOException;
	
	/**
	 * Sorts the thread's entries on their leading int and writes the sorted file. prog may be
	 * null.
	 */
	public void sortTraceAnalysisData(int threadId, ProgressInterface prog) throws IOException;
	
	/**
	 * Path of the temporary trace analysis file.
	 */
	public String getTmpTraceAnalysisFilePath();
	
	/**
	 * Source through which the stored files are read back.
	 */
	public TraceAnalysisDataSource getTraceAnalysisDataSource();
	
	
}
