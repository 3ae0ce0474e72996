package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.ApplicationAnalysisThreadMapper;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntry;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntryImpl;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * <p>The <code>AnalysisIOManager</code> provides the means to write out all
 * information needed fo analysis to the proper temporary files and do the 
 * proper reads and sort for analysis.</p>
 * 
 */
public class AnalysisIOManagerImpl implements AnalysisIOManager {
	
	/** The size (in bytes) of a buffer page that the ByteBuffers should utilize
	 * when being used to write to and from disk */
	public static final int PAGE_SIZE = 131072;  // 128K
	
	
	/** The size of a <code>TraceAnalysisEntry</code> in bytes when converted to 
	 * raw bytes */
	public static final int TAE_SIZE = 32;
	
	/** The size of a <code>BottleneckPatternEntry</code> in bytes when converted to 
	 * raw bytes */
	public static final int BPE_SIZE = 20;
	
    /** The base string that is prepended to all of the trace analysis data files. */
    public static final String TRACE = "adata.tae.";
	
    /** The base string that is prepended to all of the bottleck pattern data files. */
    public static final String BTNK = "adata.bpe.";
    
    /** The  base string that is prepended to all of the offset data files
     *  */
    public static final String OFFSET_FILE = "adata.off.";
    
    /** Flag that turns on debugging messages */
    public static final boolean DEBUG = false;
    
    /** Value of the mode when not currently set or it has been reset */
    public static final byte NO_MODE = 0;
    
    /** Value of the mode used for when grabbing all entries */
    public static final byte ALL_MODE = 1;
    
    /** Value of the mode used for when adding <code>TraceAnalysisEntry</code>s */
    public static final byte ADD_TAE_MODE = 2;
    
    /** Value of the mode used for when adding <code>BottleneckPatternEntry</code>s */
    public static final byte UPDT_TAE_ADD_BPE = 3;
    
    /** Value of the mode used for when reading entries using getNextEntry */
    public static final byte READ_TAE_AND_BPE_MODE = 4;
    
    /** Beginning of standardized error message for incorrect mode use */
    public static final String ERR_MSG = "Invalid mode used: ";
    
    /** The location where temporary files are stored for one execution of
     * the command line profiler */
	public final String TEMP_FILE_LOC;

    
    /** Array of  <code>RandomAccessFile</code>s that point to each of the
     * trace files for each application thread. */
	private RandomAccessFile[] raf; 
	
	/** Array of <code>ByteBuffer</code>s that will hold the trace analysis 
     * entry data prior to writing it out to disk */
    private ByteBuffer[] buf;
    
    /** Array holding the current offset within the TAE buffer for each of the analysis thread*/
    private int[] bufOffset;
    
    /** Array of <code>ByteBuffer</code>s that will hold the bottleneck pattern
     * entry data prior to writing it out to disk */
    private ByteBuffer[] btnkBuf;
    
    /** Array holding the current offset within the BTNK buffer for each of the analysis thread*/
    private int[] btnkOffset;
    
    
    /** Array that holds the number of bottleneck patterns left to process for 
     * the specified thread */
    private int[] numBtnks;
    
    /** The current mode of the manager */ 
    private byte mode;
    
    /** Holds the lengths of each of the Trace analysis files */
    private long[] fileLength;
    
    /** The instance of the analysis sort manager */
    AnalysisSortManager asm;
    
    /** The keeper of the thread mappings */
    ApplicationAnalysisThreadMapper aatm;
	
	public AnalysisIOManagerImpl(ApplicationAnalysisThreadMapper aatm){

		int numThreads = aatm.getNumAnalysisThreads();
		this.aatm = aatm;
		
        buf = new ByteBuffer[numThreads];
        btnkBuf = new ByteBuffer[numThreads];
        bufOffset = new int[numThreads];
        btnkOffset = new int[numThreads];
        numBtnks = new int[numThreads];
        raf = new RandomAccessFile[numThreads];
        fileLength = new long[numThreads];
        
        // 131072 holds exactly 4096 TAE records, and the bottleneck buffer is 131060 = 6553 * 20.
        // The writers test remaining() == 0 before each put. That test only works when the
        // capacity is a whole number of records; otherwise a put into a part-filled tail would
        // throw BufferOverflowException.
        for(int i=0; i < numThreads; i++){
        	buf[i] = ByteBuffer.allocateDirect(PAGE_SIZE);
        	// largest multiple of BPE_SIZE that fits in a page
        	btnkBuf[i] = ByteBuffer.allocateDirect((PAGE_SIZE/BPE_SIZE) * BPE_SIZE);
        	bufOffset[i] = btnkOffset[i] = numBtnks[i] = 0;
        }
        
        // The part of the runtime name before "@" names a per-process directory, and the current
        // milliseconds name a per-run subdirectory. For example, runtime name "4242@node1" and
        // tmpdir "/tmp" give "/tmp/ppw_4242/", then the milliseconds, then "/". A name without "@"
        // makes substring throw.
        String procHost = ManagementFactory.getRuntimeMXBean().getName();
        String PPW_TEMP_LOC = new StringBuffer().append(System.getProperty("java.io.tmpdir")).
        append("/ppw_").append(procHost.substring(0, procHost.indexOf("@"))).toString();
        
		// TEMP_FILE_LOC ends in "/", so the file name getters append a prefix and id directly, as
		// in ".../adata.tae.3".
		StringBuffer sb = new StringBuffer(PPW_TEMP_LOC).append("/").append(System.currentTimeMillis()).append("/");
		TEMP_FILE_LOC = sb.toString();
		
		
		// deleteOnExit removes paths in reverse order of registration. Registering the directories
		// before the files means the files go first and the directories are empty when their turn
		// comes.
		File ppwWrk = new File(PPW_TEMP_LOC);
		ppwWrk.deleteOnExit();
		
		File f = new File(TEMP_FILE_LOC);
		f.deleteOnExit();
		// Files are registered only when the run directory is newly made. The loop counts
		// application threads because file names use application thread ids, while the arrays
		// above are indexed by analysis thread.
		if(!f.exists()){
			f.mkdirs();
		
			File file;
			for(int i=0; i < aatm.getNumApplnThreads(); i++){
				file = new File(getTraceFilename(i));
				file.deleteOnExit();
				file = new File(getBottleneckFilename(i));
				file.deleteOnExit();
				file = new File(getOffsetFilename(i));
				file.deleteOnExit();
			}
		}
		
		
		// ALL_MODE is accepted by every mode check.
		mode = ALL_MODE;
	}
	
	/**
	 * Gets the path to the temporary file location.
	 * @return the path as a String
	 */
	public String getTmpFilePath(){
		return TEMP_FILE_LOC;
	}
	
	/**
	 * Sets the mode of the analysis manager
	 * 
	 * @param mode the mode to set the manager
	 */
	public void setMode(byte mode){
		// There is no range check. A value outside the mode constants fails every check except
		// those in rewindTraceAnalysisEntry and getNextEntry, which reject only ADD_TAE_MODE and
		// NO_MODE.
		this.mode = mode;
	}
	
	
	/**
	 * Gets the current mode that the manager is in and can only be 
	 * NO_MODE, ALL_MODE, ADD_TAE_MODE, UPDT_TAE_ADD_BPE, READ_TAE_AND_BPE_MODE
	 * or ALL_MODE
	 * 
	 * @return the mode as a byte
	 */ 
	public byte getMode(){
		return mode;
	}
	
    /**
     * Resets the <code>ByteBuffer</code> associated with the passed in threadID.
     * For example, this method can be used to remove any data in the 
     * <code>ByteBuffer</code> if the disk is ever going to be rewritten, thus 
     * reducing the chance there is partially written data to the file.
     * 
     * @param threadId the id of the application thread whose <code>ByteBuffer</code>
     * is to be reset
     */
	public void resetBuffer(int threadId){
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadId);
		// Drops the unwritten TAE bytes in this thread's buffer without writing them.
		buf[procThreadId].clear();
        buf[procThreadId].rewind();
	}
    
	/**
	 * Writes the contents of an <code>TraceAnalysisEntry</code> stored in a byte
	 * array to disk. If the <code>ByteBuffer</code> corresponding to the passed in 
	 * threadID is full then it will be written to the associated 
	 * <code>RandomAccessFile</code>. If there are bytes to be added to the 
	 * <code>ByteBuffer</code>, they will be added if there was space remaining in 
	 * the buffer or not.
	 * 
	 * If the taeBytes array is null values in the ByteBuffer will be written to disk
	 * 
	 *@param threadID the id of the application thread whose <code>ByteBuffer</code>
     * will have the passed in raw bytes added into the buffer
	 * @param taeBytes The raw byte data to add to the <code>ByteBuffer</code>.
	 * If the argument is null then it will not be added to the data in the buffer
	 * @throws IOException if an error occurs while writing to a file.
	 */
	public void writeTAEPagesToFile(int threadID, byte[] taeBytes) throws IOException{
		// Buffers are indexed by the analysis thread assigned to the application thread, while the
		// file is named by the application thread id.
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadID);
		// Flushes in two cases. A full buffer has its position at capacity, so rewind writes the
		// whole page. A null comes from doneWithTraceAnalysisEntries, which has flipped the buffer
		// so the limit stops at the last byte put. Every flush appends to the trace file.
		if(buf[procThreadID].remaining() == 0 || taeBytes == null){
			WritableByteChannel channel;
			channel = new FileOutputStream(getTraceFilename(threadID), true).getChannel();
			buf[procThreadID].rewind();
			channel.write(buf[procThreadID]);
			buf[procThreadID].clear();
			channel.close();
		}
		
		if(taeBytes != null){
			// This put cannot overflow: the capacity is exactly 4096 records of 32 bytes, and a
			// full buffer is flushed first.
			buf[procThreadID].put(taeBytes);
		}
	}
	
	/**
	 * Writes the contents of the <code>BottleneckPatternEntry</code> buffer for 
	 * the passed in thread to disk.
	 * 
	 * @param threadID the id of the application thread whose <code>ByteBuffer</code>
     * will be written out
	 * @throws IOException if an error occurs while writing to a file.  
	 */
	private void writeBPEPagesToFile(int threadID) throws IOException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		WritableByteChannel channel;
		channel = new FileOutputStream(getBottleneckFilename(threadID), true).getChannel();
		btnkBuf[procThreadId].rewind();
		channel.write(btnkBuf[procThreadId]);
		btnkBuf[procThreadId].clear();
		
		channel.close();
	}
	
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
	public void addAnalysisEntry(int threadId, TraceAnalysisEntry tae) throws InvalidModeAccessException, IOException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadId);
		if(mode != ADD_TAE_MODE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(TAE_SIZE);
		DataOutputStream dos = new DataOutputStream(bos);
		// Record layout, 32 bytes = TAE_SIZE: int id, int target thread, long start, long end, int
		// bottleneck offset, int pattern count (4+4+8+8+4+4). getNextEntry and
		// rewriteLastTraceAnalysisEntry use the same order.
		dos.writeInt(tae.getProfileEntryID());
		dos.writeInt(tae.getTargetThreadID());
		dos.writeLong(tae.getTimeStart());
		dos.writeLong(tae.getTimeEnd());
		// Stores the thread's current offset and count. rewriteLastTraceAnalysisEntry can
		// overwrite both fields later.
		dos.writeInt(btnkOffset[procThreadId]);
		dos.writeInt(numBtnks[procThreadId]);
		
		writeTAEPagesToFile(threadId, bos.toByteArray());
		
	}
	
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
	public void doneWithTraceAnalysisEntries(int threadID) throws InvalidModeAccessException, IOException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode != ADD_TAE_MODE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}else if(buf[procThreadId].position() != 0){ // prevent unneeded IO
			// Makes the limit equal to the filled size before writeTAEPagesToFile rewinds and
			// writes.
			buf[procThreadId].flip();
			writeTAEPagesToFile(threadID, null);
		}
	}
	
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
	public void addBtnkPatternEntry(int threadID, BottleneckPatternEntry bpe) 
		throws InvalidModeAccessException, IOException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode != UPDT_TAE_ADD_BPE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// Record layout, 20 bytes = BPE_SIZE: int thread, int callsite, long timestamp, int
		// pattern id (4+4+8+4). readBtnkPatternEntry decodes the same order.
		dos.writeInt(bpe.getMatchingThreadID());
		dos.writeInt(bpe.getMatchingCallsiteID());
		dos.writeLong(bpe.getMatchingTimestamp());
		dos.writeInt(bpe.getBottleckPatternID());
		
		// The flush comes before the put, so a buffer left full by the previous call is written
		// out here. This works because the buffer is sized to whole 20-byte records.
		if(btnkBuf[procThreadId].remaining() == 0){
			writeBPEPagesToFile(threadID);			
		}
		
		btnkBuf[procThreadId].put(bos.toByteArray());
		
		// Counts the patterns added since the last rewriteLastTraceAnalysisEntry, which uses this
		// count and then zeroes it.
		numBtnks[procThreadId]++;
	}
	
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
		throws InvalidModeAccessException, IOException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode != UPDT_TAE_ADD_BPE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		// flip sets the limit to the bytes filled, so only those are written. This runs even with
		// nothing buffered, which still opens the bottleneck file in append mode and creates it if
		// it is absent.
		btnkBuf[procThreadId].flip();
		writeBPEPagesToFile(threadID);
		
		
		
		// After the flush, the file length is the end offset of every pattern written so far.
		// rewriteLastTraceAnalysisEntry works out the entry's start from it. The offset is held as
		// an int.
		btnkOffset[procThreadId]= (int)new File(getBottleneckFilename(threadID)).length();
		
	}
	
	/**
	 * Sets the pointer of the <code>TraceAnalysisEntry</code>s back to first 
	 * entry of the trace file.
	 * 
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @throws InvalidModeAccessException if a call is made to this function while 
	 * in the wrong mode for the class
	 */
	public void rewindTraceAnalysisEntry(int threadID) throws InvalidModeAccessException{
		
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode == ADD_TAE_MODE || mode == NO_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		// Zero makes the next getNextEntry load a fresh page from the first byte, whether the
		// handle is still open or has been closed at the end of the file.
		bufOffset[procThreadId] = 0;
		
	}
	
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
	public void rewindBottleneckPatternEntry(int threadID) throws InvalidModeAccessException{
		int procThreadId = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode != READ_TAE_AND_BPE_MODE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		
		// Zero makes the next readBtnkPatternEntry reload from the start of the bottleneck file.
		btnkOffset[procThreadId] = 0;
	}
	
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
	public void rewriteLastTraceAnalysisEntry(int threadID, TraceAnalysisEntry tae) throws InvalidModeAccessException, IOException{
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadID);
		if(mode != UPDT_TAE_ADD_BPE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		if(this.btnkOffset[procThreadID] == -1){
			btnkOffset[procThreadID] = 0;
		}
		// Points the file at the start of the entry getNextEntry returned last. bufOffset counts
		// the file bytes loaded so far, remaining() counts the unread bytes of the loaded page,
		// and one record back is TAE_SIZE. For example, 131072 loaded and 64 unread gives 131072 -
		// 64 - 32 = 130976. raf must already be open, so a getNextEntry call on this thread that
		// has not reached the end must come first.
		raf[procThreadID].seek(bufOffset[procThreadID] - buf[procThreadID].remaining() - TAE_SIZE);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(AnalysisIOManagerImpl.TAE_SIZE);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(tae.getProfileEntryID());
		dos.writeInt(tae.getTargetThreadID());
		dos.writeLong(tae.getTimeStart());
		dos.writeLong(tae.getTimeEnd());
		// The start of this entry's patterns, found from the end of the bottleneck file and the
		// count. With btnkOffset 200 and 3 patterns, 200 - 3 * 20 = 140. This is right only while
		// btnkOffset holds the file length that doneWithBottleneckPatternEntries sets and numBtnks
		// holds this entry's count.
		dos.writeInt(btnkOffset[procThreadID] - numBtnks[procThreadID] * BPE_SIZE);
		dos.writeInt(numBtnks[procThreadID]);
		
		raf[procThreadID].write(bos.toByteArray());
		// Puts the file pointer back at the end of the loaded data, so the next page load in
		// getTraceAnalysisEntryBytes carries on from there.
		raf[procThreadID].seek(bufOffset[procThreadID]);
		
		// The next entry's pattern count starts again at zero.
		numBtnks[procThreadID] = 0;
		
	}
	
	/**
	 * Gets the raw byte data for the next <code>TraceAnalysisEntry</code> for the
	 * passed in threadID. When they reach the end of the file it will close the 
	 * associated <code>RandomAccessFile</code> and set it to null.
	 * 
	 * @param threadID the ID of the thread whose data will be returned.
	 * @return the raw bytes corresponding to the <code>TraceAnalysisEntry</code> for 
	 * the passed in threadID;
	 * @throws IOException if an error occurs while reading from a file.
	 */
	public byte[] getTraceAnalysisEntryBytes(int threadId) throws IOException{
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadId);
		byte[] taeBytes = new byte[TAE_SIZE];
		
		// The file is opened on the first read and kept open between calls. "rws" is used because
		// rewriteLastTraceAnalysisEntry writes through the same handle, and each write is stored
		// synchronously. A missing or empty file gives null without opening anything.
		if(raf[procThreadID] == null){
			File f  = new File(getTraceFilename(threadId));
			
			if(!f.exists() || f.length() == 0){
				return null;
			}
			raf[procThreadID] = new RandomAccessFile(f, "rws");
			fileLength[procThreadID] = f.length();
		}
				
		// The end is reached when every file byte has been loaded and the page is drained. The
		// handle is closed and set to null, but bufOffset stays as it is. Later calls therefore
		// reopen the file, meet this test again and return null until rewindTraceAnalysisEntry
		// sets bufOffset to 0.
		if(fileLength[procThreadID] <= bufOffset[procThreadID] && !buf[procThreadID].hasRemaining()){
			raf[procThreadID].close();
			raf[procThreadID] = null;
			return null;
		}
		
		// A zero bufOffset means nothing has been loaded yet. The buffer's contents, possibly left
		// over from writing, are then ignored even if they have bytes remaining.
		if(bufOffset[procThreadID] == 0 || !buf[procThreadID].hasRemaining()){
			// Loads at most one page. A 200000-byte file yields 131072 and then 68928 bytes (4096
			// and 2154 records).
			int len = ((int)fileLength[procThreadID]-bufOffset[procThreadID]) >= PAGE_SIZE ? PAGE_SIZE : ((int)fileLength[procThreadID]-bufOffset[procThreadID]);
			byte[] filedata = new byte[len];

			try{
				// bufOffset is where this page starts, also after a rewind with the file open.
				raf[procThreadID].seek(bufOffset[procThreadID]);
				raf[procThreadID].readFully(filedata);
			}catch(EOFException eof){
				System.err.println("tid:"+threadId+" File len:"+fileLength[procThreadID] 
				                                                               +" offset:"+bufOffset[procThreadID]);
				throw eof;
			}
			
			// Afterwards the position is 0 and the limit is len, so hasRemaining() is true exactly
			// while loaded records are still unread.
			buf[procThreadID].rewind();
			buf[procThreadID].limit(len);
			buf[procThreadID].put(filedata);
			buf[procThreadID].rewind();
			bufOffset[procThreadID] += len;
		}	
		
		
		buf[procThreadID].get(taeBytes);
		
		return taeBytes;
	}
	
	/**
	 * Gets the raw byte data for the next <code>BottleneckPatternEntry</code> for 
	 * the passed in threadID. 
	 * 
	 * @param threadID the ID of the thread whose data will be returned.
	 * @return the raw bytes corresponding to the <code>BottleneckPatternEntry</code> 
	 * for the passed in threadID;
	 * @throws IOException if an error occurs while reading from a file.
	 */
	private byte[] getBtnkPatternEntryBytes(int threadID) throws IOException{
		byte[] bpeBytes = new byte[BPE_SIZE];
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadID);
		// btnkOffset is the file position of the next page to load. Zero means the start of the
		// file, set either by rewindBottleneckPatternEntry or by a stored offset of 0.
		if(btnkOffset[procThreadID] == 0 || !btnkBuf[procThreadID].hasRemaining()){
			File f  = new File(getBottleneckFilename(threadID));
			if(!f.exists() || f.length() == btnkOffset[procThreadID]){
				return null;
			}
			
			// This file is opened and closed for each page load, unlike the trace file handle.
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			raf.seek(btnkOffset[procThreadID]);
			// A page holds whole records, as the write buffer does: 6553 records, 131060 bytes.
			int page = (PAGE_SIZE/BPE_SIZE) * BPE_SIZE;
			int len = (int)f.length()-btnkOffset[procThreadID] > page ? page : (int)f.length()-btnkOffset[procThreadID];
			
			byte[] filedata = new byte[len];
			raf.readFully(filedata);
			
			raf.close();
			
			// Replaces the direct write buffer with a heap buffer over the page just read. Later
			// addBtnkPatternEntry calls for this thread use this buffer, whose capacity is len.
			btnkBuf[procThreadID] = ByteBuffer.wrap(filedata);
			btnkBuf[procThreadID].limit(len);
			btnkOffset[procThreadID] += len;
		}
		
		btnkBuf[procThreadID].get(bpeBytes);
		return bpeBytes;
	}
	
	
	
	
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
	public TraceAnalysisEntry getNextEntry(int threadID) throws InvalidModeAccessException, IOException{
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadID);
		TraceAnalysisEntry tae = null;
		if(mode == ADD_TAE_MODE || mode == NO_MODE)
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		
		byte[] taeBytes = getTraceAnalysisEntryBytes(threadID);
		
		if(taeBytes == null){
			return tae;
		}else{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(taeBytes));
			tae = new TraceAnalysisEntryImpl(dis.readInt(), dis.readInt(), dis.readLong(), dis.readLong());
			// Loads the entry's pattern offset and count, so readBtnkPatternEntry reads this
			// entry's patterns. Ending the buffer at its position makes the next read load a
			// page from that offset, while a write buffer still flushes what it holds.
			btnkOffset[procThreadID] = dis.readInt();
			numBtnks[procThreadID] = dis.readInt();
			btnkBuf[procThreadID].limit(btnkBuf[procThreadID].position());
		}		
		
		return tae;
	}
	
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
	public BottleneckPatternEntry readBtnkPatternEntry(int threadID) throws InvalidModeAccessException, IOException{
		int procThreadID = aatm.getAppThreadProcThreadAssignment(threadID);
		BottleneckPatternEntry bpe = null;
		if(mode != READ_TAE_AND_BPE_MODE && mode != ALL_MODE){
			throw new InvalidModeAccessException(new StringBuffer(ERR_MSG).append(mode).toString());
		}
		// numBtnks counts down from the value getNextEntry loaded, so reaching zero ends this
		// entry's patterns.
		if(numBtnks[procThreadID] == 0){
			return null;
		}
		
		byte[] bpeBytes = getBtnkPatternEntryBytes(threadID);
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bpeBytes));
		bpe = new BottleneckPatternEntryImpl(dis.readInt(), dis.readInt(), dis.readLong(), dis.readInt());
		
		numBtnks[procThreadID]--;
				
		return bpe;
	}
	
	/**
	 * Gets the proper <code>TraceAnalysisDataSource</code> implementation for this
	 * type of manager. In this case a new <code>TempFileTraceAnalysisDataSource</code> 
	 * is made and returned.
	 * 
	 * @return the <code>TempFileTraceAnalysisDataSource</code>
	 * 
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource
	 * @see edu.garvodor.hcs.ppw.analysis.management.TempFileTraceAnalysisDataSource
	 *  
	 */
	public TraceAnalysisDataSource getTraceAnalysisDataSource(){
		// Each call builds a new instance over the same directory and prefixes, so it reads the
		// files written here.
		return new TempFileTraceAnalysisDataSource(TEMP_FILE_LOC, TRACE, BTNK, OFFSET_FILE);
	}
	
	/**
	 * Gets the absolute path to the trace data file for the passed in application
	 * thread ID
	 * 
	 * @param threadID the ID of the application thread
	 * @return a trace data file's absolute path 
	 */
	public String getTraceFilename(int threadID){
		StringBuffer sb = new StringBuffer(TEMP_FILE_LOC);
		sb.append(TRACE).append(threadID);
		return sb.toString();
	}
	
	/**
	 * Gets the absolute path to the bottleneck data file for the passed in 
	 * application thread ID
	 * 
	 * @param threadID the ID of the application thread
	 * @return a bottleneck data file's absolute path 
	 */
	public String getBottleneckFilename(int threadID){
		StringBuffer sb = new StringBuffer(TEMP_FILE_LOC);
		sb.append(BTNK).append(threadID);
		return sb.toString();
	}
	
	
	/**
	 * Gets the absolute path to the offset file for the passed in application
	 * thread ID
	 * 
	 * @param threadID the ID of the application thread
	 * @return an offset file absolute path */
	public String getOffsetFilename(int threadID){
		StringBuffer sb = new StringBuffer(TEMP_FILE_LOC);
		sb.append(OFFSET_FILE).append(threadID);
		return sb.toString();
	}
	
	/**
	 * Sorts the <code>TraceAnalysisEntry</code>s on the temp file corresponding 
	 * to the passed in thread id
	 * @param threadID the id of the thread that corresponds to this 
	 * <code>TraceAnalysisEntry</code>s
	 * @throws IOException if there is a problem reading or writing to the 
	 * underlying TAE files on the file system
	 */
	public void sortTraceAnalysisData(int threadID, ProgressInterface prog) throws IOException{
		// Each call makes a new sort manager, keeps it in asm and passes it this manager.
		asm = new AnalysisSortManager(this);
		
		asm.sortTAE(threadID, prog);
	}
	
	
}
