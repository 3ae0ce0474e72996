package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.ProgressInterface;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Vector;

/**
 * Class to sort and store trace analysis entries for each thread.
 * <p>
 * A two-pass sort technique called multiway-merge sort is being used to sort
 * the entries: runs of records are sorted and written to run files, which are
 * then merged into a single sorted file. This class doesn't know about the
 * application i.e. it simply uses the data provided to it to sort the entries.
 * Records are compared on the integer held in their first four bytes.
 */
class AnalysisSortManager {
	
	/**
	 * Unused in this file: run file names are built from "run", the thread id, "_" and the run
	 * number.
	 */
	public static final String SORT_RUN_FILE = "run_";
	//max number of records in a run
	public static final int RUN_SIZE = 10000;
	/**
	 * Most profile entry offsets held in hmap before the batch is written to the offset file.
	 */
	public static final int MAX_HASHMAP_SIZE = 2000;
	private DataOutputStream offsetFile;
	/**
	 * Byte offset in the merged output where the next record starts.
	 */
	private int peOffset;
	/**
	 * Last merged record. Its key is compared with the next record's key to find where a new key
	 * begins.
	 */
	private byte[] prevRec;
	private PriorityQueue pq;
	private ByteBuffer[] bb;
	/**
	 * Bytes of each run file loaded so far. 0 means nothing has been loaded yet.
	 */
	private int[] bbOffset;
	
	private AnalysisIOManagerImpl aio;
	private String runFilePrefix;
	private int numRuns;
	private HashMap hmap;
	/**
	 * Buffer bytes per run. Always a multiple of 32, so a buffer holds whole records.
	 */
	private int RUN_RECS_PAGE;
	private Vector runSizeRecords;
	private Comparator comp;
	
	/**
	 * Public constructor
	 * @param aio The analysis IO manager
	 */
	public AnalysisSortManager(AnalysisIOManagerImpl aio){
		this.aio = aio;
		// Starts at -1 because getRunLenRecords adds one on every call, including the last one
		// that reads nothing. After phase 1 it equals the number of run files, numbered 0 to
		// numRuns-1.
		numRuns = -1;
		runSizeRecords = new Vector<byte[]>();
		comp = new TraceAnalysisEntryComparator();
		RUN_RECS_PAGE = 0;
	}
	
	//Sort each "RUN_SIZE" set of records for a given thread
	private void phase1Sort(int threadId,
			ProgressInterface prog) throws IOException{
		// getSortedRunRecord and deleteRunFiles build the same name, so the three must stay in
		// step.
		StringBuffer sb = new StringBuffer(aio.TEMP_FILE_LOC);
		sb.append("run");
		sb.append(threadId);
		sb.append("_");
		runFilePrefix = sb.toString();
		
		try {
			// An invalid mode is only printed, and the sort then reads whatever
			// getTraceAnalysisEntryBytes returns.
			aio.rewindTraceAnalysisEntry(threadId);
		} catch (InvalidModeAccessException e) {
			e.printStackTrace();
		}
		getRunLenRecords(threadId);
		
		while (runSizeRecords.size()>0) {
			sortRunSizeRecords();
			writeSortedRunRecords();
			getRunLenRecords(threadId);
			// Cancel is checked only after a whole run has been written.
			if(prog !=null && prog.isCanceled()){
				return;
			}
		}
	}

	//Merge each sorted run
	private void phase2Sort(int threadId, ProgressInterface prog) throws IOException{
		byte[] rec = null;
		RunRecord runRec = null;
		
		try {
			// No runs means there were no entries, so the entries file and the offset file are
			// left as they are.
			if(numRuns == 0){
				return;
			}
			pq = new PriorityQueue<RunRecord>(numRuns, new PriorityQueueRunRecComparator());
			bb = new ByteBuffer[numRuns];
			hmap = new HashMap<Integer, Integer>();
			bbOffset = new int[numRuns];
			// split 131072 bytes of buffer space between the runs, rounded up to whole records
			RUN_RECS_PAGE = AnalysisIOManagerImpl.PAGE_SIZE % numRuns == 0? AnalysisIOManagerImpl.PAGE_SIZE / numRuns :
				AnalysisIOManagerImpl.PAGE_SIZE / numRuns + 1;
			// Rounds up to the next multiple of 32. With 3 runs, 131072/3 gives 43691, and 43691 +
			// 21 = 43712. A value that is already a multiple still grows by 32: 131072 becomes
			// 131104.
			RUN_RECS_PAGE = RUN_RECS_PAGE + (AnalysisIOManagerImpl.TAE_SIZE - RUN_RECS_PAGE%AnalysisIOManagerImpl.TAE_SIZE);
			
			// allocate a ByteBuffer for each run
			for(int i = 0; i < numRuns; i++){
				bb[i] = ByteBuffer.allocateDirect(RUN_RECS_PAGE);
				bbOffset[i] = 0;
			}
			
			// For initial merge, read enough pages of a sort run into a direct
			// ByteBuffer to fill the run's assigned buffer space; place the
			// first record from each run in the priority queue
			for(int i = 0; i < numRuns; i++){
				// bbOffset is 0, so this first call loads the run's first page. Run files are
				// written only for non-empty runs, so rec is never null here.
				rec = getSortedRunRecord(threadId,i);
				pq.add(new RunRecord(i,rec));
			}
			
			// Delete the old entries file, reset the buffer and open the offset file
			StringBuffer sb1 = new StringBuffer(aio.TEMP_FILE_LOC);
			sb1.append("adata.tae.");
			sb1.append(threadId);
			File f = new File(sb1.toString());
			// Every unsorted entry now lives in a run file, so the old file is deleted. The merged
			// records are written back through aio.
			f.delete();
			aio.resetBuffer(threadId);
			offsetFile = new DataOutputStream (new BufferedOutputStream
					(new FileOutputStream(getOffsetFilename(threadId))));
		
			// Merge sort the sort runs down into a single, sorted file
			while(true) {
				// The queue holds at most one record per run, so poll returns the smallest head
				// among all runs.
				runRec = (RunRecord)pq.poll();
				// if priority queue is empty then no records for any of the runs are left
				if(runRec == null){
					//flush all the remaining HashMap entries to the file
					aio.doneWithTraceAnalysisEntries(threadId);
					// Cleared so the next thread's merge starts at offset 0 with no previous key.
					prevRec = null;
					peOffset = 0;
					
					Iterator it = hmap.keySet().iterator();
					while(it.hasNext()){
						Integer profileEntryID = (Integer)it.next();
						offsetFile.writeInt(profileEntryID.intValue());
						offsetFile.writeInt(((Integer)hmap.get(profileEntryID)).intValue());
					}
					offsetFile.close();
					hmap.clear();

					// Relies on numRuns still holding the run count. sortTAE resets it only
					// afterwards.
					deleteRunFiles(threadId);
					return;
				}

				// write record to file
				writeSortedMergedRecords(threadId, runRec.getRecord());

				// check if the run that has contributed the
				// earlier record has more records, if so then add one to pri q
				// from same run and remove record from bbuffer

				rec = getSortedRunRecord(threadId,runRec.getRunNum());
				// Null means this run is exhausted, and it drops out of the queue.
				if(rec != null){
					pq.add(new RunRecord(runRec.getRunNum(),rec));
				}
				
				// A cancel closes the offset file without writing the offsets still in hmap.
				if(prog != null && prog.isCanceled()) break;
			}
			
			offsetFile.close();
			
		} catch (InvalidModeAccessException e) {
			e.printStackTrace();
		} finally {
			// A failed write leaves the offset file open otherwise; a second close does nothing.
			if(offsetFile != null) offsetFile.close();
		}
	}

	/**
	 * Run files are numbered 0 to numRuns-1.
	 */
	void deleteRunFiles(int threadID){
		for(int i = 0; i < numRuns; i++){
			StringBuffer sb = new StringBuffer(aio.TEMP_FILE_LOC);
			sb.append("run");
			sb.append(threadID);
			sb.append("_");
			sb.append(i);
			File f = new File(sb.toString());
			f.delete();
		}
	}
	
	public String getOffsetFilename(int threadID){
		return aio.getOffsetFilename(threadID);
	}
	
	// Write a merged record and remember the offset of each new profile entry id,
	// flushing the remembered offsets to the offset file at the size threshold
	private void writeSortedMergedRecords(int threadId, byte[] sortedRec) throws IOException{
		// Key is the big-endian int in bytes 0-3. Byte 0 is unmasked, so its sign is kept. For
		// example, 00 00 01 02 gives 258.
		int peId1 = (sortedRec[0]<<24) + ((sortedRec[1] & 0xFF)<<16)
		+ ((sortedRec[2] & 0xFF)<<8) + (sortedRec[3] & 0xFF);
		int peId2 = -1;
		
		if(prevRec != null){
			peId2 = (prevRec[0]<<24) + ((prevRec[1] & 0xFF)<<16)
			+ ((prevRec[2] & 0xFF)<<8) + (prevRec[3] & 0xFF);
		}
		
		// Input is sorted, so each key forms one contiguous block. Only the offset of its first
		// record is kept.
		if(peId1 != peId2){
			// Writing and clearing hmap when it is full keeps at most 2000 offsets in memory.
			if(hmap.size() == MAX_HASHMAP_SIZE){
				Iterator it = hmap.keySet().iterator();
				while(it.hasNext()){
					Integer profileEntryID = (Integer)it.next();
					offsetFile.writeInt(profileEntryID.intValue());
					offsetFile.writeInt(((Integer)hmap.get(profileEntryID)).intValue());
				}
				hmap.clear();
			}
			hmap.put(new Integer(peId1), new Integer(peOffset));
		}
		
		// With 32-byte records, the third record starts at 64.
		peOffset += sortedRec.length;
		prevRec = sortedRec;
		
		aio.writeTAEPagesToFile(threadId, sortedRec);
	}
	
	/**
	 * Returns the run's next 32-byte record, refilling its buffer from the run file when empty.
	 * Returns null once the whole file has been consumed.
	 */
	private byte[] getSortedRunRecord(int threadId, int runNum) throws IOException{
		byte[] taeBytes = new byte[AnalysisIOManagerImpl.TAE_SIZE];
		
		if(bbOffset[runNum] == 0 || !bb[runNum].hasRemaining()){
			StringBuffer sb = new StringBuffer(aio.TEMP_FILE_LOC);
			sb.append("run");
			sb.append(threadId);
			sb.append("_");
			sb.append(runNum);
			File f = new File(sb.toString());
			// A length equal to the bytes already loaded means the run is exhausted.
			if(f.exists() && f.length() != bbOffset[runNum]){
				RandomAccessFile raf = new RandomAccessFile(f,"r");
				raf.seek(bbOffset[runNum]);
				// Reads a full page or the rest of the file. A 320000-byte run with 43712-byte
				// pages loads 7 full pages, then 14016 bytes.
				int len = (((int)f.length()-bbOffset[runNum])>=RUN_RECS_PAGE)?RUN_RECS_PAGE:
					((int)f.length()-bbOffset[runNum]);
				byte[] filedata = new byte[len];
				raf.readFully(filedata);
				raf.close();
				bb[runNum].clear();
				// The limit marks the end of the loaded data, so hasRemaining turns false when it
				// is consumed.
				bb[runNum].limit(len);
				bb[runNum].put(filedata);
				bbOffset[runNum] += len;
				// Rewinding moves the position back to 0 and keeps the limit, ready for get.
				bb[runNum].rewind();	
			}
			else{
				return null;
			}
		}
		
		// Copies exactly 32 bytes, so loads must end on record boundaries.
		bb[runNum].get(taeBytes);
		
		return taeBytes;
	}

	/**
	 * Method to sort the trace analysis entries for a given thread
	 * and finally create a sorted file.
	 * 
	 * @param threadId	The thread ID for which the entries must be sorted
	 * @param prog The ProgressInterface used to check whether the sort
	 * procedure was canceled. The input parameter could be null.
	 * @throws IOException throws IOException
	 */
	public void sortTAE(int threadId,
			ProgressInterface prog) throws IOException{
		
		// All run files must be written before the merge opens them. A cancel during the first
		// phase leaves the entries file as it was, since the runs do not hold all its entries.
		phase1Sort(threadId,prog);
		if(prog != null && prog.isCanceled()){
			deleteRunFiles(threadId);
		}else{
			phase2Sort(threadId,prog);
		}
		// Reset so the next call counts runs from -1 again.
		numRuns = -1;
		runSizeRecords.clear();
		
		aio.resetBuffer(threadId);
	}
	
	//Read up to RUN_SIZE records for the next run
	private void getRunLenRecords(int threadId) throws IOException{
		// Each call adds one to numRuns, even when it reads nothing.
		runSizeRecords.clear();
		
		while(runSizeRecords.size() < RUN_SIZE){
			byte[] taeBytes = aio.getTraceAnalysisEntryBytes(threadId);
			if(taeBytes == null){break;}
			runSizeRecords.add(taeBytes);
		}
		
		numRuns++;
	}
	
	// Sort the contents of runSizeRecords
	private void sortRunSizeRecords(){
		// Collections.sort is stable, so equal keys keep their read order within a run.
		Collections.sort(runSizeRecords,comp);
	}
	
	// Write sorted run to temp file
	private void writeSortedRunRecords() throws IOException{
		// numRuns was just incremented by getRunLenRecords, so the runs are named 0, 1, 2 and so
		// on.
		DataOutputStream dos = new DataOutputStream
		(new BufferedOutputStream
				(new FileOutputStream(new String
						(new StringBuffer().append(runFilePrefix).append(numRuns).toString()))));
		
		try{
			for(int i = 0; i < runSizeRecords.size(); i++){
				dos.write((byte[])runSizeRecords.get(i));
			}
		}finally{
			dos.close();
		}
	}
}
