package edu.garvodor.hcs.ppw.analysis.vis.table;

/**
 * The lower table of AnalysisTablePanel: the trace analysis entries of the selected profile
 * entry, from a TraceTableModel.
 */
public class AnalysisTraceTable extends AnalysisTable {
	public AnalysisTraceTable() {
		super(new TraceTableModel());
	}

	public TraceTableModel getModel() {
		return (TraceTableModel) getTable().getModel();
	}
}
