/*
 * Supplies the ordered list of visualization classes that VisualizationManager instantiates by
 * reflection, one tab per class that loads.
 */
package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.analysis.AnalysisVisManager;
import edu.garvodor.hcs.ppw.vis.arraydist.ArrayDistPanel;
import edu.garvodor.hcs.ppw.vis.comm.CommunicationPanel;
import edu.garvodor.hcs.ppw.vis.pcharts.ProfileChartsPanel;
import edu.garvodor.hcs.ppw.vis.resourceview.ResourceViewPanel;
import edu.garvodor.hcs.ppw.vis.treetable.ProfileTableVisualization;
import edu.garvodor.hcs.ppw.vis.treetable.TreeTableVisualization;

/**
 * Provides a list of visualizations to be loaded by the analysis framework.
 */
public class Visualizations
{
	/**
	 * Each call builds a new array, so a caller changing it affects no later call.
	 */
	public static Class[] getVisualizations()
	{
		// This order becomes the tab order, and each class needs an accessible no-argument
		// constructor, or the manager prints the error and skips it.
		return new Class[] {
			ProfileChartsPanel.class,
			ProfileTableVisualization.class,
			TreeTableVisualization.class,
			CommunicationPanel.class,
			ArrayDistPanel.class,
			ResourceViewPanel.class,
			AnalysisVisManager.class
		};
	}
	
}
