package edu.garvodor.hcs.ppw.analysis;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface;
import edu.garvodor.hcs.ppw.analysis.vis.HighLevelAppChartPanel;
import edu.garvodor.hcs.ppw.analysis.vis.summary.AnalysisSummaryPanel;
import edu.garvodor.hcs.ppw.analysis.vis.table.AnalysisTablePanel;
import edu.garvodor.hcs.ppw.analysis.vis.table.MemLeakAnalysisTablePanel;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.BorderLayout;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Analysis tab: the analysis views (summary, table, high-level chart, memory leaks) in
 * sub-tabs, showing the analysis data of the file in view, that of the last analysis run on it or
 * that saved in it. The VisInterface calls are forwarded to the views; the text version is the
 * summary.
 */
public class AnalysisVisManager implements VisInterface, ChangeListener {
	PPWGUIInterface gui;
	AnalysisSummaryPanel summary = new AnalysisSummaryPanel();
	/** The views, in the order of their sub-tabs. */
	AnalysisVisInterface[] views = {
		summary, new AnalysisTablePanel(), new HighLevelAppChartPanel(), new MemLeakAnalysisTablePanel()
	};
	JTabbedPane tabs = new JTabbedPane();
	JPanel panel = new JPanel(new BorderLayout());

	public AnalysisVisManager() {
		for (int i = 0; i < views.length; i++) {
			tabs.addTab(views[i].getVisName(), null, views[i].getVisPanel(), views[i].getVisDescription());
		}
		tabs.addChangeListener(this);
		panel.add(tabs, BorderLayout.CENTER);
	}

	/** The view of the selected sub-tab. */
	AnalysisVisInterface getSelectedView() {
		return views[tabs.getSelectedIndex()];
	}

	/* ChangeListener method: another sub-tab was selected */
	public void stateChanged(ChangeEvent e) {
		// The manager of the tabs asks for the source panel only when its own tab changes.
		if (gui != null) {
			gui.setSourceVisibility(isSourceVis());
		}
		getSelectedView().notifySelected();
	}

	public String getVisName() {
		return "Analysis";
	}

	public String getVisDescription() {
		return "Results of the application, scalability and memory leak analyses";
	}

	/** Whether the view of the selected sub-tab shows the source panel. */
	public boolean isSourceVis() {
		return getSelectedView().isSourceVis();
	}

	public JPanel getVisPanel() {
		return panel;
	}

	public boolean isTextVersionAvailable() {
		return true;
	}

	/** Prints the analysis summary, each line indented. */
	public void printResults(PrintStream out, int indentLevel, boolean wantSummary, boolean useTabs) {
		String[] lines = summary.getText().split("\n");
		for (int i = 0; i < lines.length; i++) {
			VisUtilities.indent(out, indentLevel, useTabs);
			out.println(lines[i]);
		}
	}

	public void setGUI(PPWGUIInterface gui) {
		this.gui = gui;
		for (int i = 0; i < views.length; i++) {
			views[i].setGUI(gui);
		}
	}

	/**
	 * Gives every view the file's analysis data, or null when it has none; called again after an
	 * analysis, it shows the new data.
	 */
	public void initPDM(HighLevelPDM pdm, PPWUserOptions options) {
		AnalysisDataManager adm = AnalysisController.getAnalysisData(pdm);
		for (int i = 0; i < views.length; i++) {
			views[i].initADM(adm, options);
		}
	}

	public void closePDM() {
		for (int i = 0; i < views.length; i++) {
			views[i].closeADM();
		}
	}

	public void initExperimentSet(ExperimentSet eset) {
		for (int i = 0; i < views.length; i++) {
			views[i].initExperimentSet(eset);
		}
	}

	public void notifySelectedRevision(String rev) {
		for (int i = 0; i < views.length; i++) {
			views[i].notifySelectedRevision(rev);
		}
	}

	public void notifyExperimentSetChanged() {
		for (int i = 0; i < views.length; i++) {
			views[i].notifyExperimentSetChanged();
		}
	}

	public void notifyNewAggregationMethod() {
		for (int i = 0; i < views.length; i++) {
			views[i].notifyNewAggregationMethod();
		}
	}

	public void notifyNewDisplayUnits() {
		for (int i = 0; i < views.length; i++) {
			views[i].notifyNewDisplayUnits();
		}
	}

	public void notifySelected() {
		getSelectedView().notifySelected();
	}
}
