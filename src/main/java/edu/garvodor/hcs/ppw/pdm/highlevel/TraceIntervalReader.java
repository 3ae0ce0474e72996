package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/** Class for retrieving the trace records in a HighLevelPDM in interval form.
 *  All data must be read for a single thread at once, so they may come out of
 *  order with the original trace if more records are encountered before the 
 *  lookup is concluded.  i.e. Suppose the following happens:
 *
 *  1) Receive v1 beg
 *  2) Receive v2 beg
 *  3) Receive v2 end
 *  4) Receive v1 end
 *
 *  Then the order of the interval records will be "v2", "v1".
 */
public class TraceIntervalReader {
	/**
	 * pdm is shared with the caller; this reader only advances the trace of threadID.
	 */
	HighLevelPDM    pdm;
	HashMap         partialEvents;
	int             threadID;

	/**
	 * Rewinds this thread's trace so reading always starts at its first record. Pending begin
	 * records are then kept per source ID in partialEvents.
	 */
	public TraceIntervalReader(HighLevelPDM p, int threadID) throws IOException {
		pdm = p;
		this.threadID = threadID;
		partialEvents = new HashMap();
		pdm.rewindTrace(threadID);
	}

	/**
	 * Hash key that groups trace records by source ID alone, so a begin and the end of the same
	 * source land on the same stack.
	 */
	static class TraceLookupKeyElement {
		TraceRecord tr;

		public TraceLookupKeyElement(TraceRecord tr) {
			this.tr = tr;
		}

		public int hashCode() {
			return tr.getSourceID();
		}

		public boolean equals(Object o) {
			TraceLookupKeyElement other = (TraceLookupKeyElement)o;
			int srcID, o_srcID;
			srcID   = tr.getSourceID();
			o_srcID = other.tr.getSourceID();
			return (o_srcID == srcID);
		}
	}

	/**
	 * Reports each source whose stack still holds begin records that never met an end before
	 * reading stopped.
	 */
	private void checkLeftovers() {
		Iterator it = partialEvents.keySet().iterator();
		while (it.hasNext()) {
			TraceLookupKeyElement key = (TraceLookupKeyElement)it.next();
			Stack s = (Stack)partialEvents.get(key);
			if (s.size() > 0) {
				System.err.println("For key: " + key.tr.getSourceID() + ", stack is " + s.size());
			}
		}
	}

	/** Returns an IntervalRecord or null if no more exist. */
	public IntervalRecord getNextInterval() throws IOException {
		// Loops until an end finds its begin or the trace runs out. Begin records and unmatched
		// ends yield nothing by themselves.
		do {
			TraceRecord tr = pdm.getNextTraceRecord(threadID);
			// Begins still on the stacks here are never returned.
			if (tr == null) {
				return null;
			}
			TraceLookupKeyElement key = new TraceLookupKeyElement(tr);
			// One stack per source, so nested begins of the same source pair with their ends
			// innermost first.
			if (tr.isBegin()) {
				if (partialEvents.containsKey(key)) {
					Stack st = (Stack)partialEvents.get(key);
					st.push(tr);
				} else {
					Stack st = new Stack();
					st.push(tr);
					partialEvents.put(key, st);
				}
			} else {
				boolean ok = false;
				if (partialEvents.containsKey(key)) {
					Stack st = (Stack)partialEvents.get(key);
					if (st.size() > 0) {
						ok = true;
						TraceRecord begin = (TraceRecord)st.pop();
						return new IntervalRecord(begin,tr);
					}
				} 
				// An end with no pending begin for its source is reported and dropped, and reading
				// goes on.
				if (!ok) {
					System.err.println("Warning: couldn't match record " + tr);
				}
			}
		} while (true);
	}

	/**
	 * Self-check: counts intervals per thread and compares the records held in them with the PDM's
	 * own trace record count.
	 */
	public static void main(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			PARFile pf = new PARFile(null, args[i], DerivedStatData.AGGREGATE_SUM);
			HighLevelPDM pdm = pf.getHighLevelPDM();
			if (pdm.hasTraceRecords()) {
				int cnt = 0, cnttot = 0, thdcnt;
				for (int j = 0; j < pdm.getThreads(); j++) {
					thdcnt = 0;
					TraceIntervalReader reader = new TraceIntervalReader(pdm, j);
					IntervalRecord rec;
					for (rec = reader.getNextInterval(); rec != null; rec = reader.getNextInterval()) {
						thdcnt++;
						cnt++;
						if (rec.beg != null) {
							cnttot++;
						}
						if (rec.end != null) {
							cnttot++;
						}
					}
					System.out.println("Thread " + j + " read " + thdcnt);
					reader.checkLeftovers();
				}
				System.out.println("-> Read " + cnt + " interval records, " + cnttot + " total.");
				System.out.println("-> PDM says it has " + pdm.getTraceRecordCount());
				// Equal only when every record read ended up paired in an interval.
				boolean matched = (cnttot == pdm.getTraceRecordCount());
				System.out.println("-> Matched? " + matched);
			} else {
				System.out.println("No trace records for " + args[i]);
			}
		}
	}	
}
