package edu.garvodor.hcs.ppw.analysis.process.trace;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPattern;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntry;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntryImpl;
import edu.garvodor.hcs.ppw.analysis.adm.ParameterSet;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.analysis.management.TraceAnalysisManager;
import edu.garvodor.hcs.ppw.analysis.process.util.Utility;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1S;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2A;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2S;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.pdm.highlevel.IntervalRecord;
import edu.garvodor.hcs.ppw.pdm.highlevel.TraceIntervalReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The trace part of the application analysis, after the profile analysis. scanThread reads one
 * thread's trace: each call of a flagged profile entry that takes at least the trace threshold
 * times the entry's expected time (its average without a baseline) becomes a trace analysis
 * entry, and the thread's sends, receives, barriers and collectives are noted. When every thread
 * has been scanned, matchThread gives each entry of a thread its bottleneck pattern, found from
 * the other threads' notes: the n-th receive from a rank with a tag matches the n-th send of that
 * rank to this one with that tag, and the n-th global synchronization of each thread match each
 * other. A receive that began first waited for a late sender, a send for a late receiver, and a
 * global synchronization for the last thread to arrive.
 * <p>
 * Scans and matches of different threads may run at once, but an analysis thread must scan all
 * its application threads before it matches any, since the I/O buffers of the trace analysis
 * manager are those of the analysis thread.
 */
public class TraceAnalysis {
	AnalysisDataManagerImpl adm;
	HighLevelPDM pdm;
	ParameterSet ap;
	/** Per thread: "S:rank:tag" (sends), "R:rank:tag" (receives) or "G" to its calls in order. */
	HashMap[] lists;
	/** Per thread: "begin:callsite" to the noted call. */
	HashMap[] calls;

	/** A noted call: its kind ('S', 'R' or 'G'), its peer rank and tag, its index in its list. */
	static class Call {
		char kind;
		int peer, tag, callsite, index;
		long begin;
	}

	public TraceAnalysis(AnalysisDataManagerImpl adm, ParameterSet ap) {
		this.adm = adm;
		this.ap = ap;
		pdm = adm.getPDM();
		lists = new HashMap[pdm.getThreads()];
		calls = new HashMap[pdm.getThreads()];
	}

	public void scanThread(TraceAnalysisManager tam, int t) throws IOException {
		HashMap entries = new HashMap();
		for (int i = adm.getProfileAnalysisEntries(t) - 1; i >= 0; i--) {
			ProfileAnalysisEntryImpl e = (ProfileAnalysisEntryImpl) adm.getProfileAnalysisEntry(t, i);
			entries.put(e.getName() + ":" + e.getCallsiteID(), e);
		}
		HashMap myLists = new HashMap();
		HashMap myCalls = new HashMap();
		TraceIntervalReader reader = new TraceIntervalReader(pdm, t);
		for (IntervalRecord ir = reader.getNextInterval(); ir != null; ir = reader.getNextInterval()) {
			TraceRecord beg = ir.getBeginRecord();
			int src = beg.getSourceID();
			int callsite = pdm.getEffectiveSourceCallsiteID(src);
			long start = beg.getTimestamp();
			long end = ir.getEndRecord().getTimestamp();
			note(myLists, myCalls, pdm.getSourceTypeConstant(src), beg, callsite);
			ProfileAnalysisEntryImpl e = (ProfileAnalysisEntryImpl) entries.get(pdm.getSourceOperationName(src) + ":" + callsite);
			long expected = (e == null ? 0 : e.isBaselineComparison() ? e.getExpectedTime() : e.getAverageTime());
			if (e != null && end - start >= ap.getTraceThreashold() * expected) {
				tam.addEntry(t, new TraceAnalysisEntryImpl(e.getEntryID(), getTargetThread(beg, t), start, end));
				e.addTraceAnalysisEntry();
			}
		}
		tam.doneAddingEntries(t);
		for (Iterator it = myLists.values().iterator(); it.hasNext();) {
			ArrayList l = (ArrayList) it.next();
			Collections.sort(l, new Comparator() {
				public int compare(Object a, Object b) {
					return Long.compare(((Call) a).begin, ((Call) b).begin);
				}
			});
			for (int i = 0; i < l.size(); i++) {
				((Call) l.get(i)).index = i;
			}
		}
		lists[t] = myLists;
		calls[t] = myCalls;
	}

	/**
	 * Notes a blocking send or receive, or a barrier or collective.
	 */
	void note(HashMap myLists, HashMap myCalls, String type, TraceRecord beg, int callsite) {
		Call c = new Call();
		String key;
		if ((type == "Send" || type == "Receive") && beg.getBody() instanceof TraceRecord2S) {
			TraceRecord2S body = (TraceRecord2S) beg.getBody();
			c.kind = (type == "Send" ? 'S' : 'R');
			c.peer = body.getRemoteRank();
			c.tag = body.getTag();
			key = c.kind + ":" + c.peer + ":" + c.tag;
		} else if (type == "Barrier" || type == "Collective") {
			c.kind = 'G';
			key = "G";
		} else {
			return;
		}
		c.callsite = callsite;
		c.begin = beg.getTimestamp();
		ArrayList l = (ArrayList) myLists.get(key);
		if (l == null) {
			l = new ArrayList();
			myLists.put(key, l);
		}
		l.add(c);
		myCalls.put(c.begin + ":" + callsite, c);
	}

	/**
	 * The thread of the remote rank of a one-sided or point-to-point call, else the thread itself.
	 */
	int getTargetThread(TraceRecord beg, int t) {
		Object body = beg.getBody();
		int rank = -1;
		if (body instanceof TraceRecord1S) rank = ((TraceRecord1S) body).getRemoteRank();
		if (body instanceof TraceRecord2S) rank = ((TraceRecord2S) body).getRemoteRank();
		if (body instanceof TraceRecord2A) rank = ((TraceRecord2A) body).getRemoteRank();
		int target = Utility.getThreadFromRank(pdm, rank);
		return (target < 0 ? t : target);
	}

	public void matchThread(TraceAnalysisManager tam, int t) throws IOException {
		tam.rewind(t);
		for (TraceAnalysisEntry tae = tam.getNextEntry(t); tae != null; tae = tam.getNextEntry(t)) {
			int callsite = adm.getProfileAnalysisEntry(t, tae.getProfileEntryID()).getCallsiteID();
			BottleneckPatternEntry bpe = match(t, (Call) calls[t].get(tae.getTimeStart() + ":" + callsite));
			if (bpe != null) {
				tam.addBottleneckPatternEntry(t, bpe);
			}
			tam.doneWithBottleneckPatternEntries(t);
			tam.rewriteLastTraceAnalysisEntry(t, tae);
		}
	}

	/**
	 * The bottleneck pattern of a noted call of thread t, or null.
	 */
	BottleneckPatternEntry match(int t, Call c) {
		if (c == null) {
			return null;
		}
		if (c.kind == 'G') {
			Call last = null;
			int lastThread = -1;
			for (int q = 0; q < lists.length; q++) {
				ArrayList l = (ArrayList) lists[q].get("G");
				if (q == t || l == null || l.size() <= c.index) continue;
				Call o = (Call) l.get(c.index);
				if (o.begin > c.begin && (last == null || o.begin > last.begin)) {
					last = o;
					lastThread = q;
				}
			}
			return (last == null ? null : new BottleneckPatternEntryImpl(lastThread, last.callsite, last.begin,
					BottleneckPattern.WAIT_AT_GLOBAL_SYNC));
		}
		int p = Utility.getThreadFromRank(pdm, c.peer);
		if (p < 0) {
			return null;
		}
		ArrayList l = (ArrayList) lists[p].get((c.kind == 'S' ? "R:" : "S:") + pdm.getRankFromThreadID(t) + ":" + c.tag);
		if (l == null || l.size() <= c.index) {
			return null;
		}
		Call o = (Call) l.get(c.index);
		if (o.begin <= c.begin) {
			return null;
		}
		return new BottleneckPatternEntryImpl(p, o.callsite, o.begin,
				c.kind == 'S' ? BottleneckPattern.LATE_RECEIVER : BottleneckPattern.LATE_SENDER);
	}
}
