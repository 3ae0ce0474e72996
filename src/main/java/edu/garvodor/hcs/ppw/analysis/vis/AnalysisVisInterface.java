package edu.garvodor.hcs.ppw.analysis.vis;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import javax.swing.JPanel;

/**
 * <p>
 * Interface of the views of the Analysis tab. The tab (AnalysisVisManager) shows
 * each view in a sub-tab and forwards to it the notifications it receives as a
 * {@link edu.garvodor.hcs.ppw.vis.VisInterface}; instead of the file's PDM, each
 * view is given the file's analysis data.
 * </p>
 */
public interface AnalysisVisInterface
{
	/**
	 * Returns the name of this view, shown as the name of its sub-tab.
	 */
	public String getVisName();

	/**
	 * Returns a description of this view, suitable for use as a tool-tip.
	 */
	public String getVisDescription();

	/**
	 * Returns whether this view requires the Source panel to be visible.
	 */
	public boolean isSourceVis();

	/**
	 * Returns the GUI component of this view.
	 */
	public JPanel getVisPanel();

	/**
	 * Returns whether this view shows the results of the trace analysis.
	 */
	public boolean needsTraceAnalysisData();

	/**
	 * Called once, before any other method of this interface; the GUI may be null
	 * when there is no main window.
	 */
	public void setGUI(PPWGUIInterface gui);

	/**
	 * Called for each newly loaded file, and again with new data after an analysis.
	 * @param adm the analysis data of the file, or null when it has none
	 * @param opts the user options, or null for the defaults
	 */
	public void initADM(AnalysisDataManager adm, PPWUserOptions opts);

	/**
	 * Called when the file is closed.
	 */
	public void closeADM();

	public void initExperimentSet(ExperimentSet es);
	public void notifySelectedRevision(String rev);
	public void notifyExperimentSetChanged();
	public void notifyNewAggregationMethod();
	public void notifyNewDisplayUnits();

	/**
	 * Called when this view's sub-tab becomes the selected one.
	 */
	public void notifySelected();
}
