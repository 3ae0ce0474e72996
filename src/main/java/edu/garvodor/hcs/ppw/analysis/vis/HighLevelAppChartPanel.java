package edu.garvodor.hcs.ppw.analysis.vis;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.HighLevelAnalysisEntry;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Chart of the high-level breakdown of each thread's time that the application analysis found:
 * a stacked bar per thread of global synchronization, point-to-point synchronization,
 * computation, and send/put and receive/get data transfers, in the option "time_units". A click
 * on a bar, a thread or a legend item shows its figures in an InfoDialog (see
 * {@link HighLevelAppChartListener}).
 */
public class HighLevelAppChartPanel extends JPanel implements AnalysisVisInterface {
	/** The series keys that HighLevelAppChartListener reads, in stacking order. */
	static final String[] series = {
		"GLOBAL SYNC", "P2P SYNC", "COMP", "SP DATA XFER", "RG DATA XFER"
	};

	AnalysisDataManager adm;
	PPWUserOptions opts;
	/** A row for each series, a column "1".."N" for each thread (its number plus one). */
	DefaultCategoryDataset data = new DefaultCategoryDataset();
	JFreeChart chart;
	HighLevelAppChartListener listener = new HighLevelAppChartListener();

	public HighLevelAppChartPanel() {
		chart = ChartFactory.createStackedBarChart("High-level breakdown per thread", "Thread",
				"Time", data, PlotOrientation.VERTICAL, true, true, false);
		chart.getCategoryPlot().setNoDataMessage("No analysis data.  Run analysis to generate data.");
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.addChartMouseListener(listener);
		setLayout(new BorderLayout());
		add(chartPanel, BorderLayout.CENTER);
	}

	public String getVisName() {
		return "High-Level Breakdown";
	}

	public String getVisDescription() {
		return "Chart of each thread's time spent in synchronization, computation and data transfers";
	}

	public boolean isSourceVis() {
		return false;
	}

	public JPanel getVisPanel() {
		return this;
	}

	public boolean needsTraceAnalysisData() {
		return false;
	}

	public void setGUI(PPWGUIInterface gui) {
		// not needed
	}

	/** Null options mean the defaults. */
	public void initADM(AnalysisDataManager currentADM, PPWUserOptions opts) {
		adm = currentADM;
		this.opts = (opts == null ? new PPWUserOptions() : opts);
		update();
	}

	public void closeADM() {
		adm = null;
		update();
	}

	public void initExperimentSet(ExperimentSet es) {
		// no experiment set is used
	}

	public void notifySelectedRevision(String rev) {
		// no revision is used
	}

	public void notifyExperimentSetChanged() {
		// no experiment set is used
	}

	public void notifyNewAggregationMethod() {
		// the bars are per thread, not aggregated
	}

	public void notifyNewDisplayUnits() {
		update();
	}

	public void notifySelected() {
		// nothing to update
	}

	/**
	 * Fills the dataset and the listener's list (entry i for column i+1) from the analysis data,
	 * or empties them when there is no application analysis.
	 */
	void update() {
		data.clear();
		ArrayList entries = new ArrayList();
		if (adm != null && adm.hasProfileAnalysisData()) {
			long max = 0;
			for (int t = 0; t < adm.getSysSize(); t++) {
				entries.add(adm.getHighLevelAnalysisEntry(t));
				max = Math.max(max, adm.getHighLevelAnalysisEntry(t).getTotalTime());
			}
			String unit = opts.getTimeUnit(max);
			chart.getCategoryPlot().getRangeAxis().setLabel("Time (" + unit + ")");
			for (int t = 0; t < entries.size(); t++) {
				HighLevelAnalysisEntry e = (HighLevelAnalysisEntry) entries.get(t);
				long[] times = { e.getGlobalSynchTime(), e.getP2PSynchTime(), e.getComputationTime(),
						e.getSendOrPutDataTransferTime(), e.getRecvOrGetDataTransferTime() };
				for (int i = 0; i < series.length; i++) {
					data.addValue(PPWUserOptions.toUnit(times[i], unit), series[i], String.valueOf(t + 1));
				}
			}
		}
		listener.setList(entries);
	}
}
