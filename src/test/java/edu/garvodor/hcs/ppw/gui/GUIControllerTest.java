/*
 * Tests drive the PPW GUI through the GUIController methods that its menu items call, on a real
 * display. Each action runs on the Swing event thread while the test thread answers the modal
 * dialogs. setUp gives each test a fresh user.home folder and a copy of camel.par with trace
 * records, writes the same camel data without trace as profile.par, and shows a new controller
 * window. An action that opens a modal dialog is started with invokeLater, so the test thread
 * stays free. dialog then polls for the window, answer or choose fills it in on the event thread,
 * and an empty invokeAndWait waits for the events that the click queued. tearDown disposes every
 * window.
 */
package edu.garvodor.hcs.ppw.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.garvodor.hcs.ppw.analysis.AnalysisController;
import edu.garvodor.hcs.ppw.analysis.AnalysisParameterSet;
import edu.garvodor.hcs.ppw.pdm.CamelData;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisTestData;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the GUI as a user does, through the controller methods that the menu items call, and
 * answers its dialogs. Needs a display (xvfb-run).
 */
public class GUIControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	GUIController c;
	String camel, noTrace;

	@Before
	public void setUp() throws Exception {
		// user.home points to a new folder for each test; the last test saves and loads options
		// through it.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		camel = new File(tmp.getRoot(), "camel.par").getPath();
		Files.copy(new File("testdata/camel.par").toPath(), new File(camel).toPath());
		noTrace = new File(tmp.getRoot(), "profile.par").getPath();
		CamelData.build().write(noTrace, false);
		// The controller is built and shown on the event thread, and the call waits until it is
		// visible.
		c = onEDT(new Callable<GUIController>() {
			public GUIController call() {
				GUIController g = new GUIController();
				g.window.setVisible(true);
				return g;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Disposing every window, including dialogs left open by a failed test, keeps dialog()
		// from finding stale windows in the next test.
		for (Window w : Window.getWindows()) w.dispose();
	}

	/**
	 * Runs the job on the event thread and waits for its result. A checked exception is wrapped in
	 * a RuntimeException, which invokeAndWait passes to the caller as an
	 * InvocationTargetException.
	 */
	static <T> T onEDT(final Callable<T> job) throws Exception {
		final AtomicReference<T> res = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					res.set(job.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return res.get();
	}

	static void edt(final Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits for the modal dialog with this title that an action started with invokeLater shows. */
	static JDialog dialog(String title) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 seconds in total, for a showing JDialog with
		// exactly this title.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
		return null;
	}

	static <T> T find(Container c, Class<T> cls, String text) {
		for (Component child : c.getComponents()) {
			// Depth-first search that returns the first component of the class. When text is
			// given, the child is cast to AbstractButton, so text matching only works for button
			// classes. The result is null when nothing matches.
			if (cls.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return cls.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, cls, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents()) {
			// Texts of text components and labels are joined in depth-first order with no
			// separator, so callers only check substrings.
			if (child instanceof JTextComponent) sb.append(((JTextComponent) child).getText());
			if (child instanceof javax.swing.JLabel) sb.append(((javax.swing.JLabel) child).getText());
			if (child instanceof Container) sb.append(text((Container) child));
		}
		return sb.toString();
	}

	/** Answers the dialog: types the text, if any, and presses the button. */
	static String answer(String title, final String typed, final String button) throws Exception {
		final JDialog d = dialog(title);
		// The dialog text is read before the click, while the dialog is still showing.
		String shown = text(d);
		edt(new Runnable() {
			public void run() {
				if (typed != null) find(d, JTextField.class, null).setText(typed);
				find(d, AbstractButton.class, button).doClick();
			}
		});
		// An empty invokeAndWait returns only after the events queued before it, including those
		// the click queued, have been handled.
		edt(new Runnable() { public void run() {} });
		return shown;
	}

	static void choose(String title, final File f) throws Exception {
		// Approving the selection acts as the chooser's OK button.
		final JFileChooser fc = find(dialog(title), JFileChooser.class, null);
		edt(new Runnable() {
			public void run() {
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
		edt(new Runnable() { public void run() {} });
	}

	void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	void load(final String file) throws Exception {
		// Loads directly, without the open dialog, and waits until loading on the event thread
		// returns.
		edt(new Runnable() { public void run() { c.doLoadDataFile(file); } });
	}

	void selectTab(final String tab) throws Exception {
		edt(new Runnable() {
			public void run() {
				JTabbedPane tabs = find(c.visman, JTabbedPane.class, null);
				tabs.setSelectedIndex(tabs.indexOfTab(tab));
			}
		});
	}

	/** Selects the tab and returns its text, as Edit > Copy data copies it. */
	String tabText(final String tab) throws Exception {
		selectTab(tab);
		return onEDT(new Callable<String>() {
			public String call() throws Exception {
				c.doCopyVisualizationData();
				return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			}
		});
	}

	@Test
	public void openRecentURLAndErrors() throws Exception {
		// Close stays disabled until a file is open.
		assertFalse(c.menus.menuItemClose.isEnabled());
		later(new Runnable() { public void run() { c.doFileOpenDialog(); } });
		choose("Open PAR file", new File(camel));
		assertEquals(1, c.eset.getDataSetSize());
		assertTrue(c.window.getTitle().endsWith(camel));
		// Opening puts the file first in the recent list and in the File menu's recent items.
		assertEquals(camel, c.opts.getMRUList().get(0));
		assertEquals(camel, c.menus.fileMRUList.getItem(0).getText());
		assertTrue(c.menus.menuItemClose.isEnabled());
		assertTrue(tabText("Tree Table").contains("compute_keys"));

		// Port 0 picks a free port. The handler serves the trace-less file's bytes at /p.par, and
		// the server is stopped as soon as the dialog is answered.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] bytes = Files.readAllBytes(new File(noTrace).toPath());
		server.createContext("/p.par", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.par";
		later(new Runnable() { public void run() { c.doURLOpenDialog(); } });
		answer("Open URL", url, "OK");
		server.stop(0);
		assertEquals(2, c.eset.getDataSetSize());
		// For a file loaded from a URL, the URL is kept as its filename.
		assertEquals(url, c.getCurrentPDM().getLoadedFilename());

		// An empty name and a URL on port 1 each end in an Error dialog and add no experiment, so
		// the count stays 2.
		later(new Runnable() { public void run() { c.doLoadDataFile(""); } });
		assertTrue(answer("Error", null, "OK").contains("Could not open"));
		later(new Runnable() { public void run() { c.doLoadDataFile("http://127.0.0.1:1/none.par"); } });
		answer("Error", null, "OK");
		assertEquals(2, c.eset.getDataSetSize());

		// The recent file is open already, so it is shown again and not loaded twice.
		load((String) c.opts.getMRUList().get(1));
		assertEquals(camel, c.getCurrentPDM().getLoadedFilename());
		assertEquals(2, c.eset.getDataSetSize());
	}

	@Test
	public void revisionsAndClosing() throws Exception {
		load(camel);
		later(new Runnable() { public void run() { c.doNewRevisionDialog(); } });
		// The new revision "second" receives the next loaded file.
		answer("New revision", "second", "OK");
		load(noTrace);
		assertEquals(1, c.eset.getDataSetSize("second"));
		later(new Runnable() { public void run() { c.doRenameRevisionDialog(); } });
		answer("Rename revision", "renamed", "OK");
		assertTrue(c.eset.hasRevision("renamed"));
		assertEquals(2, c.window.revisionTree.getRowCount() - 2);
		// Moving file 0 of the default revision leaves "renamed" holding both files.
		edt(new Runnable() { public void run() { c.moveFile("Default revision", 0, "renamed"); } });
		assertEquals(2, c.eset.getDataSetSize("renamed"));
		// Closing the current file makes the other one current. Closing the revision empties it,
		// clears the current experiment and disables Close.
		edt(new Runnable() { public void run() { c.doCloseCurrent(); } });
		assertEquals(1, c.eset.getDataSetSize());
		assertNotNull(c.getCurrentPDM());
		edt(new Runnable() { public void run() { c.doCloseRevision(); } });
		assertEquals(0, c.eset.getDataSetSize());
		assertNull(c.getCurrentPDM());
		assertFalse(c.menus.menuItemClose.isEnabled());
		load(camel);
		edt(new Runnable() { public void run() { c.doCloseAll(); } });
		assertEquals(0, c.eset.getDataSetSize());
		// With nothing open, the window title goes back to "PPW".
		assertEquals("PPW", c.window.getTitle());
	}

	@Test
	public void infoExportsReportAndWorkspace() throws Exception {
		load(camel);
		later(new Runnable() { public void run() { c.doInfoDialog(); } });
		String info = answer("Experiment info", null, "OK");
		// The info dialog shows the node count and the program path stored in camel.par.
		assertTrue(info.contains("Number of nodes: 4"));
		assertTrue(info.contains("/home/user/camel/camel"));
		later(new Runnable() { public void run() { c.doShowAboutDialog(); } });
		assertTrue(answer("About PPW", null, "OK").contains("version"));
		later(new Runnable() { public void run() { c.doShowHelp(); } });
		assertTrue(answer("Help contents", null, "OK").contains("Tree Table"));

		// Each conversion runs on a thread that startConversion returns, and the test joins it.
		// Directory outputs are created first and must end with exactly four files, while file
		// outputs must not be empty.
		for (int i = 0; i < c.menus.converters.length; i++) {
			File dest = new File(tmp.getRoot(), "export" + i + "." + c.menus.converters[i].getExtension());
			if (c.menus.converters[i].isOutputADirectory()) dest.mkdir();
			c.startConversion(c.menus.converters[i], dest).join();
			assertTrue(c.menus.converters[i].getDescription(), dest.isDirectory() ? dest.list().length == 4 : dest.length() > 0);
		}

		final File report = new File(tmp.getRoot(), "report.txt");
		later(new Runnable() { public void run() { c.doTextReport(); } });
		choose("Export text report", report);
		String text = new String(Files.readAllBytes(report.toPath()));
		assertTrue(text.contains("PPW report for " + camel));
		assertTrue(text.contains("Visualization: Array Distribution"));

		// The workspace holds both revisions. After Close all and reload, the default revision has
		// one file and r2 has the trace-less file as file 0.
		later(new Runnable() { public void run() { c.doNewRevisionDialog(); } });
		answer("New revision", "r2", "OK");
		load(noTrace);
		File ws = new File(tmp.getRoot(), "ws.txt");
		later(new Runnable() { public void run() { c.doShowSaveWorkspaceDialog(); } });
		choose("Save workspace", ws);
		edt(new Runnable() { public void run() { c.doCloseAll(); } });
		later(new Runnable() { public void run() { c.doShowLoadWorkspaceDialog(); } });
		choose("Load workspace", ws);
		assertEquals(1, c.eset.getDataSetSize("Default revision"));
		assertEquals(noTrace, c.eset.getExperiment("r2", 0).getHighLevelPDM().getLoadedFilename());
	}

	@Test
	public void optionsFindAndCopy() throws Exception {
		load(camel);
		assertTrue(tabText("Tree Table").contains("All threads (Sum)"));
		// Options are set by name and displayed value. The Tree Table header follows the new
		// aggregation, and its cells follow the new time unit.
		edt(new Runnable() { public void run() { c.doSetOption("aggregation_method", "Maximum"); } });
		assertEquals(DerivedStatData.AGGREGATE_MAX, c.eset.getAggregationMethod());
		assertTrue(tabText("Tree Table").contains("All threads (Maximum)"));
		edt(new Runnable() { public void run() { c.doSetOption("time_units", "Seconds"); } });
		// In seconds, each copied time cell ends in " s" followed by a tab.
		assertTrue(tabText("Tree Table").contains(" s\t"));
		assertTrue(c.menus.menuItemFind.isEnabled());
		later(new Runnable() { public void run() { c.doShowFindDialog(); } });
		answer("Find", "getmem", "OK");
		JTable table = find((Container) c.visman.getCurrentVisualization(), JTable.class, null);
		// Find selects the matching row, whose first column must end with shmem_getmem.
		assertTrue(table.getValueAt(table.getSelectedRow(), 0).toString().endsWith("shmem_getmem"));
		selectTab("Profile Charts");
		// Profile Charts disables Find, and Copy data there shows a message instead of copying.
		assertFalse(c.menus.menuItemFind.isEnabled());
		later(new Runnable() { public void run() { c.doCopyVisualizationData(); } });
		assertTrue(answer("Copy data", null, "OK").contains("no text version"));
	}

	@Test
	public void analysesAndSavingThem() throws Exception {
		load(camel);
		// Both analyses run on threads that are joined, then the empty event-thread call waits for
		// events queued in the meantime before the results are checked.
		c.runApplicationAnalysis(new AnalysisParameterSet()).join();
		c.runMemoryLeakAnalysis().join();
		edt(new Runnable() { public void run() {} });
		HighLevelPDM pdm = c.getCurrentPDM();
		assertTrue(AnalysisController.getAnalysisData(pdm).hasProfileAnalysisData());
		assertTrue(AnalysisController.getAnalysisData(pdm).hasMemLeakAnalysisData());
		assertTrue(tabText("Analysis").contains("shmem_getmem"));

		// Profile analysis results must survive saving a new PAR file and loading it again.
		final File saved = new File(tmp.getRoot(), "with-analysis.par");
		later(new Runnable() { public void run() { c.doShowSavePARWithAnalysisDataDialog(); } });
		choose("Save new PAR file with analysis data", saved);
		load(saved.getPath());
		assertTrue(AnalysisController.getAnalysisData(c.getCurrentPDM()).hasProfileAnalysisData());
		assertTrue(tabText("Analysis").contains("shmem_getmem"));
	}

	@Test
	public void scalabilityResultIsShown() throws Exception {
		// Two threads in 20000 ns against four threads in 760000 ns give 0.02632 / 2 = 0.0132,
		// shown as 0.013.
		load(VisTestData.write(tmp.getRoot(), false));
		load(noTrace);
		later(new Runnable() { public void run() { c.doScalabilityAnalysis(); } });
		// 2 threads in 20000 ns against 4 threads in 760000 ns: (20000 / 760000) / (4 / 2).
		assertTrue(answer("Scalability analysis", null, "OK").contains(
			"\nApplication(0)            2      4       20000      760000           0.013\n"));
		assertTrue(AnalysisController.getAnalysisData(c.getCurrentPDM()).hasExperimentSetData());
	}

	@Test
	public void menusFollowTheFileAndItsTrace() throws Exception {
		// Before any file is loaded, every converter menu and application analysis is disabled.
		for (int i = 0; i < c.menus.converterMenus.length; i++) assertFalse(c.menus.converterMenus[i].isEnabled());
		assertFalse(c.menus.menuItemApplicationAnalysis.isEnabled());
		load(noTrace);
		// With a file that has no trace, only converters that need a trace are disabled, and their
		// labels end in " - not available".
		for (int i = 0; i < c.menus.converters.length; i++) {
			boolean trace = c.menus.converters[i].requiresTrace();
			assertEquals(!trace, c.menus.converterMenus[i].isEnabled());
			assertEquals(trace, c.menus.converterMenus[i].getText().endsWith(" - not available"));
		}
		final AnalysisMenus other = c.menus.otherAnalysisMenus;
		// Frequency Analysis works from profile data, so it stays enabled, while the second item
		// is disabled without a trace.
		assertEquals("Frequency Analysis", other.items[0].getText());
		assertTrue(other.items[0].isEnabled());
		assertFalse(other.items[1].isEnabled());
		later(new Runnable() { public void run() { other.items[0].doClick(); } });
		assertTrue(answer("Frequency Analysis", null, "OK").contains("shmem_getmem"));
		later(new Runnable() { public void run() { c.doMemoryLeakAnalysis(); } });
		assertTrue(answer("Error", null, "OK").contains("needs trace records"));
		later(new Runnable() { public void run() { c.doScalabilityAnalysis(); } });
		// With a single file open, the scalability error has no "More information..." button.
		assertNull(find(dialog("Error"), AbstractButton.class, "More information..."));
		assertTrue(answer("Error", null, "OK").contains("at least two files"));
	}

	@Test
	public void optionsAndRecentFilesAreSavedForTheNextRun() throws Exception {
		PPWUserOptions o = new PPWUserOptions();
		o.setOption("time_units", "Milliseconds");
		// Twelve files are added, then /f5 is added again. The saved list keeps 10 entries, with
		// /f5 moved to the front and /f11, the latest before it, second.
		for (int i = 0; i < 12; i++) o.addRecentFile("/f" + i);
		o.addRecentFile("/f5");
		o.save();
		PPWUserOptions loaded = new PPWUserOptions();
		loaded.load();
		assertEquals("Milliseconds", loaded.getTimeUnits());
		assertEquals(10, loaded.getMRUList().size());
		assertEquals("/f5", loaded.getMRUList().get(0));
		assertEquals("/f11", loaded.getMRUList().get(1));
	}
}
