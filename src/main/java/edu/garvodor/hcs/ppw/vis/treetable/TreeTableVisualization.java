package edu.garvodor.hcs.ppw.vis.treetable;

import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

/**
 * The Tree Table: the call tree of the program, each region and operation under
 * the one that called it.
 */
public class TreeTableVisualization extends TreeTablePanel
{
	public String getVisName()
	{
		return "Tree Table";
	}

	public String getVisDescription()
	{
		return "Call tree with the profile statistics of each call path";
	}

	CallTree getTree(HighLevelPDM pdm)
	{
		return pdm.getCalltree();
	}
}
