package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel that shows the results of the memory leak analysis for one thread or for all threads:
 * each operation and callsite whose allocations were never freed, with their total size and
 * number. A click on a column header sorts by that column, a popup on the header shows or hides
 * columns, and selecting a row highlights its callsite in the source panel.
 */
public class MemLeakAnalysisTablePanel extends JPanel implements AnalysisVisInterface,
		ActionListener, ListSelectionListener {

	private AnalysisDataManager adm;
	private PPWGUIInterface gui;

	private MemLeakTableModel model;
	private JTable table;
	/** "All Threads", then "Thread 0" .. "Thread n-1": the thread of item i is i-1. */
	private JComboBox threadList;
	private JPopupMenu viewPopup;

	public MemLeakAnalysisTablePanel() {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(10, 10, 10, 10));

		threadList = new JComboBox();
		threadList.setEnabled(false);
		JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		top.add(new JLabel("Thread:"));
		top.add(threadList);
		add(top, BorderLayout.NORTH);

		model = new MemLeakTableModel();
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		model.setTableHeader(table.getTableHeader());
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		add(scrollPane, BorderLayout.CENTER);

		//Popup menu that lets user decide which columns to show; the first column always stays
		viewPopup = new JPopupMenu();
		for (int i = 0; i < MemLeakTableModel.cNames.length; i++) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(MemLeakTableModel.cNames[i], true);
			item.setEnabled(i > 0);
			item.addItemListener(new PopupItemListener());
			viewPopup.add(item);
		}
		table.getTableHeader().addMouseListener(new HeaderMouseListener());

		threadList.addActionListener(this);
		table.getSelectionModel().addListSelectionListener(this);
	}

	/* ActionListener method: a thread was chosen */
	public void actionPerformed(ActionEvent e) {
		// -1 (All Threads) for the first item; nothing while the list is empty
		int thread = threadList.getSelectedIndex() - 1;
		if (thread < -1 || thread == model.getThread()) return;
		model.setThread(thread);
		model.sortLastColumn();
	}

	/* ListSelectionListener method: tell gui to highlight selected callsite */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() || adm == null || gui == null) return;
		int row = table.getSelectedRow();
		if (row == -1) return;
		CallsiteData callsiteData = adm.getPDM().getCallsite(model.getCallsite(row));
		if (callsiteData != null) {
			gui.highlight(callsiteData);
		}
	}

	public String getVisName() {
		return "Memory Leaks";
	}

	public String getVisDescription() {
		return "Table of the memory allocated and never freed, by operation and callsite";
	}

	public boolean isSourceVis() {
		return true;
	}

	public JPanel getVisPanel() {
		return this;
	}

	public boolean needsTraceAnalysisData() {
		return false;
	}

	public void setGUI(PPWGUIInterface gui) {
		this.gui = gui;
	}

	public void initADM(AnalysisDataManager currentADM, PPWUserOptions opts) {
		adm = currentADM;
		model.setADM(adm);

		// Rebuild the thread list and select the model's thread in it
		threadList.removeActionListener(this);
		threadList.removeAllItems();
		if (adm != null) {
			threadList.addItem("All Threads");
			for (int i = 0; i < adm.getSysSize(); i++) {
				threadList.addItem("Thread " + i);
			}
			if (model.getThread() >= adm.getSysSize()) {
				model.setThread(MemLeakTableModel.DEFAULT_THREAD);
			}
			threadList.setSelectedIndex(model.getThread() + 1);
		}
		threadList.addActionListener(this);
		threadList.setEnabled(adm != null);

		model.updateColumnWidths(table.getColumnModel());
		model.sortLastColumn();
	}

	public void closeADM() {
		initADM(null, null);
	}

	public void initExperimentSet(ExperimentSet es) {
		// no experiment set is used
	}

	public void notifySelectedRevision(String rev) {
		// no revision is used
	}

	public void notifyExperimentSetChanged() {
		// no experiment set is used
	}

	public void notifyNewAggregationMethod() {
		// the entries are per thread, not aggregated
	}

	public void notifyNewDisplayUnits() {
		// no times are shown
	}

	public void notifySelected() {
		// nothing to update
	}

	/**
	 * Sorts the table by a clicked column, toggling the order on a second click, and shows the
	 * column popup on a popup gesture.
	 */
	class HeaderMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseClicked(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e) || adm == null) return;
			int viewCol = table.columnAtPoint(e.getPoint());
			if (viewCol == -1) return;
			int modelCol = table.convertColumnIndexToModel(viewCol);
			model.toggleSortColumn(modelCol);
			model.sortByColumn(modelCol);
			table.getTableHeader().repaint();
		}

		void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger() && adm != null) {
				viewPopup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Hides the column of an unchecked item, remembering its place in the model, and puts it back
	 * there when the item is checked again.
	 */
	class PopupItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			String name = ((JCheckBoxMenuItem) event.getItemSelectable()).getText();
			TableColumnModel cm = table.getColumnModel();
			if (event.getStateChange() == ItemEvent.DESELECTED) {
				int index = cm.getColumnIndex(name);
				TableColumn col = cm.getColumn(index);
				model.addRemoved(name, new Column(name, index, col));
				cm.removeColumn(col);
			} else {
				Column col = model.getRemoved(name);
				cm.addColumn(col.getCol());
				cm.moveColumn(cm.getColumnCount() - 1, Math.min(col.getIndex(), cm.getColumnCount() - 1));
			}
		}
	}

	/** A hidden column and the view index it had. */
	public class Column {
		private String name;
		private int index;
		private TableColumn col;

		public Column(String name, int index, TableColumn col) {
			this.name = name;
			this.index = index;
			this.col = col;
		}

		public TableColumn getCol() {
			return col;
		}

		public int getIndex() {
			return index;
		}
	}
}
