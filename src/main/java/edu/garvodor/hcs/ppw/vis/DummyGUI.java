package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;

/**
 * A main window without a source panel, for running the visualizations on
 * their own (see {@link VisualizationManager#main(String[])}): the calls are ignored.
 */
public class DummyGUI implements PPWGUIInterface
{
	public void setSourceVisibility(boolean visible)
	{
		// there is no source panel to show or hide
	}

	public void highlight(CallsiteData callsite)
	{
		// there is no source panel to highlight in
	}
}
