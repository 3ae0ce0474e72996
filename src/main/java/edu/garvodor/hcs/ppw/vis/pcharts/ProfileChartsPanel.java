package edu.garvodor.hcs.ppw.vis.pcharts;

import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.GridLayout;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * <p>
 * Charts of the flat profile: the exclusive time of each region and operation with
 * all threads combined by the aggregation method, and the same times for each
 * thread, stacked to the thread's whole time. The regions with the most time are
 * shown one by one, the rest together as "Other". Times follow the options
 * "time_units" and "total_display_method".
 * </p>
 */
public class ProfileChartsPanel extends JPanel implements VisInterface
{
	/** How many regions are shown on their own. */
	static final int maxRegions = 10;

	HighLevelPDM pdm;
	PPWUserOptions opts;

	/** Row "Time", a column for each region. */
	DefaultCategoryDataset totalData = new DefaultCategoryDataset();
	/** A row for each region, a column for each thread. */
	DefaultCategoryDataset threadData = new DefaultCategoryDataset();
	JFreeChart totalChart;
	JFreeChart threadChart;

	public ProfileChartsPanel()
	{
		totalChart = ChartFactory.createBarChart("Exclusive time, all threads", "Region",
			"Time", totalData, PlotOrientation.HORIZONTAL, false, true, false);
		threadChart = ChartFactory.createStackedBarChart("Exclusive time per thread", "Thread",
			"Time", threadData, PlotOrientation.VERTICAL, true, true, false);
		setLayout(new GridLayout(2, 1));
		add(new ChartPanel(totalChart));
		add(new ChartPanel(threadChart));
	}

	public String getVisName()
	{
		return "Profile Charts";
	}

	public String getVisDescription()
	{
		return "Charts of the time spent in each region, for all threads and for each thread";
	}

	public boolean isSourceVis()
	{
		return false;
	}

	public JPanel getVisPanel()
	{
		return this;
	}

	public boolean isTextVersionAvailable()
	{
		return false;
	}

	public void printResults(PrintStream out, int indentLevel, boolean wantSummary, boolean useTabs)
	{
		VisUtilities.indent(out, indentLevel, useTabs);
		out.println(" (text version of visualization not available)");
	}

	public void setGUI(PPWGUIInterface gui)
	{
		// not needed
	}

	/** Null options mean the defaults. */
	public void initPDM(HighLevelPDM pdm, PPWUserOptions opts)
	{
		this.pdm = pdm;
		this.opts = (opts == null ? new PPWUserOptions() : opts);
		update();
	}

	public void closePDM()
	{
		pdm = null;
		update();
	}

	public void initExperimentSet(ExperimentSet es)
	{
		// no experiment set is used
	}

	public void notifySelectedRevision(String rev)
	{
		// no revision is used
	}

	public void notifyExperimentSetChanged()
	{
		// no experiment set is used
	}

	public void notifyNewAggregationMethod()
	{
		update();
	}

	public void notifyNewDisplayUnits()
	{
		update();
	}

	public void notifySelected()
	{
		// nothing to update
	}

	/** Fills the datasets from the pdm, or empties them without one. */
	void update()
	{
		totalData.clear();
		threadData.clear();
		if (pdm == null)
			return;

		final CallTree flat = pdm.getGroupedFlatCalltree();
		ArrayList regions = new ArrayList();
		for (int i=0; i<flat.getChildren(); i++)
			regions.add(flat.getChild(i));
		Collections.sort(regions, new Comparator() {
			public int compare(Object a, Object b)
			{
				return Long.compare(((CallTree)b).getStat().getExclusiveTime(),
					((CallTree)a).getStat().getExclusiveTime());
			}
		});

		boolean percent = opts.getOption("total_display_method").equals("Percentage of total");
		String unit = (percent ? "%" : opts.getTimeUnit(flat.getStat().getInclusiveTime()));
		String axis = "Time (" + unit + ")";
		totalChart.getCategoryPlot().getRangeAxis().setLabel(axis);
		threadChart.getCategoryPlot().getRangeAxis().setLabel(axis);
		totalChart.setTitle("Exclusive time, all threads (" + opts.getOption("aggregation_method") + ")");

		for (int i=0; i<regions.size(); i++) {
			CallTree region = (CallTree)regions.get(i);
			String name = "Other";
			if (i < maxRegions) {
				int src = region.getStat().getSourceID();
				name = pdm.getSourceOperationName(src);
				if (!region.hasNoCallsite())
					name += " (" + pdm.getSourceCallsiteString(src) + ")";
			}
			addValue(totalData, "Time", name, region.getStat(), flat.getStat(), unit);
			for (int t=0; t<pdm.getThreads(); t++) {
				StatData sd = region.getStatForThreadID(t);
				if (sd != null)
					addValue(threadData, name, "Thread " + pdm.getRankFromThreadID(t), sd,
						flat.getStatForThreadID(t), unit);
			}
		}
	}

	/** Adds the exclusive time of sd, in the unit or in percent of total's inclusive time, to a cell. */
	static void addValue(DefaultCategoryDataset data, String row, String column, StatData sd,
		StatData total, String unit)
	{
		double v;
		if (unit.equals("%"))
			v = (total.getInclusiveTime() > 0 ? 100.0 * sd.getExclusiveTime() / total.getInclusiveTime() : 0.0);
		else
			v = PPWUserOptions.toUnit(sd.getExclusiveTime(), unit);
		Number old = (data.getRowIndex(row) >= 0 && data.getColumnIndex(column) >= 0
			? data.getValue(row, column) : null);
		data.setValue(v + (old == null ? 0.0 : old.doubleValue()), row, column);
	}
}
