package edu.garvodor.hcs.ppw.vis.treetable;

import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

/**
 * The Profile Table: the flat profile, each region and operation summed over all
 * its call paths, with the callsites of one operation grouped under one row.
 */
public class ProfileTableVisualization extends TreeTablePanel
{
	public String getVisName()
	{
		return "Profile Table";
	}

	public String getVisDescription()
	{
		return "Flat profile of the regions and operations, with their callsites";
	}

	CallTree getTree(HighLevelPDM pdm)
	{
		return pdm.getGroupedFlatCalltree();
	}
}
