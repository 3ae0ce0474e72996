/*
 * Checks the tree table and the profile table through their printed text and their table model.
 * The summary form prints only the aggregate over all threads, and the long form adds a section
 * headed "Thread n" for each thread. Option tests change a PPWUserOptions object shared with the
 * view and then call the matching notify method. The last test drives expansion, thread choice and
 * highlighting through the model and a stub GUI.
 */
package edu.garvodor.hcs.ppw.vis.treetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisTestData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeTableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The 1 and the last true are held fixed, so only the summary flag varies between calls.
	 */
	static String text(TreeTablePanel p, boolean summary) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p.printResults(new PrintStream(bos), 1, summary, true);
		return bos.toString();
	}

	/** The tab-separated cells of the first line of text whose name is name, or null. */
	static String[] row(String text, String name) {
		// A line without tabs gives one cell, so headings are compared like any row. The indent
		// stays in cells[0], but trim lets callers pass the bare name.
		for (String line : text.split("\n")) {
			String[] cells = line.split("\t");
			if (cells[0].trim().equals(name)) return cells;
		}
		return null;
	}

	@Test
	public void treeTableSummaryAndLongText() throws Exception {
		TreeTableVisualization tt = new TreeTableVisualization();
		tt.initPDM(VisTestData.load(tmp.getRoot(), true), null);
		String summary = text(tt, true);
		// The heading names the aggregation method, Sum by default.
		assertTrue(summary.startsWith("All threads (Sum)\n"));
		String[] work = row(summary, "work");
		assertEquals("  work", work[0]);
		assertEquals("w.c:30", work[1]);
		assertEquals("22.00000 us", work[2]);
		assertEquals("18.50000 us", work[3]);
		// The count of 3 under Sum is thread 1's 1 plus 2 from thread 0, the value Maximum returns
		// below.
		assertEquals("3", work[4]);
		assertEquals("3", work[5]);
		assertEquals("15.00000 us", work[7]);
		// under 1% of the run, so only in the long form
		assertNull(row(summary, "tiny"));
		assertFalse(summary.contains("Thread 1"));

		String full = text(tt, false);
		assertEquals("0.05000 us", row(full, "tiny")[2]);
		// Searching from the thread's heading makes row find that thread's line rather than the
		// summary line.
		String thread1 = full.substring(full.indexOf("Thread 1\n"));
		assertEquals("15.00000 us", row(thread1, "work")[2]);
		assertEquals("1", row(thread1, "work")[4]);
		assertNull(row(thread1, "tiny"));
	}

	@Test
	public void profileTableGroupsTheCallsitesOfAnOperation() throws Exception {
		ProfileTableVisualization pt = new ProfileTableVisualization();
		pt.initPDM(VisTestData.load(tmp.getRoot(), true), null);
		String[] group = row(text(pt, true), "upc_memget");
		assertEquals("  upc_memget", group[0]);
		assertEquals("(2 callsites)", group[1]);
		assertEquals("3.50000 us", group[2]);
		assertEquals("3", group[4]);
		String full = text(pt, false);
		// Thread 0 alone accounts for 2 of the group's 3 calls.
		assertEquals("2", row(full.substring(full.indexOf("Thread 0\n")), "upc_memget")[4]);
	}

	@Test
	public void followsAggregationAndDisplayOptions() throws Exception {
		HighLevelPDM pdm = VisTestData.load(tmp.getRoot(), true);
		PPWUserOptions opts = new PPWUserOptions();
		TreeTableVisualization tt = new TreeTableVisualization();
		tt.initPDM(pdm, opts);

		opts.setOption("aggregation_method", "Maximum");
		// The PDM is told of the new method directly, and then the view is notified so that it
		// redraws from it.
		pdm.setAggregationMethod(opts.getAggregationMethod());
		tt.notifyNewAggregationMethod();
		String t = text(tt, true);
		assertTrue(t.startsWith("All threads (Maximum)\n"));
		assertEquals("15.00000 us", row(t, "work")[2]);
		// Maximum picks thread 1's 15 us and thread 0's count of 2, each taken on its own.
		assertEquals("2", row(t, "work")[4]);

		opts.setOption("time_units", "Milliseconds");
		opts.setOption("count_units", "Thousands");
		tt.notifyNewDisplayUnits();
		// 15 us is 0.015 ms, and a count of 2 is 0.002K, which rounds to 0.00K at two decimals.
		assertEquals("0.01500 ms", row(text(tt, true), "work")[2]);
		assertEquals("0.00K", row(text(tt, true), "work")[4]);
		opts.setOption("total_display_method", "Percentage of total");
		tt.notifyNewDisplayUnits();
		// of the largest thread's run, 20000 ns
		assertEquals("75.00%", row(text(tt, true), "work")[2]);
	}

	@Test
	public void expansionThreadSelectionAndHighlight() throws Exception {
		HighLevelPDM pdm = VisTestData.load(tmp.getRoot(), true);
		// A one-element array lets the anonymous GUI record the callsite, because a captured local
		// cannot be reassigned.
		final CallsiteData[] highlighted = new CallsiteData[1];
		TreeTableVisualization tt = new TreeTableVisualization();
		tt.setGUI(new PPWGUIInterface() {
			public void setSourceVisibility(boolean visible) { }
			public void highlight(CallsiteData cs) { highlighted[0] = cs; }
		});
		tt.initPDM(pdm, null);
		// the root starts expanded: Application, work, tiny
		assertEquals(3, tt.model.getRowCount());
		assertEquals("+ work", ((String) tt.model.getValueAt(1, 0)).trim());
		tt.toggle(1);
		assertEquals(5, tt.model.getRowCount());
		assertEquals(30, highlighted[0].getLine());

		// Index 2 shows thread 1, whose work time is 15 us. The rebuilt rows drop work's expansion
		// and return to 3.
		tt.threadList.setSelectedIndex(2);
		assertEquals(3, tt.model.getRowCount());
		assertEquals("15.00000 us", tt.model.getValueAt(1, 2));

		// Copying keeps the saved state apart from the panel's own map across the reload. After
		// the new initPDM there are 3 rows, and setExpandedMap followed by restoreGUIState brings
		// back work's expansion.
		HashMap saved = new HashMap(tt.getExpandedMap());
		tt.initPDM(VisTestData.load(tmp.newFolder(), true), null);
		assertEquals(3, tt.model.getRowCount());
		tt.setExpandedMap(saved);
		tt.restoreGUIState();
		assertEquals(5, tt.model.getRowCount());
	}
}
