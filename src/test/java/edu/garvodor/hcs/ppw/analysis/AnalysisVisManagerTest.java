/*
 * Drives AnalysisVisManager as the main window does. RecordingGUI captures source-panel visibility
 * and highlighted callsites, open attaches it and loads a PDM, and helpers find Swing components
 * in a sub-tab, click table headers and locate rows by name. A test runs AnalysisController on the
 * PDM and then calls initPDM again, as a reload would, before checking the printed summary, the
 * ppwprof output, sub-tab switching, table selection and sorting, the stacked chart, the
 * memory-leak table, column hiding and thread selection. Results are read from the live
 * components.
 */
package edu.garvodor.hcs.ppw.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.HighLevelAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.vis.HighLevelAppChartListener;
import edu.garvodor.hcs.ppw.analysis.vis.table.AnalysisTablePanel;
import edu.garvodor.hcs.ppw.cmdline.ppwprof;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.Visualizations;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisVisManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records what the views ask of the main window. */
	static class RecordingGUI implements PPWGUIInterface {
		/**
		 * Each call appends its flag, so a test can compare the whole sequence through toString.
		 */
		ArrayList visibility = new ArrayList();
		CallsiteData highlighted;

		public void setSourceVisibility(boolean visible) {
			visibility.add(visible);
		}

		public void highlight(CallsiteData callsite) {
			highlighted = callsite;
		}
	}

	RecordingGUI gui = new RecordingGUI();

	/** A tab on the file, with the GUI and options set as the main window sets them. */
	AnalysisVisManager open(HighLevelPDM pdm) {
		AnalysisVisManager m = new AnalysisVisManager();
		m.setGUI(gui);
		m.initPDM(pdm, new PPWUserOptions());
		return m;
	}

	static HighLevelPDM camel() throws IOException {
		// The camel test run, aggregated by sum.
		return new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}

	static String text(AnalysisVisManager m) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		m.printResults(new PrintStream(bos), 1, true, false);
		return bos.toString();
	}

	/** The components of the kind in the sub-tab, in the order they were added. */
	static ArrayList find(AnalysisVisManager m, int subTab, Class kind) {
		// Searches depth-first, so the index of a component in the result follows the order in
		// which panels were nested and added.
		return find(m.views[subTab].getVisPanel(), kind, new ArrayList());
	}

	static ArrayList find(Container c, Class kind, ArrayList found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (kind.isInstance(k)) found.add(k);
			if (k instanceof Container) find((Container) k, kind, found);
		}
		return found;
	}

	/** Clicks the header of the table's column, as the user sorts by it. */
	static void clickHeader(JTable table, int column) {
		JTableHeader h = table.getTableHeader();
		Rectangle r = h.getHeaderRect(column);
		// Clicks the horizontal middle of the column's header rectangle, 2 pixels below its top,
		// once with the left button. Dispatching the event directly handles it at once, with no
		// event queue.
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + r.width / 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	static int rowOf(JTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			// Column 0 holds the operation name; -1 means there is no such row.
			if (table.getValueAt(row, 0).equals(name)) return row;
		}
		return -1;
	}

	@Test
	public void summaryShowsTheAnalysisOnceItHasRun() throws IOException {
		HighLevelPDM pdm = camel();
		AnalysisVisManager m = open(pdm);
		assertEquals(" No analysis data.  Run analysis to generate data.\n", text(m));

		AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		// as VisualizationManager.reloadCurrentFile does after an analysis
		m.initPDM(pdm, null);
		String t = text(m);
		assertTrue(t, t.contains(" System size: 4\n"));
		assertTrue(t, t.contains(" Has trace analysis data for thread 3? true\n"));
		// Thread 1's operations in the order the summary prints them.
		assertTrue(t, t.contains(" === THREAD 1 ===\n upc_barrier\n upc_memcpy\n shmem_getmem\n upc_barrier\n MPI_Recv\n"));

		m.closePDM();
		// After closePDM nothing but whitespace is printed.
		assertEquals("", text(m).trim());
	}

	@Test
	public void ppwprofListsEveryTabWithTheAnalysisTabLast() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		// -a runs the analyses and -o writes the report to the file; an exit code of 0 means
		// success.
		assertEquals(0, new ppwprof().run(new String[] {"-a", "-o", out.getPath(), "testdata/camel.par"}));
		String r = new String(Files.readAllBytes(out.toPath()));
		Class[] tabs = Visualizations.getVisualizations();
		for (int i = 0; i < tabs.length; i++) {
			// Each visualization class is built with its no-argument constructor, only to ask for
			// its name.
			String name = ((VisInterface) tabs[i].getDeclaredConstructor().newInstance()).getVisName();
			assertTrue(name, r.contains("Visualization: " + name + "\n"));
		}
		// The Analysis tab's text is followed directly by the "Analysis: " section, which shows
		// that it is the last tab printed.
		assertTrue(r, r.contains("Visualization: Analysis\n\n No analysis data.  Run analysis to generate data.\n\nAnalysis: "));
	}

	@Test
	public void sourcePanelFollowsTheSelectedSubTab() throws IOException {
		AnalysisVisManager m = open(camel());
		assertFalse(m.isSourceVis());
		// Sub-tabs 1 to 3 are selected in turn; sub-tab 0 is selected at the start, with the
		// source hidden.
		for (int i = 1; i < m.views.length; i++) m.tabs.setSelectedIndex(i);
		// the table and the memory leaks show the source, the chart does not
		assertEquals("[true, false, true]", gui.visibility.toString());
		assertTrue(m.isSourceVis());
	}

	@Test
	public void tableShowsTheTraceEntriesOfTheSelectedProfileEntry() throws IOException {
		HighLevelPDM pdm = camel();
		AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		AnalysisVisManager m = open(pdm);
		ArrayList tables = find(m, 1, JTable.class);
		// The profile table was added before the trace table, so it comes first in the search.
		JTable profile = (JTable) tables.get(0);
		JTable trace = (JTable) tables.get(1);
		assertEquals(4, profile.getRowCount());
		assertEquals(0, trace.getRowCount());

		profile.changeSelection(rowOf(profile, "shmem_getmem"), 0, false, false);
		assertEquals(30, gui.highlighted.getLine());
		assertEquals(3, trace.getRowCount());
		assertEquals(2, trace.getValueAt(0, 3));
		assertEquals("exchange.c:30", trace.getValueAt(0, 4));
		assertEquals("No bottleneck pattern found", trace.getValueAt(0, 6));

		// every column sorts; a first click sorts descending
		for (int c = 0; c < profile.getColumnCount(); c++) clickHeader(profile, c);
		for (int c = 0; c < trace.getColumnCount(); c++) clickHeader(trace, c);
		clickHeader(profile, 5);
		assertEquals(146000L, profile.getValueAt(0, 5));
		clickHeader(trace, 0);
		// Two clicks on the same column give opposite orders: 464300 comes first after one click,
		// 132100 after the next.
		assertEquals(464300L, trace.getValueAt(0, 0));
		clickHeader(trace, 0);
		assertEquals(132100L, trace.getValueAt(0, 0));
	}

	@Test
	public void chartStacksTheBreakdownOfEachThread() throws IOException {
		HighLevelPDM pdm = camel();
		AnalysisVisManager m = open(pdm);
		ChartPanel chart = (ChartPanel) find(m, 2, ChartPanel.class).get(0);
		CategoryDataset data = chart.getChart().getCategoryPlot().getDataset();
		// Before any analysis the dataset has no thread columns.
		assertEquals(0, data.getColumnCount());
		assertTrue(chart.getListeners(ChartMouseListener.class)[0] instanceof HighLevelAppChartListener);

		AnalysisDataManager adm = AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		m.initPDM(pdm, null);
		assertEquals("[GLOBAL SYNC, P2P SYNC, COMP, SP DATA XFER, RG DATA XFER]", data.getRowKeys().toString());
		// The column keys are thread numbers counted from 1.
		assertEquals("[1, 2, 3, 4]", data.getColumnKeys().toString());
		assertEquals("Time (ms)", chart.getChart().getCategoryPlot().getRangeAxis().getLabel());
		for (int t = 0; t < 4; t++) {
			HighLevelAnalysisEntry e = adm.getHighLevelAnalysisEntry(t);
			double sum = 0;
			for (int s = 0; s < 5; s++) sum += data.getValue(s, t).doubleValue();
			// The five stacked series of a thread add up to its total time; dividing by 1e6
			// matches the millisecond axis.
			assertEquals(e.getTotalTime() / 1e6, sum, 1e-9);
			assertEquals(e.getGlobalSynchTime() / 1e6, data.getValue("GLOBAL SYNC", "" + (t + 1)).doubleValue(), 1e-9);
			assertEquals(e.getRecvOrGetDataTransferTime() / 1e6, data.getValue("RG DATA XFER", "" + (t + 1)).doubleValue(), 1e-9);
		}
	}

	@Test
	public void memoryLeakTableListsWhatIsNeverFreed() throws IOException {
		HighLevelPDM pdm = camel();
		AnalysisController.runMemoryLeakAnalysis(pdm, null);
		AnalysisVisManager m = open(pdm);
		JTable table = (JTable) find(m, 3, JTable.class).get(0);
		JComboBox threads = (JComboBox) find(m, 3, JComboBox.class).get(0);
		// The view starts on Thread 0, which leaks nothing, so the table is empty.
		assertEquals("Thread 0", threads.getSelectedItem());
		assertEquals(0, table.getRowCount());

		threads.setSelectedItem("All Threads");
		assertEquals(5, table.getRowCount());
		// The size column is sorted by its first click, which puts 4096 at the top and 2048 at the
		// bottom.
		clickHeader(table, 2);
		assertEquals("4096", table.getValueAt(0, 2));
		assertEquals("2048", table.getValueAt(4, 2));
		assertEquals("camel.c:46", table.getValueAt(4, 1));
		table.changeSelection(4, 0, false, false);
		assertEquals(46, gui.highlighted.getLine());

		threads.setSelectedItem("Thread 3");
		assertEquals(2, table.getRowCount());
	}

	@Test
	public void hiddenColumnsComeBackAfterTheLastOneWasHidden() throws Exception {
		AnalysisVisManager m = open(camel());
		ArrayList tables = find(m, 1, JTable.class);
		String[] menus = {"profilePopupItem", "tracePopupItem"};
		for (int t = 0; t < 2; t++) {
			// the items of the table's column menu, as the header's popup shows them
			Field f = AnalysisTablePanel.class.getDeclaredField(menus[t]);
			f.setAccessible(true);
			JCheckBoxMenuItem[] item = (JCheckBoxMenuItem[]) f.get(m.views[1]);
			JTable table = (JTable) tables.get(t);
			int last = item.length - 1;
			item[last].setSelected(false);
			item[1].setSelected(false);
			item[last].setSelected(true);
			// Hiding the last column and column 1, then showing the last column again, leaves one
			// column hidden, and the restored column goes back at the end.
			assertEquals(last, table.getColumnCount());
			assertEquals(item[last].getText(), table.getColumnName(last - 1));
		}
	}

	@Test
	public void analysisTableShowsOneThreadOrAll() throws IOException {
		HighLevelPDM pdm = camel();
		AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		AnalysisVisManager m = open(pdm);
		JTable profile = (JTable) find(m, 1, JTable.class).get(0);
		JComboBox threads = (JComboBox) find(m, 1, JComboBox.class).get(0);
		assertEquals("Thread 0", threads.getSelectedItem().toString());

		// Index 0 is "All Threads", so index 2 is Thread 1, which makes the MPI_Recv call.
		threads.setSelectedIndex(2);
		assertEquals(5, profile.getRowCount());
		assertTrue(rowOf(profile, "MPI_Recv") >= 0);
		threads.setSelectedIndex(0);
		assertEquals("All Threads", threads.getSelectedItem().toString());
		assertEquals(17, profile.getRowCount());
	}

	@Test
	public void matchingTimestampsSortWithRowsThatHaveNone() throws IOException {
		// Thread 0 waits at its first barrier for thread 1, and is the last at its second.
		PARFileWriter w = new PARFileWriter();
		// The second argument and the "h" string are passed as PARFileWriter takes them; only the
		// thread index is used to select threads in the calls below.
		w.thread(0, 10, "h");
		w.thread(1, 11, "h");
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		int barrier = w.source(w.operation("upc", "upc_barrier", "Barrier", -1), w.callsite("b.c", 5));
		w.call(0, app, 0, 12000);
		w.call(1, app, 0, 12000);
		w.call(0, barrier, 1000, 5000);
		// Thread 1 arrives at 4900, so thread 0, waiting since 1000, records 4900 as its matching
		// timestamp.
		w.call(1, barrier, 4900, 5000);
		w.call(0, barrier, 6000, 10000);
		// At the second barrier thread 1 arrives at 5500, before thread 0's 6000, so thread 0 is
		// the last to arrive and has no matching timestamp.
		w.call(1, barrier, 5500, 10000);
		String path = new File(tmp.getRoot(), "b.par").getPath();
		w.write(path, true);
		HighLevelPDM pdm = new PARFile(null, path, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
		AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);

		AnalysisVisManager m = open(pdm);
		ArrayList tables = find(m, 1, JTable.class);
		((JTable) tables.get(0)).changeSelection(0, 0, false, false);
		JTable trace = (JTable) tables.get(1);
		clickHeader(trace, 5);
		assertEquals(4900L, trace.getValueAt(0, 5));
		// The first click on the timestamp column puts the number above "N/A".
		assertEquals("N/A", trace.getValueAt(1, 5));
		clickHeader(trace, 5);
		// The second click reverses the order, so rows without a timestamp still sort instead of
		// failing.
		assertEquals("N/A", trace.getValueAt(0, 5));
	}
}
