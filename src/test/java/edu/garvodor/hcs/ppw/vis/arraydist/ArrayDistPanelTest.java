/*
 * Checks the tab-separated report of the array distribution panel. The shared test data is loaded
 * into a fresh panel, its results are printed into a byte buffer, and the header and each array
 * row are compared whole.
 */
package edu.garvodor.hcs.ppw.vis.arraydist;

import static org.junit.Assert.assertEquals;

import edu.garvodor.hcs.ppw.vis.VisTestData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayDistPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void elementsOfEachArrayOnEachThread() throws Exception {
		ArrayDistPanel p = new ArrayDistPanel();
		p.initPDM(VisTestData.load(tmp.getRoot(), true), null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p.printResults(new PrintStream(bos), 0, true, true);
		String[] lines = bos.toString().split("\n");
		// Each cell, the last one included, ends in a tab, and there is one column per thread.
		// With two threads, 3*THREADS+1 on the next row gives 7 elements.
		assertEquals("Array\tSize expression\tElements\tBlock size\tElement size\tThread 0\tThread 1\t", lines[0]);
		// 7 elements in blocks of 2: blocks 0 and 2 on thread 0, block 1 and the last element on thread 1
		assertEquals("a\t3*THREADS+1\t7\t2\t8\t4 (32B)\t3 (24B)\t", lines[1]);
		// With block size 0, the row expects both elements on thread 0, which gives 2 times 4
		// bytes, or 8B.
		assertEquals("whole\tTHREADS\t2\t0\t4\t2 (8B)\t0 (0B)\t", lines[2]);
		// A size expression that cannot be evaluated puts its error in the Elements cell and
		// leaves the thread cells empty.
		assertEquals("bad\tTHREADS*N\terror: Unknown variable N\t1\t4\t\t\t", lines[3]);
	}
}
