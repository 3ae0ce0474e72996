package edu.garvodor.hcs.ppw.analysis.process.misc;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1C;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1S;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2A;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2S;
import edu.garvodor.hcs.ppw.pdm.TraceRecordMem;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
  This is the Miselleneous Analysis: for each thread, from its trace records, the number of
  records, the time from its first to its last record, the one-sided transfers with their bytes,
  the messages, the bytes allocated and the number of frees. The begin and end records of an
  operation carry the same body, so each operation is counted once, at its end.
*/
public class MisellaneousAnalysis implements MiscAnalysisInterface {
	static final String[] columns = { "Thread", "Records", "Time (s)", "Transfers", "Bytes", "Messages", "Allocated", "Frees" };

	/** One row per thread in rank order, String arrays of the columns. */
	ArrayList rows = new ArrayList();

	public String getAnalysisName() {
		return "Miscellaneous Analysis";
	}

	public boolean isTextVersionAvailable() {
		return true;
	}

	public boolean isTraceAnalysis() {
		return true;
	}

	public void analyze(ProgressInterface prog, HighLevelPDM pdm) {
		rows.clear();
		prog.setMaximum(pdm.getThreads());
		for (int t = 0; t < pdm.getThreads(); t++) {
			long records = 0, first = 0, last = 0, transfers = 0, bytes = 0, messages = 0, allocated = 0, frees = 0;
			try {
				pdm.rewindTrace(t);
				for (TraceRecord tr = pdm.getNextTraceRecord(t); tr != null; tr = pdm.getNextTraceRecord(t)) {
					if (records++ == 0)
						first = tr.getTimestamp();
					last = tr.getTimestamp();
					Object body = tr.getBody();
					if (tr.isBegin() || body == null)
						continue;
					if (body instanceof TraceRecord1S || body instanceof TraceRecord1C) {
						transfers++;
						bytes += (body instanceof TraceRecord1S ? ((TraceRecord1S) body).getBytes() : ((TraceRecord1C) body).getBytes());
					} else if (body instanceof TraceRecord2S || body instanceof TraceRecord2A) {
						messages++;
					} else if (body instanceof TraceRecordMem) {
						if (pdm.getSourceTypeConstant(tr.getSourceID()) == "Free")
							frees++;
						else
							allocated += ((TraceRecordMem) body).getSize();
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			rows.add(new String[] { "" + pdm.getRankFromThreadID(t), "" + records, new DecimalFormat("0.000000").format((last - first) / 1e9),
				"" + transfers, "" + bytes, "" + messages, "" + allocated, "" + frees });
			prog.setProgress(t + 1);
		}
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				return Integer.compare(Integer.parseInt(((String[]) a)[0]), Integer.parseInt(((String[]) b)[0]));
			}
		});
		prog.done();
	}

	public void printResults(PrintStream out, int level, boolean wantSummary, boolean useTabs) {
		for (int r = -1; r < rows.size(); r++) {
			VisUtilities.indent(out, level, useTabs);
			String[] row = (r < 0 ? columns : (String[]) rows.get(r));
			for (int c = 0; c < row.length; c++)
				out.print(VisUtilities.expandString(row[c], 10, useTabs));
			out.println();
		}
	}
}
