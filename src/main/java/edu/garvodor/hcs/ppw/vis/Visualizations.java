package edu.garvodor.hcs.ppw.vis;

/**
 * Provides a list of visualizations to be loaded by the analysis framework.
 */
public class Visualizations
{
	/**
	 * Each Class is looked up once and cached in these fields.
	 */
	static Class profileChartsPanelClass;
	static Class profileTableVisualizationClass;
	static Class treeTableVisualizationClass;
	static Class communicationPanelClass;
	static Class arrayDistPanelClass;
	static Class resourceViewPanelClass;
	static Class analysisVisManagerClass;

	public static Class[] getVisualizations()
	{
		// The order of this array sets the tab order, less any classes that fail to instantiate.
		return new Class[] {
			((profileChartsPanelClass == null)
		 	? (profileChartsPanelClass=loadClass(
				"edu.garvodor.hcs.ppw.vis.pcharts.ProfileChartsPanel"))
		 	: profileChartsPanelClass),
		 ((profileTableVisualizationClass == null)
		 	? (profileTableVisualizationClass=loadClass(
		 		"edu.garvodor.hcs.ppw.vis.treetable.ProfileTableVisualization"))
		 	: profileTableVisualizationClass),
		 ((treeTableVisualizationClass == null)
		 	? (treeTableVisualizationClass=loadClass(
		 		"edu.garvodor.hcs.ppw.vis.treetable.TreeTableVisualization"))
		 	: treeTableVisualizationClass),
		 ((communicationPanelClass == null)
		 	? (communicationPanelClass=loadClass(
		 		"edu.garvodor.hcs.ppw.vis.comm.CommunicationPanel"))
		 	: communicationPanelClass),
		 ((arrayDistPanelClass == null)
		 	? (arrayDistPanelClass=loadClass(
				"edu.garvodor.hcs.ppw.vis.arraydist.ArrayDistPanel"))
		 	: arrayDistPanelClass),
		 ((resourceViewPanelClass == null)
		 	? (resourceViewPanelClass=loadClass(
				"edu.garvodor.hcs.ppw.vis.resourceview.ResourceViewPanel"))
		 	: resourceViewPanelClass),
			((analysisVisManagerClass == null)
		 	? (analysisVisManagerClass=loadClass("edu.garvodor.hcs.ppw.analysis.AnalysisVisManager"))
		 	: analysisVisManagerClass)
		};
	}
		
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an Error, so the whole list fails instead of skipping one
			// entry. loadVisualizations catches only instantiation and access exceptions.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
