/*
 * Checks that the profile charts panel fills its total and per-thread datasets with exclusive
 * times in microseconds, largest first, and that its range axis says so. It also checks that after
 * the shared options switch to percentages, notifyNewDisplayUnits refills the per-thread data.
 */
package edu.garvodor.hcs.ppw.vis.pcharts;

import static org.junit.Assert.assertEquals;

import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisTestData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileChartsPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chartsHoldTheRegionsExclusiveTimes() throws Exception {
		ProfileChartsPanel p = new ProfileChartsPanel();
		// This same options object is changed further down, and the panel picks up the new setting
		// when notifyNewDisplayUnits is called.
		PPWUserOptions opts = new PPWUserOptions();
		p.initPDM(VisTestData.load(tmp.getRoot(), true), opts);
		// the largest first, in microseconds (the whole run is 30000 ns)
		assertEquals("work (w.c:30)", p.totalData.getColumnKey(0));
		assertEquals(18.5, p.totalData.getValue("Time", "work (w.c:30)").doubleValue(), 1e-9);
		assertEquals(3.5, p.totalData.getValue("Time", "upc_memget").doubleValue(), 1e-9);
		assertEquals(13.0, p.threadData.getValue("work (w.c:30)", "Thread 1").doubleValue(), 1e-9);
		assertEquals("Time (us)", p.totalChart.getCategoryPlot().getRangeAxis().getLabel());

		opts.setOption("total_display_method", "Percentage of total");
		p.notifyNewDisplayUnits();
		// 13 us is 65% of 20 us, the longest thread's run in the tree table test.
		assertEquals(65.0, p.threadData.getValue("work (w.c:30)", "Thread 1").doubleValue(), 1e-9);
	}
}
