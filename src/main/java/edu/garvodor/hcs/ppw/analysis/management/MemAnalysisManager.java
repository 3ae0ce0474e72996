package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;

import java.io.IOException;

/**
 * The memory analysis manager interface.
 */
public interface MemAnalysisManager {

	/**
	 * Add a memory analysis entry to be stored.
	 * @param threadID the id of the thread adding the entry
	 * @param entry A new memory analysis entry
	 * @param address of allocation.
	 */
	public void addEntry(int threadID, MemAnalysisEntry entry, long address) throws IOException;
	/**
	 * Tell the manager that the specified thread is done
	 * adding memory analysis entries.
	 * @param threadID The thread id of the thread that is done.
	 */
	public void doneAddingEntries(int threadID) throws IOException;
	/**
	 * Rewind the thread's entries for iteration.
	 * @param threadID the id of the calling thread.
	 */
	public void rewind(int threadID);

	
}
