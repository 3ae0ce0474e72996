package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

import java.io.IOException;

/**
 * The <code>AnalysisIOManager</code> provides the means to write out all
 * information needed fo analysis to the proper temporary files and do the 
 * proper reads and sort for analysis.
 * 
 */
public interface AnalysisIOManager {
	
	/**
	 * Writes the information needed to describe a <code>TraceAnalysisEntry</code>
	 * to its appropriate trace analysis data file. There should only be one call
	 * to this method per <code>TraceAnalysisEntry</code>. The function will add
	 * the proper information to describe the bottleneck patterns found an association
	 * with this <code>TraceAnalysisEntry</code>
	 * 
	 * @param threadId the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>
	 * @param tae the <code>TraceAnalysisEntry</code> information to be written to 
	 * the trace analysis data file
	 * @throws InvalidModeAccessException if a call is made to this function while
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void addAnalysisEntry(int threadId, TraceAnalysisEntry tae) throws InvalidModeAccessException, IOException;
	
	/**
	 * Call this method to signal the the analysis manager that you have finished
	 * writing the <code>TraceAnalysisEntries</code> for a specific thread. This
	 * will cause the remaining <code>ByteBuffer</code> to be flushed out to the 
	 * corresponding trace file. Once this method has been called on a thread, it
	 * will be illegal to call addAnalysisEntry or addBtnkPatternEntry on that thread
	 * unless the analysis mode is set to the associated modes for those methods.
	 * 
	 * @param threadID the threadID that is to be declared as done 
	 * 
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void doneWithTraceAnalysisEntries(int threadID) throws InvalidModeAccessException, IOException;
	
	
	/**
	 * Adds a <code>BottleneckPatternEntry</code> to the bottleneck data file.
	 * Note: after the last <code>BottleneckPatternEntry</code> is added to a 
	 * bottleneck data file doneWithBottleneckPatternEntries must be called on that
	 * thread's bottleneck file to ensure the <code>ByteBuffer</code> is flushed to
	 * and closedq
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>BottleneckPatternEntry</code>
	 * @param bpe the <code>BottleneckPatternEntry</code> information to be written 
	 * to the trace analysis data file
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void addBtnkPatternEntry(int threadID, BottleneckPatternEntry bpe) throws InvalidModeAccessException, IOException;
	
	/**
	 * Call this method to signal the the analysis manager that you have finished
	 * writing the <code>BottleneckPatternEntries</code> for a specific thread. 
	 * This will cause the remaining <code>ByteBuffer</code> to be flushed out to 
	 * the corresponding bottleneck file. Once this method has been called on a 
	 * thread, it will be illegal to call addAnalysisEntry or addBtnkPatternEntry 
	 * on that thread unless the analysis mode is set to the associated modes for 
	 * those methods.
	 * 
	 * @param threadID the threadID that is to be declared as done 
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void doneWithBottleneckPatternEntries(int threadID) 
		throws InvalidModeAccessException, IOException;
	
	/**
	 * Gets the next <code>TraceAnalysisEntry</code> when getting all entries. 
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>
	 * @return the next <code>TraceAnalysisEntry</code> associated with the passed
	 * in thread id. null if there are no more entries causes each method
	 * getNextEntry starts from the beginning on the trace file.
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while reading from a file.
	 */
	public TraceAnalysisEntry getNextEntry(int threadID) throws InvalidModeAccessException, IOException;
	
	/**
	 * Sets the pointer of the <code>TraceAnalysisEntry</code>s back to first 
	 * entry of the trace file.
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 */
	public void rewindTraceAnalysisEntry(int threadID) throws InvalidModeAccessException;
	
	/**
	 * Sets the pointer of the <code>BottleneckPatternEntry</code> pointer back
	 * to the next available <code>BottleneckPatternEntry</code> for the 
	 * associated <code>TraceAnalysisEntry</code>
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 */
	public void rewindBottleneckPatternEntry(int threadID) throws InvalidModeAccessException;
	
	/**
	 * Replaces the data on disk for the passed in <code>TraceAnalysisEntry</code>.
	 * This allows easy updating of the contents of a <code>TraceAnalysisEntry</code>.
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @param tae the <code>TraceAnalysisEntry</code> that you wish to update on disk
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void rewriteLastTraceAnalysisEntry(int threadID, TraceAnalysisEntry tae) throws InvalidModeAccessException, IOException;
	
	/**
	 * Gets the next <code>BottleneckPatternEntry</code> for the 
	 * associated <code>TraceAnalysisEntry</code>. Call this method not more times
	 * than the number of <code>BottleneckPatternEntry</code>s that were associated 
	 * with this <code>TraceAnalysisEntry</code> or your could result in a null 
	 * <code>BottleneckPatternEntry</code>
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>
	 * @return the next <code>BottleneckPatternEntry</code> associated with the 
	 * passed in thread id.
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 * @throws IOException if an error occurs while reading from a file.
	 */
	public BottleneckPatternEntry readBtnkPatternEntry(int threadID) throws InvalidModeAccessException, IOException;
	
	
	/**
	 * Gets the proper data source type for the implementation type of the 
	 * manager
	 * @return the <code>TraceAnalysisDataSource</code> the contain all of the 
	 * data collected by application thread
	 */
	public TraceAnalysisDataSource getTraceAnalysisDataSource();
	
	/**
	 * Gets the path to the temporary file location.
	 * @return the path as a String
	 */
	public String getTmpFilePath();
	
	/**
	 * Sorts the <code>TraceAnalysisEntry</code>s on the temp file corresponding 
	 * to the passed in thread id
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @throws IOException if there is a problem reading or writing to the 
	 * underlying TAE files on the file system
	 */
	public void sortTraceAnalysisData(int threadID, ProgressInterface prog) throws IOException;
	
}
