/*
 * Merges the interval streams of every thread of one HighLevelPDM into one stream: each call to
 * getNextInterval returns whichever thread's next interval has the earliest end-record timestamp.
 * Each thread gets a ThreadRecords buffer around its own TraceIntervalReader, refilled in batches
 * of up to CHUNKS intervals. getNextInterval peeks the head of every buffer and pops only the
 * winner. Building the merger creates one reader per thread, and each reader rewinds that thread's
 * trace, so build it first and then call getNextInterval until it returns null.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;

import java.io.IOException;

/** Take several TraceIntervalReaders and merge them.
 */
public class TraceMerger {
	int threads;
	HighLevelPDM pdm;
	ThreadRecords threadRecs[];

	/**
	 * Largest number of intervals read per refill; the records array has exactly this length.
	 */
	static final int CHUNKS = 64;

	class ThreadRecords {
		TraceIntervalReader reader;
		/**
		 * Pending intervals are records[numUsed] up to records[numRead - 1]; totRead and totUsed
		 * count across all batches and are printed only for debugging.
		 */
		int numUsed;
		int numRead;
		boolean eof;
		IntervalRecord[] records;
		int totRead, totUsed;

		public ThreadRecords(HighLevelPDM p, int threadID) throws IOException {
			reader = new TraceIntervalReader(p, threadID);
			numUsed = 0;
			numRead = 0;
			totRead = 0;
			eof = false;
			records = new IntervalRecord[CHUNKS];
		}

		/** Populate the records array if it is empty */
		public void fillIfNecessary() throws IOException {
			// Refills only once the current batch is used up and the reader has not yet returned
			// null; after eof is set nothing more is read, so peeking keeps returning null.
			if (numUsed == numRead && !eof) {
				numUsed = 0;
				numRead = 0;
				boolean working = true;
				while (working) {
					IntervalRecord irec;
					irec = reader.getNextInterval();
					if (irec == null) {
						eof = true;
						working = false;
						continue;
					}
					records[numRead] = irec;
					numRead++;
					totRead++;
					// Stopping at CHUNKS keeps the write index inside the array; the 65th interval
					// waits for the next refill.
					if (numRead >= CHUNKS) {
						working = false;
					}
				}
			}
		}

		/** Without removing the next element of the records array,
		 * look up what the next interval to be returned is.
		 */
		public IntervalRecord peekNextInterval() throws IOException {
			fillIfNecessary();
			// Equal counts right after a refill mean the reader ran dry and added nothing.
			if (numUsed == numRead) {
				return null;
			} else {
				return records[numUsed];
			}
		}

		/** Update the numUsed variable.  Do not call this unless
		 * peekNextInterval has been called at some point in the
		 * interim.
		 */
		public void popNextInterval() {
			// Consumes the interval that the last peek returned, so the next peek sees the
			// following slot or starts a refill.
			numUsed++;
			totUsed++;
		}
	}

	public TraceMerger(HighLevelPDM pdm) throws IOException {
		this.pdm = pdm;
		// Fails before any reader is created or any thread is rewound.
		if (!pdm.hasTraceRecords()) {
			throw new IllegalArgumentException("No trace records available!");
		}
		threads = pdm.getThreads();
		threadRecs = new ThreadRecords[threads];
		for (int i = 0; i < threads; i++) {
			threadRecs[i] = new ThreadRecords(pdm, i);
		}
	}

	private void printDebugInfo() {
		for (int i = 0; i < threads; i++) {
			System.out.println("-> " + i + " read: " + threadRecs[i].totRead + ", used " + threadRecs[i].totUsed);
		}
	}

	/** Returns an IntervalRecord or null if no more exist. */
	public IntervalRecord getNextInterval() throws IOException {
		IntervalRecord min = null;
		int minThread = -1;
		for (int i = 0; i < threads; i++) {
			IntervalRecord maybeMin = threadRecs[i].peekNextInterval();
			if (maybeMin != null) {
				if (min == null) {
					min = maybeMin;
					minThread = i;
				} else {
					TraceRecord mme  = maybeMin.getEndRecord();
					TraceRecord mine = min.getEndRecord();
					// Strict less-than means a tie keeps the lower-numbered thread: if threads 0
					// and 2 both end at 500, thread 0 wins.
					if (mme.getTimestamp() < mine.getTimestamp()) {
						min = maybeMin;
						minThread = i;
					}
				}
			}
		}
		// Only the winning thread advances; the other threads keep their peeked heads for the next
		// call.
		if (minThread >= 0) {
			threadRecs[minThread].popNextInterval();
		}
		return min;
	}

	public static void main(String args[]) throws IOException {
		for (int i = 0; i < args.length; i++) {
			PARFile pf  = new PARFile(null, args[i], DerivedStatData.AGGREGATE_SUM);
			HighLevelPDM pdm = pf.getHighLevelPDM();
			if (pdm.hasTraceRecords()) {
				TraceMerger merger = new TraceMerger(pdm);
				IntervalRecord rec = merger.getNextInterval();
				int cnt = 0;
				int cnttot = 0;
				while (rec != null) {
					cnt++;
					// Begin and end are counted as separate trace records, so cnttot can be
					// compared with the PDM's own record count.
					if (rec.beg != null) {
						cnttot++;
					}
					if (rec.end != null) {
						cnttot++;
					}
					rec = merger.getNextInterval();
				}
				System.out.println("-> Read " + cnt + " interval records, " + cnttot + " total.");
				System.out.println("-> PDM says it has " + pdm.getTraceRecordCount());
				boolean matched = (cnttot == pdm.getTraceRecordCount());
				System.out.println("-> Matched? " + matched);
				if (!matched) {
					merger.printDebugInfo();
				}
			} else {
				System.out.println("No trace records for " + args[i]);
			}
		}
	}
}
