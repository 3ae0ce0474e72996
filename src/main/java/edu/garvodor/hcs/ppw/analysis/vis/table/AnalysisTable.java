package edu.garvodor.hcs.ppw.analysis.vis.table;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * One of the two tables of AnalysisTablePanel: a JTable over its model, in a scroll pane, enabled
 * and disabled with the panel.
 */
class AnalysisTable extends JPanel {
	private JTable table;

	AnalysisTable(TableModel model) {
		table = new JTable(model);
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public JTable getTable() {
		return table;
	}

	/** Enables or disables the table with the panel. */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}
}
