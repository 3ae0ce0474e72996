/*
 * Shows profile analysis data in an upper table and trace analysis data in a lower table, with a
 * thread selector above both. initADM stores the data manager and options, then init attaches one
 * shared cell renderer, passes the manager to both table models, syncs them to the profile model's
 * thread, enables the controls and fills the thread list. Picking a thread switches both models
 * and re-sorts them. Selecting a profile row loads that entry into the trace model and asks the
 * GUI to highlight its callsite. Header clicks sort a table, while popup-trigger clicks open a
 * menu that hides or restores columns. closeADM detaches the header listeners and clears the
 * models' data manager.
 */
package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.vis.AnalysisVisInterface;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableColumn;

/**
 * The panel is its own ActionListener for the thread combo box and its own ListSelectionListener
 * for the profile table's row selection. The tree expansion callbacks only print debug traces.
 */
public class AnalysisTablePanel extends JPanel implements AnalysisVisInterface,
		ActionListener, ListSelectionListener, TreeExpansionListener {
	
	private final String visname;
	private AnalysisDataManager adm;
	private PPWGUIInterface gui;
	private PPWUserOptions userOptions;
	
	private AnalysisTraceTable traceTable;
	private AnalysisProfileTable profileTable;
	/**
	 * Thread id last applied to both models, where -1 is the "All Threads" entry. actionPerformed
	 * compares against it so that reselecting the same thread does not reload anything.
	 */
	private int currentThread;
	/**
	 * One visibility flag per column name, indexed in the same order as ProfileTableModel.cNames.
	 * PopupItemListener sets a flag to false when its column is hidden and back to true when it is
	 * shown.
	 */
	private boolean[] profileColStates;
	private boolean[] traceColStates;
	private JComboBox threadList;
	private JPanel main;
	private JPanel upper;
	private JPanel lower;
	private TimeCellRenderer renderer;

	private HeaderMouseListener profilePopupListener;
	private HeaderMouseListener tracePopupListener;
	
	private JPopupMenu profileViewPopup;
	private JPopupMenu traceViewPopup;
	
	private JCheckBoxMenuItem[] profilePopupItem;
	private JCheckBoxMenuItem[] tracePopupItem;
	
	/**
	 * Set once the header mouse listeners are attached. It keeps repeated init calls from
	 * attaching them twice, and closeADM clears it after removing them.
	 */
	private boolean viewPopupEnabled;
	
	/**
	 * An instance field, so the static HeaderMouseListener reads it through its panel reference.
	 */
	private boolean DEBUG = false;
	
	/**
	 * These tags tell the shared HeaderMouseListener and PopupItemListener classes which table's
	 * popup, models and flags to act on.
	 */
	private static int PROFILE_TABLE = 0;
	private static int TRACE_TABLE = 1;
	
	public AnalysisTablePanel() {
		visname = "Analysis Table";
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setPreferredSize(new Dimension(600, 500));
		
		//Components for top of panel
		threadList = new JComboBox();
		threadList.setPreferredSize(new Dimension(100, 20));
		threadList.setMaximumSize(new Dimension(100, 20));
		// This command differs from the "Thread" command that actionPerformed checks, so combo
		// events are ignored until setupThreadList switches the command.
		threadList.setActionCommand("threadList");
		
		JPanel innerPanel = new JPanel();
		innerPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
		innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		innerPanel.add(Box.createHorizontalGlue());
		innerPanel.add(new JLabel("Thread:"));
		innerPanel.add(threadList);
		
		//Initial column visibility states for profile table
		profileColStates = new boolean[ProfileTableModel.cNames.length];
		// All columns start visible, so every checkbox menu item below is created in the checked
		// state.
		for(int i = 0; i < profileColStates.length; i++) {
			profileColStates[i] = true;
		}
		
		//Initial column visibility states for trace table
		traceColStates = new boolean[TraceTableModel.cNames.length];
		for(int i = 0; i < traceColStates.length; i++) {
			traceColStates[i] = true;
		}
		
		//Setup popup menu that lets user decide which columns to show
		profilePopupListener = new HeaderMouseListener(this, PROFILE_TABLE);
		profileViewPopup = new JPopupMenu();
		String[] cols = ProfileTableModel.cNames;
		profilePopupItem = new JCheckBoxMenuItem[cols.length];
		for(int i = 0; i < profilePopupItem.length; i++) {
			profilePopupItem[i] = new JCheckBoxMenuItem(cols[i], profileColStates[i]);
			profilePopupItem[i].addItemListener(new PopupItemListener(i, PROFILE_TABLE));
		}
		
		tracePopupListener = new HeaderMouseListener(this, TRACE_TABLE);
		traceViewPopup = new JPopupMenu();
		cols = TraceTableModel.cNames;
		tracePopupItem = new JCheckBoxMenuItem[cols.length];
		for (int i = 0; i < tracePopupItem.length; i++) {
			tracePopupItem[i] = new JCheckBoxMenuItem(cols[i], traceColStates[i]);
			tracePopupItem[i].addItemListener(new PopupItemListener(i, TRACE_TABLE));
		}
		
		//Setup profile table
		currentThread = ProfileTableModel.DEFAULT_THREAD;
		profileTable = new AnalysisProfileTable();
		profileTable.getModel().setTableHeader(
				profileTable.getTable().getTableHeader());
		profileTable.getTable().getParent().setBackground(Color.WHITE);
		upper = profileTable;
		upper.setPreferredSize(new Dimension(500, 500));
		
		//Setup trace table
		traceTable = new AnalysisTraceTable();
		traceTable.getModel().setTableHeader(
				traceTable.getTable().getTableHeader());
		traceTable.getTable().getParent().setBackground(Color.WHITE);
		lower = traceTable;
		lower.setPreferredSize(new Dimension(500, 500));
		
		//Create default columns from models
		profileTable.getTable().createDefaultColumnsFromModel();
		traceTable.getTable().createDefaultColumnsFromModel();
		
		//No actions should be enabled
		threadList.setEnabled(false);
		profileTable.setEnabled(false);
		traceTable.setEnabled(false);

		//Assemble panel
		main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		main.setBorder(new EmptyBorder(10, 10, 10, 10));
		main.add(innerPanel);
		main.add(upper);
		main.add(Box.createRigidArea(new Dimension(1, 15)));
		main.add(lower);
		main.add(Box.createVerticalGlue());
		main.setPreferredSize(new Dimension(250, 500));
		
		JTextArea srcCodeText = new JTextArea(10, 10);
		srcCodeText.setEditable(false);
		
		//Add listeners for source code selection and thread selection
		profileTable.getTable().getSelectionModel().addListSelectionListener(this);
		threadList.addActionListener(this);
		
		//Add all to panel
		add(main);
	}
	
	/* ActionListener method */
	public void actionPerformed(ActionEvent e) {
		if(DEBUG) System.out.println("actionPerformed");
		
		String command = e.getActionCommand();
		
		//Pull any info from the combo box
		if(command.equals("Thread")) {
			JComboBox combo = (JComboBox) e.getSource();
			ThreadItem item = (ThreadItem) combo.getSelectedItem();
			if(item == null) {
				//No thread items in list yet
				return;
			}
			
			int threadId = item.getThreadId();
				
			//Update tables to show new thread data
			if(threadId != currentThread) {
				currentThread = threadId;
				profileTable.getModel().setThread(currentThread);
				try {
					traceTable.getModel().setThread(currentThread);
				} catch(IOException err) {
					VisUtilities.showError(this, "Error updating analysis table.",
							"Analysis table error", err);
					return;
				}

				//Repaint tables
				notifyNewDisplayUnits();
				
				//Update column widths
				profileTable.getModel().updateColumnWidths(
						profileTable.getTable().getColumnModel());
				traceTable.getModel().updateColumnWidths(
						traceTable.getTable().getColumnModel());
				
				//Restore gui state and sort by last column to correctly display table
				restoreGUIState();
				profileTable.getModel().sortLastColumn();
				traceTable.getModel().sortLastColumn();
			}
		}
	}
	
	/* ListSelectionListener method */
	public void valueChanged(ListSelectionEvent e) {
		if(DEBUG) System.out.println("valueChanged");
		if(DEBUG) System.out.println(profileTable.getTable().getSelectedRow() + ", " + profileTable.getTable().getSelectedColumn());
		
		// Intermediate events during a drag selection are skipped, so the trace model reloads once
		// per final selection.
		if(e.getValueIsAdjusting()) return;
		
		//There is not an actual selection, so dont change anything
		if(profileTable.getTable().getSelectedRow() == -1 ||
				profileTable.getTable().getSelectedColumn() == -1) return;
		
		// The selected row is mapped through the profile model to an entry ID, which becomes the
		// trace table's new profile entry.
		int entryID = profileTable.getModel().getEntryID(profileTable.getTable().getSelectedRow());
		
		//Tell trace table to get new data and repaint if necessary
		try {
			traceTable.getModel().setProfileEntry(entryID);
		} catch(IOException err) {
			VisUtilities.showError(this, "Error updating analysis table.",
					"Analysis table error", err);
			return;
		}
		traceTable.getModel().sortLastColumn();
		
		//Tell gui to highlight selected callsite
		if(adm == null) return;
		int callsite = profileTable.getModel().getCallsite(profileTable.getTable().getSelectedRow());
		CallsiteData callsiteData = adm.getPDM().getCallsite(callsite);
		if(callsiteData != null && gui != null) {
			gui.highlight(callsiteData);
		}
	}
	
	/* TreeExpansionListener methods */
	public void treeExpanded(TreeExpansionEvent event) {
		if(DEBUG) System.out.println("treeExpanded");
	}
	
	public void treeCollapsed(TreeExpansionEvent event) {
		if(DEBUG) System.out.println("treeCollapsed");
	}
	
	/* Visualization module interface methods */
	public String getVisName() {
		if(DEBUG) System.out.println("getVisName");
		return visname;
	}
	
	public String getVisDescription() {
		if(DEBUG) System.out.println("getVisDesc");
		return "Table-based display of profile- and trace-driven analysis data";
	}
	
	public boolean isSourceVis() {
		if(DEBUG) System.out.println("isSourceVis");
		return true;
	}
	
	public JPanel getVisPanel() {
		if(DEBUG) System.out.println("getVisPanel");
		return this;
	}
	
	public boolean needsTraceAnalysisData() {
		if(DEBUG) System.out.println("needsTraceAnalysisData");
		return true;
	}
	
	public void setGUI(PPWGUIInterface gui) {
		if(DEBUG) System.out.println("setGUI");
		this.gui = gui;
	}
	
	/**
	 * Both fields must be set before init runs, because init builds the renderer from userOptions
	 * and passes adm to the models.
	 */
	public void initADM(AnalysisDataManager currentADM, PPWUserOptions opts) {
		if(DEBUG) System.out.println("initADM");
		adm = currentADM;
		userOptions = opts;
		
		//Initialize panel
		init();
	}

	private void init() {
		if(DEBUG) System.out.println("init");
		//Setup renderer
		if(renderer == null) {
			renderer = new TimeCellRenderer(userOptions);
			for(int i = 0; i < profileTable.getTable().getColumnModel()
					.getColumnCount(); i++) {
				profileTable.getTable().getColumnModel().getColumn(i).
					setCellRenderer(renderer);
			}
			for(int i = 0; i < traceTable.getTable().getColumnModel()
					.getColumnCount(); i++) {
				traceTable.getTable().getColumnModel().getColumn(i).
					setCellRenderer(renderer);
			}
		}
		
		profileTable.getModel().setADM(adm);
		try {
			traceTable.getModel().setADM(adm);
		} catch (IOException err) {
			VisUtilities.showError(this, "Error initializing analysis table.",
					"Analysis table error", err);
			return;
		}
		// A null manager, or one without profile data, takes the else branch. That branch empties
		// and disables only the thread list.
		if(adm != null && adm.hasProfileAnalysisData()) {
			//Pull default thread from profile table model and update other table model
			currentThread = profileTable.getModel().getThread();
			try {
				traceTable.getModel().setThread(currentThread);
			} catch (IOException err) {
				VisUtilities.showError(this, "Error initializing analysis table.",
						"Analysis table error", err);
				return;
			}
			
			//Enable all actions
			threadList.setEnabled(true);
			profileTable.setEnabled(true);
			traceTable.setEnabled(true);
			
			//Create all possible thread entries in thread list
			setupThreadList();
			
			//Set column widths according to width of model data
			profileTable.getModel().updateColumnWidths(
					profileTable.getTable().getColumnModel());
			traceTable.getModel().updateColumnWidths(
					traceTable.getTable().getColumnModel());
		
			//Repaint tables and rebuild column menus
			notifyNewDisplayUnits();
			updatePopupMenu();
	
			//Restore column menu listener
			if(!viewPopupEnabled) {
				profileTable.getTable().getTableHeader().addMouseListener(
						profilePopupListener);
				traceTable.getTable().getTableHeader().addMouseListener(
						tracePopupListener);
				viewPopupEnabled = true;
			}
			
			restoreGUIState();
		} else {
			//No profile data, or null adm. Disable thread list.
			threadList.removeAllItems();
			threadList.setEnabled(false);
		}
	}
	
	private void setupThreadList() {
		if(DEBUG) System.out.println("setupThreadList");
		// The listener is detached while items are cleared so the clearing fires no action events
		// into this panel.
		threadList.removeActionListener(this);
		threadList.removeAllItems();
		threadList.addActionListener(this);
		
		int selected = 0;
		if(adm == null) return;
		// When the data reports threads, an "All Threads" item (id -1) goes first and index 1 is
		// selected by default. For example, with a system size of 4 the list is All Threads,
		// Thread 0 to Thread 3, and Thread 0 is selected. Without that entry, index 0 selects
		// Thread 0.
		if(adm.getPDM().getThreads() > 0) {
			threadList.addItem(new ThreadItem(-1));
			selected = 1;
		}
		
		for(int i = 0; i < adm.getSysSize(); i++) {
			threadList.addItem(new ThreadItem(i));
		}
		
		// The "Thread" command is set only after the items are added, so events fired while the
		// list is filled for the first time carry the old command and are ignored.
		threadList.setActionCommand("Thread");
		threadList.setSelectedIndex(selected);
	}
	
	private void updatePopupMenu() {
		if(DEBUG) System.out.println("updatePopupMenu");
		profileViewPopup.removeAll();
		traceViewPopup.removeAll();
		for(int i = 0; i < profilePopupItem.length; i++) {
			profileViewPopup.add(profilePopupItem[i]);
			// The first column's checkbox is disabled, so the first column in cNames can never be
			// hidden. This keeps the popup from removing every column.
			if(i == 0) profilePopupItem[i].setEnabled(false);
		}
		
		for(int i = 0; i < tracePopupItem.length; i++) {
			traceViewPopup.add(tracePopupItem[i]);
			if(i == 0) tracePopupItem[i].setEnabled(false);
		}
	}
	
	private void restoreGUIState() {
		if(DEBUG) System.out.println("restoreGUIState");
	}
	
	public void closeADM() {
		if(DEBUG) System.out.println("closeADM");
		//Disable all actions
		threadList.setEnabled(false);
		profileTable.setEnabled(false);
		traceTable.setEnabled(false);
		
		//Remove ability to show/hide columns
		profileTable.getTable().getTableHeader().removeMouseListener(
				profilePopupListener);
		traceTable.getTable().getTableHeader().removeMouseListener(
				tracePopupListener);
		viewPopupEnabled = false;
		
		//Reset adm
		adm = null;
		// Both models receive the null manager. A failure in the trace model is reported and ends
		// the method.
		profileTable.getModel().setADM(adm);
		try {
			traceTable.getModel().setADM(adm);
		} catch (IOException err) {
			VisUtilities.showError(this, "Error updating analysis table.",
					"Analysis table error", err);
			return;
		}
	}
	
	public void initExperimentSet(ExperimentSet es) {
		if(DEBUG) System.out.println("initExpSet");
	}
	
	public void notifySelectedRevision(String rev) {
		if(DEBUG) System.out.println("notifySelectedRevision");
	}
	
	public void notifyExperimentSetChanged() {
		if(DEBUG) System.out.println("notifyExpSetChanged");
	}
	
	public void notifyNewAggregationMethod() {
		if(DEBUG) System.out.println("notifyNewAggrMethod");
	}
	
	public void notifyNewDisplayUnits() {
		if(DEBUG) System.out.println("notifyNewDispUnit");
		//Repaint tables
		profileTable.repaint();
		traceTable.repaint();
	}
	
	public void notifySelected() {
		if(DEBUG) System.out.println("notifySelected");
	}
	
	/**
	 * A static nested class, so it reaches the panel's tables and popups through the explicit
	 * panel reference.
	 */
	static class HeaderMouseListener extends MouseAdapter {
		boolean popupTrigger;
		
		private int table;
		private final AnalysisTablePanel panel;
		
		public HeaderMouseListener(AnalysisTablePanel panel, int table) {
			this.panel = panel;
			popupTrigger = false;
			this.table = table;
		}
		
		/**
		 * Whether a click is a popup trigger can be reported on the press on some platforms and on
		 * the release on others. The press result is kept so that the release and click handlers
		 * can check both.
		 */
		public void mousePressed(MouseEvent e) {
			//Remember whether the press was a popup trigger
			if(e.isPopupTrigger()) popupTrigger = true;
			else popupTrigger = false;
		}
		
		public void mouseReleased(MouseEvent e) {
			if(panel.DEBUG) System.out.println("mouseReleased");
			maybeShowPopup(e);
		}
		
		public void mouseClicked(MouseEvent e) {
			if(panel.DEBUG) System.out.println("mouseClicked");
			// A plain click sorts the table. A click whose press or click counts as a popup
			// trigger is left to maybeShowPopup.
			if(!popupTrigger && !e.isPopupTrigger()) {
				if(table == PROFILE_TABLE) {
					int viewCol = panel.profileTable.getTable().
						columnAtPoint(e.getPoint());
					// The view index is converted because hidden or moved columns shift view
					// positions. For example, if model column 1 is hidden, the view column at
					// position 1 is model column 2.
					int modelCol = panel.profileTable.getTable().
						convertColumnIndexToModel(viewCol);
					
					//Save the column widths first
					panel.profileTable.getModel().saveColumnWidths(
							panel.profileTable.getTable().getColumnModel());
					
					//Sort by the clicked column
					panel.profileTable.getModel().toggleSortColumn(modelCol);
					// Widths are saved before the sort and restored after the repaint. The save
					// must come first, or the restore has nothing current to apply.
					panel.profileTable.getModel().sortByColumn(modelCol);
					
					//Repaint with the new sort order
					panel.notifyNewDisplayUnits();
					panel.restoreGUIState();
					
					//Restore the column widths
					panel.profileTable.getModel().restoreColumnWidths(
							panel.profileTable.getTable().getColumnModel());
				} else {
					// The trace branch follows the same save, sort, repaint and restore sequence
					// as the profile branch, using the trace table's models.
					int viewCol = panel.traceTable.getTable().
						columnAtPoint(e.getPoint());
					int modelCol = panel.traceTable.getTable().
						convertColumnIndexToModel(viewCol);
					
					//Save the column widths first
					panel.traceTable.getModel().saveColumnWidths(
							panel.traceTable.getTable().getColumnModel());
					
					//Sort by the clicked column
					panel.traceTable.getModel().toggleSortColumn(modelCol);
					panel.traceTable.getModel().sortByColumn(modelCol);
					
					//Repaint with the new sort order
					panel.notifyNewDisplayUnits();
					panel.restoreGUIState();
					
					//Restore the column widths
					panel.traceTable.getModel().restoreColumnWidths(
							panel.traceTable.getTable().getColumnModel());
				}
			}
		}
		
		void maybeShowPopup(MouseEvent e) {
			if(panel.DEBUG) System.out.println("maybeShowPopup");
			// Checking both the stored press flag and the release event covers platforms that
			// report the trigger at either point. The popup opens at the click position over the
			// header.
			if(popupTrigger || e.isPopupTrigger()) {
				if(table == PROFILE_TABLE) {
					panel.profileViewPopup.show(e.getComponent(),
							e.getX(), e.getY());
				} else {
					panel.traceViewPopup.show(e.getComponent(),
							e.getX(), e.getY());
				}
			}
		}
	}
	
	/**
	 * Combo box entry whose toString supplies the displayed text. Id -1 shows "All Threads"; any
	 * other id n shows "Thread n".
	 */
	class ThreadItem {
		int myThreadId;
		String myDescription;
		
		public ThreadItem(int threadID) {
			myThreadId = threadID;
			if(threadID == -1) {
				myDescription = "All Threads";
			} else {
				myDescription = "Thread " + threadID;
			}
		}
		
		public int getThreadId() {
			return myThreadId;
		}
		
		public String toString() {
			return myDescription;
		}
	}
	
	/**
	 * One instance is attached to each checkbox item, fixed to one column index and one table tag.
	 */
	class PopupItemListener implements ItemListener {
		private int colIndex;
		private int table;
		
		public PopupItemListener(int colIndex, int table) {
			this.colIndex = colIndex;
			this.table = table;
		}
		
		public void itemStateChanged(ItemEvent event) {
			if(DEBUG) System.out.println("itemStateChanged");
			// Unchecking an item hides its column and checking it restores the column. The
			// visibility flag is updated before the column model changes.
			boolean on = event.getStateChange() == ItemEvent.SELECTED;
			
			if(table == PROFILE_TABLE) {
				profileColStates[colIndex] = on;
				if(event.getItemSelectable() instanceof JCheckBoxMenuItem) {
					JCheckBoxMenuItem item = (JCheckBoxMenuItem)
						event.getItemSelectable();
					if(!on) {
						// The column is found by its header text, which works because columns
						// built from the model use their name as their identifier. For example, if
						// one of five columns is already hidden, unchecking a name shown at view
						// position 3 stores index 3.
						int toRemove = profileTable.getTable().getColumnModel().
							getColumnIndex(item.getText());
						TableColumn col =
							profileTable.getTable().getColumnModel().
							getColumn(toRemove);
						// The saved index is the view position at the moment of hiding, and the
						// same TableColumn object is stored. The column therefore returns with its
						// width and renderer.
						profileTable.getModel().addRemoved(item.getText(),
								new Column(item.getText(), toRemove, col));
							profileTable.getTable().getColumnModel().
							removeColumn(col);
					} else {
						Column col = profileTable.getModel().getRemoved(
								item.getText());
						// addColumn always appends at the end. moveColumn then returns the column
						// to its saved view index, or to the end where fewer columns are shown now.
						// For example, a column hidden at index 2 of 5 is re-added at index 4 and
						// moved back to 2.
						profileTable.getTable().getColumnModel().
							addColumn(col.getCol());
						int count = profileTable.getTable().getColumnModel().
							getColumnCount() - 1;
						profileTable.getTable().getColumnModel().
							moveColumn(count, Math.min(col.getIndex(), count));
					}
				}
			} else {
				// These are the trace table's flags. The steps for hiding and restoring match the
				// profile branch, so a restored column returns to min(saved index, last position).
				traceColStates[colIndex] = on;
				if(event.getItemSelectable() instanceof JCheckBoxMenuItem) {
					JCheckBoxMenuItem item = (JCheckBoxMenuItem)
						event.getItemSelectable();
					if(!on) {
						int toRemove = traceTable.getTable().getColumnModel().
							getColumnIndex(item.getText());
						TableColumn col =
							traceTable.getTable().getColumnModel().
							getColumn(toRemove);
						traceTable.getModel().addRemoved(item.getText(),
								new Column(item.getText(), toRemove, col));
							traceTable.getTable().getColumnModel().
							removeColumn(col);
					} else {
						Column col = traceTable.getModel().getRemoved(
								item.getText());
						traceTable.getTable().getColumnModel().
							addColumn(col.getCol());
						int count = traceTable.getTable().getColumnModel().
							getColumnCount() - 1;
						traceTable.getTable().getColumnModel().
							moveColumn(count, Math.min(col.getIndex(), count));
					}
				}
			}
		}
	}
	
	//Use this class to allow reordering of columns
	public class Column {
		/**
		 * name is the key under which the column is stored in the model's removed set. index is
		 * the view position when it was hidden, and col is the removed TableColumn instance, which
		 * addColumn puts back.
		 */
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

		public void setCol(TableColumn col) {
			this.col = col;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
