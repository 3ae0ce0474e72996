package edu.garvodor.hcs.ppw.vis.treetable;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.MetricData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <p>
 * The tree table shared by the Profile Table and the Tree Table: a table whose
 * first column is a tree of the nodes of a CallTree, one row per visible node.
 * Clicking a node's name expands or collapses it, and selecting a row highlights
 * its callsite in the source panel. The rows hold the threads' values combined by
 * the aggregation method, or those of the one thread chosen above the table.
 * </p>
 * <p>
 * The columns are the name, the callsite, the inclusive and exclusive times, the
 * calls, the subroutine calls, the smallest and largest inclusive time of a call,
 * and the exclusive value of each counter metric. Times follow the options
 * "time_units" and "total_display_method" (a percentage is of the root's
 * inclusive time), counts follow "count_units".
 * </p>
 */
public abstract class TreeTablePanel extends JPanel implements VisInterface
{
	static final String[] fixedColumns = {
		"Name", "Callsite", "Inclusive", "Exclusive", "Calls", "Subroutines",
		"Min inclusive", "Max inclusive"
	};
	/** Column widths of the text version; the counter columns take the last one. */
	static final int[] textWidths = { 40, 16, 14, 14, 10, 11, 14, 14, 12 };

	HighLevelPDM pdm;
	PPWUserOptions opts;
	PPWGUIInterface gui;

	/** The keys (see addRows) of the expanded nodes, each mapped to Boolean.TRUE. */
	HashMap expandedMap = new HashMap();

	/** The thread shown, or -1 for all threads combined. */
	int thread = -1;

	/** The visible rows, in order. */
	ArrayList rows = new ArrayList();

	/** The counter metrics: their names and their indices into the exclusive counters. */
	String[] counterNames = new String[0];
	int[] counterIndices = new int[0];

	JComboBox threadList;
	JTable table;
	TreeTableModel model;

	/** Returns the tree this visualization shows for the pdm. */
	abstract CallTree getTree(HighLevelPDM pdm);

	/** One visible node: its depth below the root and its key. */
	static class Row
	{
		CallTree node;
		int level;
		String key;

		Row(CallTree node, int level, String key)
		{
			this.node = node;
			this.level = level;
			this.key = key;
		}
	}

	public TreeTablePanel()
	{
		setLayout(new BorderLayout());

		threadList = new JComboBox();
		threadList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// the first item is all threads, then the threads by ID; emptying the list
				// leaves no selection
				if (threadList.getSelectedIndex() >= 0) {
					thread = threadList.getSelectedIndex() - 1;
					rebuild();
				}
			}
		});
		JPanel threadPanel = new JPanel();
		threadPanel.add(new JLabel("Thread "));
		threadPanel.add(threadList);

		model = new TreeTableModel();
		table = new JTable(model);
		table.setDefaultRenderer(Object.class, new CellRenderer());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				int r = table.rowAtPoint(e.getPoint());
				if (r >= 0 && table.columnAtPoint(e.getPoint()) == 0)
					toggle(r);
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				int r = table.getSelectedRow();
				if (!e.getValueIsAdjusting() && r >= 0)
					highlight((Row)rows.get(r));
			}
		});

		add(threadPanel, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public boolean isSourceVis()
	{
		return true;
	}

	public JPanel getVisPanel()
	{
		return this;
	}

	public boolean isTextVersionAvailable()
	{
		return true;
	}

	public void setGUI(PPWGUIInterface gui)
	{
		this.gui = gui;
	}

	/**
	 * A new pdm starts with only the root expanded and all threads shown; the same
	 * pdm again keeps both. Null options mean the defaults.
	 */
	public void initPDM(HighLevelPDM pdm, PPWUserOptions opts)
	{
		this.opts = (opts == null ? new PPWUserOptions() : opts);
		if (pdm != this.pdm) {
			expandedMap = new HashMap();
			expandedMap.put(rootKey(getTree(pdm)), Boolean.TRUE);
			thread = -1;
		}
		this.pdm = pdm;

		ArrayList names = new ArrayList();
		ArrayList indices = new ArrayList();
		for (int i=0; i<pdm.getMetrics(); i++) {
			MetricData md = pdm.getMetric(i);
			if (md.getCounterIndex() >= 0) {
				names.add(md.getName());
				indices.add(new Integer(md.getCounterIndex()));
			}
		}
		counterNames = (String[])names.toArray(new String[names.size()]);
		counterIndices = new int[indices.size()];
		for (int i=0; i<counterIndices.length; i++)
			counterIndices[i] = ((Integer)indices.get(i)).intValue();

		// Filling the list selects its first item and fires the listener, which would reset
		// the thread, so the thread is kept aside and selected again afterwards.
		int shown = thread;
		threadList.removeAllItems();
		threadList.addItem("All threads");
		for (int i=0; i<pdm.getThreads(); i++)
			threadList.addItem("Thread " + pdm.getRankFromThreadID(i));
		threadList.setSelectedIndex(shown + 1);

		model.fireTableStructureChanged();
		rebuild();
	}

	public void closePDM()
	{
		pdm = null;
		threadList.removeAllItems();
		rows = new ArrayList();
		model.fireTableDataChanged();
	}

	public void initExperimentSet(ExperimentSet es)
	{
		// no experiment set is used
	}

	public void notifySelectedRevision(String rev)
	{
		// no revision is used
	}

	public void notifyExperimentSetChanged()
	{
		// no experiment set is used
	}

	/** The pdm has combined the threads anew, so the values are read again. */
	public void notifyNewAggregationMethod()
	{
		rebuild();
	}

	public void notifyNewDisplayUnits()
	{
		rebuild();
	}

	public void notifySelected()
	{
		// nothing to update
	}

	public HashMap getExpandedMap()
	{
		return expandedMap;
	}

	public void setExpandedMap(HashMap map)
	{
		expandedMap = map;
	}

	/** Shows the rows of the expanded map. */
	public void restoreGUIState()
	{
		rebuild();
	}

	/** Builds the visible rows again and redraws the table. */
	void rebuild()
	{
		rows = new ArrayList();
		if (pdm != null) {
			CallTree root = getTree(pdm);
			addRows(rows, root, 0, rootKey(root), thread, false, 0.0);
		}
		model.fireTableDataChanged();
	}

	static String rootKey(CallTree root)
	{
		return "" + root.getStat().getSourceID();
	}

	/**
	 * Adds node to list, and below it its children if it is expanded or all is true.
	 * A node is left out, with its children, when it has no data for the thread or its
	 * inclusive time is below minPercent of the root's. A node's key is its parent's
	 * key, "/" and its source ID, with a "g" before the ID of a group of callsites.
	 */
	void addRows(ArrayList list, CallTree node, int level, String key, int tid, boolean all, double minPercent)
	{
		StatData sd = getStat(node, tid);
		if (sd == null || 100.0 * sd.getInclusiveTime() < minPercent * getTotal(tid))
			return;
		list.add(new Row(node, level, key));
		if (all || expandedMap.containsKey(key)) {
			for (int i=0; i<node.getChildren(); i++) {
				CallTree child = node.getChild(i);
				StatData csd = getStat(child, tid);
				String childKey = key + "/" + (child.hasNoCallsite() ? "g" : "")
					+ (csd == null ? "" : "" + csd.getSourceID());
				addRows(list, child, level + 1, childKey, tid, all, minPercent);
			}
		}
	}

	static StatData getStat(CallTree node, int tid)
	{
		return (tid < 0 ? node.getStat() : node.getStatForThreadID(tid));
	}

	/** The root's inclusive time for the thread, which percentages are of. */
	long getTotal(int tid)
	{
		return getStat(getTree(pdm), tid).getInclusiveTime();
	}

	/** Expands or collapses the node of the row, if it has children. */
	void toggle(int r)
	{
		Row row = (Row)rows.get(r);
		if (row.node.getChildren() == 0)
			return;
		if (expandedMap.containsKey(row.key))
			expandedMap.remove(row.key);
		else
			expandedMap.put(row.key, Boolean.TRUE);
		rebuild();
		table.getSelectionModel().setSelectionInterval(r, r);
	}

	/**
	 * Selects the next node after the selected row, in the order of the tree and from the top
	 * again, whose name holds the text, ignoring case; its parents are expanded. Returns whether
	 * one was found.
	 */
	public boolean find(String text)
	{
		if (pdm == null)
			return false;
		ArrayList all = new ArrayList();
		CallTree root = getTree(pdm);
		addRows(all, root, 0, rootKey(root), thread, true, 0.0);
		int start = 0;
		int sel = table.getSelectedRow();
		for (int i=0; sel >= 0 && i<all.size(); i++) {
			if (((Row)all.get(i)).key.equals(((Row)rows.get(sel)).key))
				start = i + 1;
		}
		for (int n=0; n<all.size(); n++) {
			Row row = (Row)all.get((start + n) % all.size());
			String name = pdm.getSourceOperationName(getStat(row.node, thread).getSourceID());
			if (name.toLowerCase().indexOf(text.toLowerCase()) >= 0) {
				for (int i = row.key.indexOf('/'); i >= 0; i = row.key.indexOf('/', i + 1))
					expandedMap.put(row.key.substring(0, i), Boolean.TRUE);
				rebuild();
				for (int r=0; r<rows.size(); r++) {
					if (((Row)rows.get(r)).key.equals(row.key)) {
						table.getSelectionModel().setSelectionInterval(r, r);
						table.scrollRectToVisible(table.getCellRect(r, 0, true));
					}
				}
				return true;
			}
		}
		return false;
	}

	void highlight(Row row)
	{
		if (gui == null || row.node.hasNoCallsite())
			return;
		int src = row.node.getStat().getSourceID();
		CallsiteData cs = pdm.getCallsite(pdm.getEffectiveSourceCallsiteID(src));
		if (cs != null)
			gui.highlight(cs);
	}

	int getColumns()
	{
		return fixedColumns.length + counterNames.length;
	}

	String getColumnName(int col)
	{
		return (col < fixedColumns.length ? fixedColumns[col] : counterNames[col - fixedColumns.length]);
	}

	/**
	 * Returns the text of a cell of the row for the thread. In the table, the name has
	 * a "+" before it when the node can be expanded and a "-" when it is.
	 */
	String getCell(Row row, int col, int tid, boolean inTable)
	{
		StatData sd = getStat(row.node, tid);
		int src = sd.getSourceID();
		switch (col) {
			case 0:
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<row.level; i++)
					sb.append("  ");
				if (inTable)
					sb.append(row.node.getChildren() == 0 ? "  "
						: (expandedMap.containsKey(row.key) ? "- " : "+ "));
				return sb.append(pdm.getSourceOperationName(src)).toString();
			case 1:
				if (row.node.hasNoCallsite())
					return "(" + row.node.getChildren() + " callsites)";
				return pdm.getSourceCallsiteString(src);
			case 2: return formatTime(sd.getInclusiveTime(), tid);
			case 3: return formatTime(sd.getExclusiveTime(), tid);
			case 4: return formatCount(sd.getCalls());
			case 5: return formatCount(sd.getSubroutineCalls());
			case 6: return formatTime(sd.getMinimumInclusiveTime(), tid);
			case 7: return formatTime(sd.getMaximumInclusiveTime(), tid);
			default:
				return formatCount(sd.getExclusiveCounters()[counterIndices[col - fixedColumns.length]]);
		}
	}

	/** The time in the unit of the options, or in percent of the thread's total. */
	String formatTime(long ns, int tid)
	{
		if (opts.getOption("total_display_method").equals("Percentage of total")) {
			long total = getTotal(tid);
			return new DecimalFormat("0.00").format(total > 0 ? 100.0 * ns / total : 0.0) + "%";
		}
		String unit = opts.getTimeUnit(ns);
		String pattern = (opts.getTimeUnits().equals("Seconds (scientific)") ? "0.00000E0" : "0.00000");
		return new DecimalFormat(pattern).format(PPWUserOptions.toUnit(ns, unit)) + " " + unit;
	}

	String formatCount(long n)
	{
		String units = opts.getOption("count_units");
		if (units.equals("Thousands"))
			return new DecimalFormat("0.00").format(n / 1000.0) + "K";
		if (units.equals("Millions"))
			return new DecimalFormat("0.00").format(n / 1000000.0) + "M";
		return "" + n;
	}

	/**
	 * Prints the tree of all threads combined; a summary leaves out the nodes under
	 * 1% of the total time, and the long form is followed by the tree of each thread.
	 */
	public void printResults(PrintStream out, int indentLevel, boolean wantSummary, boolean useTabs)
	{
		if (pdm == null) {
			VisUtilities.indent(out, indentLevel, useTabs);
			out.println("  (no profile data available)");
			return;
		}
		printTree(out, indentLevel, -1, wantSummary, useTabs);
		for (int t=0; !wantSummary && t<pdm.getThreads(); t++)
			printTree(out, indentLevel, t, wantSummary, useTabs);
	}

	void printTree(PrintStream out, int indentLevel, int tid, boolean wantSummary, boolean useTabs)
	{
		VisUtilities.indent(out, indentLevel, useTabs);
		if (tid < 0)
			out.println("All threads (" + opts.getOption("aggregation_method") + ")");
		else
			out.println("Thread " + pdm.getRankFromThreadID(tid));

		ArrayList list = new ArrayList();
		CallTree root = getTree(pdm);
		addRows(list, root, 0, rootKey(root), tid, true, (wantSummary ? 1.0 : 0.0));

		for (int r=-1; r<list.size(); r++) {
			VisUtilities.indent(out, indentLevel + 1, useTabs);
			for (int c=0; c<getColumns(); c++) {
				String s = (r < 0 ? getColumnName(c) : getCell((Row)list.get(r), c, tid, false));
				out.print(VisUtilities.expandString(s, textWidths[Math.min(c, textWidths.length - 1)], useTabs));
			}
			out.println();
		}
		out.println();
	}

	class TreeTableModel extends AbstractTableModel
	{
		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return getColumns();
		}

		public String getColumnName(int col)
		{
			return TreeTablePanel.this.getColumnName(col);
		}

		public Object getValueAt(int row, int col)
		{
			return getCell((Row)rows.get(row), col, thread, true);
		}
	}

	/** Names and callsites to the left, numbers to the right. */
	static class CellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			setHorizontalAlignment(column < 2 ? SwingConstants.LEADING : SwingConstants.TRAILING);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
