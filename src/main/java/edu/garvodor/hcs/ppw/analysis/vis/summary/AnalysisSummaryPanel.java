/*
 * Renders a read-only text report of the loaded analysis data inside a scrolling Swing panel. The
 * host GUI hands over a data manager through initADM, which reads the run info, the analysis
 * parameters and the per-thread profile entries from it and replaces the text area's contents in a
 * single setText call. closeADM clears the text and drops the manager, and getText returns
 * whatever text is shown at the moment. The other notification hooks are empty, so within this
 * class the report changes only through initADM and closeADM.
 */
package edu.garvodor.hcs.ppw.analysis.vis.summary;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisInfo;
import edu.garvodor.hcs.ppw.analysis.adm.ParameterSet;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows summary information about the analysis file loaded.
 */
public class AnalysisSummaryPanel extends JPanel implements AnalysisVisInterface {
	PPWGUIInterface gui;
	AnalysisDataManager adm;
	PPWUserOptions opts;
	/**
	 * The single text area holds the whole report, and every update replaces its text outright
	 * rather than adding to it.
	 */
	JTextArea textArea = new JTextArea();

	public AnalysisSummaryPanel() {
		textArea.setEditable(false);
		// Line wrap is on because horizontal scrolling is turned off below, so long lines such as
		// the tab-separated table rows wrap instead of being cut off at the edge.
		textArea.setLineWrap(true);

		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// The inner panel only supplies a 10-pixel empty margin around the scroll pane.
		JPanel innerPanel = new JPanel();
		innerPanel.setBorder(BorderFactory.createEmptyBorder(10,
					10, 10, 10));
		innerPanel.setLayout(new BorderLayout());
		innerPanel.add(scrollPane, BorderLayout.CENTER);

		this.setLayout(new BorderLayout());
		this.add(innerPanel, BorderLayout.CENTER);
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#getVisName()
	 */
	public String getVisName() {
		return "Analysis Summary";
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#getVisDescription()
	 */
	public String getVisDescription() {
		return "Analysis summary visualization - shows info in text form";
	}

	/**
	 * @see edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface#isSourceVis()
	 */
	public boolean isSourceVis() {
		return false;
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#getVisPanel()
	 */
	public JPanel getVisPanel() {
		// The panel itself is the component the host places on screen.
		return this;
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface#needsTraceAnalysisData()
	 */
	public boolean needsTraceAnalysisData() {
		return false;
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#setGUI(edu.garvodor.hcs.ppw.vis.PPWGUIInterface)
	 */
	public void setGUI(PPWGUIInterface gui) {
		this.gui = gui;
	}

	/**
	 * @see edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface#initADM(edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager,
	 *      edu.garvodor.hcs.ppw.vis.PPWUserOptions)
	 */
	public void initADM(AnalysisDataManager currentADM, PPWUserOptions opts) {
		// With no manager, a placeholder message is shown and the method returns early, so adm and
		// opts keep whatever values they held before.
		if (currentADM == null) {
			textArea
					.setText("No analysis data.  Run analysis to generate data.");
			return;
		}

		adm = currentADM;
		this.opts = opts;

		// All the text is gathered in one buffer and set once at the end, so the text area never
		// shows a half-built report.
		StringBuffer buffer = new StringBuffer();

		AnalysisInfo aInfo = adm.getAnalysisInfo();

		// Run information is optional, and when it is absent the report starts at the system size
		// line.
		if (aInfo != null) {
			buffer.append("Analysis Information:");
			buffer.append("\n");
			buffer.append("  Time taken to run analysis: ");
			buffer.append(aInfo.getRunDuration());
			buffer.append(" ms");
			buffer.append("\n");

			buffer.append("  Time when analysis was run: ");
			// getRunDate is treated as milliseconds since the epoch and printed through
			// Date.toString in the default time zone.
			buffer.append(new Date(aInfo.getRunDate()).toString());
			buffer.append("\n");

			buffer
					.append("  Host machine which ran the analysis: ");
			buffer.append(aInfo.getHostname());
			buffer.append("\n\n");
		}

		// sysSize bounds all three per-thread loops below. With zero threads, only the table
		// header and divider come out.
		int sysSize = adm.getSysSize();

		buffer.append("System size: " + adm.getSysSize());
		buffer.append("\n\n");

		buffer.append("Has profile analysis data? "
				+ adm.hasProfileAnalysisData());
		buffer.append("\n");

		buffer.append("Has experiment set data? "
				+ adm.hasExperimentSetData());
		buffer.append("\n");

		ParameterSet ps = adm.getAnalysisParameters();

		if (ps != null) {
			buffer.append("\nAnalysis Parameters:");
			buffer.append("\n");

			buffer.append("  Has filtering? "
					+ ps.filteringEnabled());
			buffer.append("\n");

			buffer.append("  Has trace analysis? "
					+ ps.traceAnalysisEnabled());
			buffer.append("\n");

			buffer.append("  Baseline threshold: "
					+ ps.getBaselineThreshold());
			buffer.append("\n");

			buffer.append("  Deviation threshold: "
					+ ps.getDeviationThreashold());
			buffer.append("\n");

			buffer.append("  Percent program threshold: "
					+ ps.getPercentageProgramThreashold());
			buffer.append("\n");

			buffer.append("  Trace threshold: "
					+ ps.getTraceThreashold());
			buffer.append("\n");

			buffer.append("  Data transfer extrapolation ratio: "
					+ ps.getDataXferTimeExtrapolationRatio());
			buffer.append("\n");

			buffer.append("  Global synchronization time extrapolation ratio: "
					+ ps.getGlobalSyncTimeExtrapolationRatio());
			buffer.append("\n");

			buffer.append("  Processing threads used: "
					+ ps.getAnalysisThreads());
			buffer.append("\n\n");
		}

		// Threads are numbered from 0 to sysSize-1, so for example a sysSize of 4 gives one line
		// each for threads 0 to 3.
		for (int t = 0; t < sysSize; t++) {
			buffer.append("Has trace analysis data for thread " + t
					+ "? " + adm.hasTraceAnalysisData(t));
			buffer.append("\n");
		}

		buffer.append("\n");
		buffer.append("Thread\t\tNumber of profile entries\n");
		buffer.append("-----------------------------------------\n");
		// Each row is the thread index, two tabs and then the entry count, for example "2\t\t15".
		for (int t = 0; t < sysSize; t++) {
			int profileEntries = adm.getProfileAnalysisEntries(t);
			buffer.append(t);
			buffer.append("\t\t");
			buffer.append(profileEntries);
			buffer.append("\n");
		}

		buffer.append("\n");

		// Lists each thread's profile entry names in the manager's index order. The count is
		// fetched again here, so it matches the table above only as long as the manager does not
		// change in between.
		for (int t = 0; t < sysSize; t++) {
			buffer.append("=== THREAD ");
			buffer.append(t);
			buffer.append(" ===\n");
			int profileEntries = adm.getProfileAnalysisEntries(t);
			for (int i = 0; i < profileEntries; i++) {
				ProfileAnalysisEntry entry = adm
						.getProfileAnalysisEntry(t, i);
				buffer.append(entry.getName());
				buffer.append("\n");
			}
			buffer.append("\n");
		}

		textArea.setText(buffer.toString());
	}

	/**
	 * Returns the summary as it is shown, the text version of the Analysis tab.
	 */
	public String getText() {
		// Before any initADM call this is empty, and after a null manager it is the placeholder
		// message.
		return textArea.getText();
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#closeADM()
	 */
	public void closeADM() {
		// Only the text and the manager are cleared. opts and gui stay set for the next initADM.
		textArea.setText("");
		adm = null;
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#initExperimentSet(edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet)
	 */
	public void initExperimentSet(ExperimentSet es) {
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#notifyNewAggregationMethod()
	 */
	public void notifyNewAggregationMethod() {
	}

	/**
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#notifyNewDisplayUnits()
	 */
	public void notifyNewDisplayUnits() {
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#notifyExperimentSetChanged()
	 */
	public void notifyExperimentSetChanged() {
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.vis.VisInterface#notifySelectedRevision(java.lang.String)
	 */
	public void notifySelectedRevision(String rev) {
	}

	/**
	 * @see edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface#notifySelected()
	 */
	public void notifySelected() {
	}
}
