package edu.garvodor.hcs.ppw.vis.arraydist;

import edu.garvodor.hcs.ppw.pdm.StaticarrayData;
import edu.garvodor.hcs.ppw.pdm.highlevel.EvaluationException;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExpressionEvaluator;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExpressionParser;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.pdm.highlevel.SimpleTokenizer;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.BorderLayout;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * How the elements of each shared static array are spread over the threads. The
 * array's size expression is evaluated with THREADS set to the run's number of
 * threads; blocks of block-size elements then go to the threads in turn, starting
 * with thread 0, and a block size of 0 puts the whole array on thread 0.
 * </p>
 */
public class ArrayDistPanel extends JPanel implements VisInterface
{
	static final String[] fixedColumns = {
		"Array", "Size expression", "Elements", "Block size", "Element size"
	};

	HighLevelPDM pdm;
	int threads;

	/** A String[] per array: the fixed columns, then the elements (and bytes) on each thread. */
	ArrayList rows = new ArrayList();

	AbstractTableModel model;

	public ArrayDistPanel()
	{
		model = new AbstractTableModel() {
			public int getRowCount()
			{
				return rows.size();
			}

			public int getColumnCount()
			{
				return fixedColumns.length + threads;
			}

			public String getColumnName(int col)
			{
				return getColumnTitle(col);
			}

			public Object getValueAt(int row, int col)
			{
				return ((String[])rows.get(row))[col];
			}
		};
		setLayout(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public String getVisName()
	{
		return "Array Distribution";
	}

	public String getVisDescription()
	{
		return "Elements of each shared array on each thread";
	}

	public boolean isSourceVis()
	{
		return false;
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
		// not needed
	}

	public void initPDM(HighLevelPDM pdm, PPWUserOptions opts)
	{
		this.pdm = pdm;
		update();
	}

	public void closePDM()
	{
		pdm = null;
		update();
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

	public void notifyNewAggregationMethod()
	{
		// the arrays do not depend on it
	}

	public void notifyNewDisplayUnits()
	{
		// no times or counts are shown
	}

	public void notifySelected()
	{
		// nothing to update
	}

	String getColumnTitle(int col)
	{
		return (col < fixedColumns.length ? fixedColumns[col] : "Thread " + (col - fixedColumns.length));
	}

	/** Works out the rows from the pdm's arrays; an expression that cannot be evaluated gives its error. */
	void update()
	{
		rows = new ArrayList();
		threads = (pdm == null ? 0 : pdm.getThreads());
		for (int i=0; pdm != null && i<pdm.getStaticarrays(); i++) {
			StaticarrayData sa = pdm.getStaticarray(i);
			String[] row = new String[fixedColumns.length + threads];
			row[0] = sa.getName();
			row[1] = sa.getSizeExpression();
			row[3] = "" + sa.getBlockSize();
			row[4] = "" + sa.getElementSize();
			try {
				int size = evaluate(sa.getSizeExpression(), threads);
				int[] dist = distribute(size, sa.getBlockSize(), threads);
				row[2] = "" + size;
				for (int t=0; t<threads; t++)
					row[fixedColumns.length + t] = dist[t] + " ("
						+ VisUtilities.bytesToString(dist[t] * sa.getElementSize()) + ")";
			} catch (EvaluationException e) {
				row[2] = "error: " + e.getMessage();
				for (int t=0; t<threads; t++)
					row[fixedColumns.length + t] = "";
			}
			rows.add(row);
		}
		model.fireTableStructureChanged();
	}

	/** Returns the value of the size expression with THREADS set. */
	static int evaluate(String expression, int threads) throws EvaluationException
	{
		ExpressionParser ep = new ExpressionParser(new SimpleTokenizer());
		ep.init(expression);
		ep.parse();
		ExpressionEvaluator ee = new ExpressionEvaluator();
		ee.addVariable("THREADS", threads);
		ee.init(ep.getParseRoot());
		return ee.getValue();
	}

	/** Returns the number of the size elements on each thread. */
	static int[] distribute(int size, int blockSize, int threads)
	{
		int[] dist = new int[threads];
		if (blockSize <= 0) {
			dist[0] = size;
			return dist;
		}
		int blocks = size / blockSize;
		for (int t=0; t<threads; t++)
			dist[t] = (blocks / threads + (t < blocks % threads ? 1 : 0)) * blockSize;
		// the last, partial block goes to the thread whose turn it is
		dist[blocks % threads] += size % blockSize;
		return dist;
	}

	/** Prints the table, one line per array; summary and long output are the same. */
	public void printResults(PrintStream out, int indentLevel, boolean wantSummary, boolean useTabs)
	{
		if (rows.isEmpty()) {
			VisUtilities.indent(out, indentLevel, useTabs);
			out.println("  (no shared static arrays)");
			return;
		}
		for (int r=-1; r<rows.size(); r++) {
			VisUtilities.indent(out, indentLevel, useTabs);
			for (int c=0; c<fixedColumns.length + threads; c++) {
				String s = (r < 0 ? getColumnTitle(c) : ((String[])rows.get(r))[c]);
				out.print(VisUtilities.expandString(s, (c < 2 ? 16 : 12), useTabs));
			}
			out.println();
		}
	}
}
