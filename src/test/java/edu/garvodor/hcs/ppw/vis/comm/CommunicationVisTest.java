/*
 * Checks the communication panel and its CommunicationVis on the shared test data. The tests cover
 * the printed matrix of bytes between threads, the processed values for different arguments, and
 * the notice shown when the data was loaded without transfer stats. Each test builds its own panel
 * and reads its text through the text helper.
 */
package edu.garvodor.hcs.ppw.vis.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.vis.VisTestData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommunicationVisTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Prints the panel into a byte buffer and returns the output as one string, so that tests can
	 * search it with contains.
	 */
	static String text(CommunicationPanel p) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p.printResults(new PrintStream(bos), 0, true, false);
		return bos.toString();
	}

	@Test
	public void panelShowsBytesBetweenThreads() throws Exception {
		CommunicationPanel p = new CommunicationPanel();
		p.initPDM(VisTestData.load(tmp.getRoot(), true), null);
		String t = text(p);
		assertTrue(t, t.contains("Max value: 5.1000E3"));
		// Row 0 of the text holds 5.1E3 in the thread-1 column, which is the same cell that
		// vals[0][1] reads in the next test.
		assertTrue(t, t.contains(" 0          0.0000E0   5.1000E3"));
		assertTrue(t, t.contains(" 1          1.0000E1   0.0000E0"));
		assertEquals(2, p.commVis.getThreads());
		assertEquals(5100.0, p.commVis.getMaxValue(), 0);
	}

	@Test
	public void metricsOperationsAndBuckets() throws Exception {
		CommunicationPanel p = new CommunicationPanel();
		p.initPDM(VisTestData.load(tmp.getRoot(), true), null);
		CommunicationVis vis = p.commVis;
		// The 2550 under 3 is the 5100 bytes divided by the 2 that argument 2 gives for the same
		// cell.
		assertEquals(2.0, vis.getProcessedData(2, 2, -1).vals[0][1], 0);
		assertEquals(2550.0, vis.getProcessedData(3, 3, -1).vals[0][1], 0);
		// the file holds only gets
		assertEquals(0.0, vis.getProcessedData(1, 1, -1).max, 0);
		// of the 5100 bytes, 5000 fall in 1024..16384
		assertEquals(5000.0, vis.getProcessedData(1, 3, 2).vals[0][1], 0);
	}

	@Test
	public void fileWithoutCommStatsShowsNoData() throws Exception {
		CommunicationPanel p = new CommunicationPanel();
		// The false flag loads data without transfer stats. The panel then prints only its notice,
		// counts zero threads and points the user to the ppwrun option.
		p.initPDM(VisTestData.load(tmp.getRoot(), false), null);
		assertEquals("  (no data transfer stats available)\n", text(p));
		assertEquals(0, p.commVis.getThreads());
		assertEquals("No data; re-run with ppwrun --comm-stats", p.dataLabel.getText());
	}
}
