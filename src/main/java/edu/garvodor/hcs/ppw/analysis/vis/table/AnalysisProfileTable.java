package edu.garvodor.hcs.ppw.analysis.vis.table;

import javax.swing.ListSelectionModel;

/**
 * The upper table of AnalysisTablePanel: the profile analysis entries of a ProfileTableModel, one
 * row at a time selectable.
 */
public class AnalysisProfileTable extends AnalysisTable {
	public AnalysisProfileTable() {
		super(new ProfileTableModel());
		getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public ProfileTableModel getModel() {
		return (ProfileTableModel) getTable().getModel();
	}
}
