package edu.garvodor.hcs.ppw.analysis.process.misc;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
  This is the Frequency Analysis: how often each operation of the Profile Table is called, in
  calls and in calls per second of the run time (the root region's inclusive time), for all
  threads and for each thread, most calls first.
*/
public class FrequencyAnalysis implements MiscAnalysisInterface {
	static final String[] columns = { "Name", "Callsite", "Calls", "Calls/s" };

	/** The title of each table: all threads first, then each thread. */
	ArrayList titles = new ArrayList();
	/** The rows of each table, String arrays of the four columns. */
	ArrayList tables = new ArrayList();

	public String getAnalysisName() {
		return "Frequency Analysis";
	}

	public boolean isTextVersionAvailable() {
		return true;
	}

	public boolean isTraceAnalysis() {
		return false;
	}

	public void analyze(ProgressInterface prog, HighLevelPDM pdm) {
		titles.clear();
		tables.clear();
		prog.setMaximum(pdm.getThreads() + 1);
		CallTree flat = pdm.getGroupedFlatCalltree();
		long longest = 0;
		for (int t = 0; t < pdm.getThreads(); t++)
			longest = Math.max(longest, flat.getStatForThreadID(t).getInclusiveTime());
		addTable("All threads", flat, -1, longest, pdm);
		prog.setProgress(1);
		for (int t = 0; t < pdm.getThreads(); t++) {
			addTable("Thread " + pdm.getRankFromThreadID(t), flat, t, flat.getStatForThreadID(t).getInclusiveTime(), pdm);
			prog.setProgress(t + 2);
		}
		prog.done();
	}

	/** Adds the table of one thread, or of all threads for tid -1, run time in ns. */
	void addTable(String title, CallTree flat, int tid, long runTime, HighLevelPDM pdm) {
		ArrayList rows = new ArrayList();
		for (int i = 0; i < flat.getChildren(); i++) {
			CallTree node = flat.getChild(i);
			StatData sd = (tid < 0 ? node.getStat() : node.getStatForThreadID(tid));
			if (sd == null)
				continue;
			int src = sd.getSourceID();
			String callsite = (node.hasNoCallsite() ? "(" + node.getChildren() + " callsites)" : pdm.getSourceCallsiteString(src));
			double perSecond = (runTime > 0 ? sd.getCalls() * 1e9 / runTime : 0.0);
			rows.add(new String[] { pdm.getSourceOperationName(src), callsite, "" + sd.getCalls(), new DecimalFormat("0.00").format(perSecond) });
		}
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.compare(Long.parseLong(((String[]) b)[2]), Long.parseLong(((String[]) a)[2]));
			}
		});
		titles.add(title);
		tables.add(rows);
	}

	/** The all-threads table; the long form adds each thread's. */
	public void printResults(PrintStream out, int level, boolean wantSummary, boolean useTabs) {
		for (int t = 0; t < tables.size() && (t == 0 || !wantSummary); t++) {
			VisUtilities.indent(out, level, useTabs);
			out.println(titles.get(t));
			ArrayList rows = (ArrayList) tables.get(t);
			for (int r = -1; r < rows.size(); r++) {
				VisUtilities.indent(out, level + 1, useTabs);
				String[] row = (r < 0 ? columns : (String[]) rows.get(r));
				for (int c = 0; c < row.length; c++)
					out.print(VisUtilities.expandString(row[c], (c < 2 ? 24 : 12), useTabs));
				out.println();
			}
			out.println();
		}
	}
}
