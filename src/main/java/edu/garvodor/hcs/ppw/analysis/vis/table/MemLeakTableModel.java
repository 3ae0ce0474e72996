package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.analysis.EventTypeMapper;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * MemLeakTableModel is an extension of AbstractTableModel which 
 * provides a TableModel for memory leak analysis entries
 */
public class MemLeakTableModel extends AbstractTableModel
{
    /** Column names */
    protected static String[] cNames = { "Name", "Callsite", "Total Size (bytes)", "Number"
                                       };
    /**
     * Column types. Order must match cNames and the column numbers used in getValueAt and the
     * comparator.
     */
    protected static Class[] cTypes = { String.class, String.class, String.class, Integer.class };
    /** Column descriptions */
    protected static String[] cDesc = { 
	"The name of this entry", 
	"",
	"Total size of leak for this call",
	"Number of times leak happens for this call"
    };
    /**
     * Per-instance flag that is off, so every debug print below is skipped unless this is changed.
     */
    private boolean DEBUG = false;
    
    /** Default thread ID to use */
    public static int DEFAULT_THREAD = 0;
    /** Local Analysis Data Manager */
    private AnalysisDataManager adm;
    /** Thread ID to work with */
    private int threadID;
    /** Which column is sorted */
    private int sortColumn;
    /** Should we reverse sort order? */
    private boolean sortOrderDescending;
    /** The JTableHeader that we're associated with */
    private JTableHeader tableHeader;
    /** to save column widths */
    private int columnWidths[];
    /** Hashtable of removed columns */
    private Hashtable removed;
    /** Stores all the entries in this ArrayList for sorting */
    private ArrayList memLeakEntries;
    /** EventType-Mapper object */
    private EventTypeMapper etm;

    /**
     * Constructor.
     */
    public MemLeakTableModel() 
    {
        // The model starts with no ADM, so it shows zero rows until setADM is called.
        this.etm = new EventTypeMapper();
	this.adm = null;
	this.threadID = this.DEFAULT_THREAD;
	this.sortColumn = 0;
	this.sortOrderDescending = false;
	// One saved width per model column; a width stays 0 until saveColumnWidths fills it.
	this.columnWidths = new int[this.cNames.length];
	for (int i = 0; i < this.columnWidths.length; i++)
	{
	    this.columnWidths[i] = 0;
	}
	this.removed = new Hashtable();
	this.memLeakEntries = new ArrayList();
    }

    /**
     * Called to get the number of columns the new table creator thingie
     */
    public int getColumnCount()
    {
	if(DEBUG) System.out.println("Col count: " + cNames.length);
	return cNames.length;
    }
    
    /**
     * Called to get the number of rows the new table creator thingie
     */
    public int getRowCount()
    {
	if(DEBUG) System.out.println("Row count");
	if(this.adm == null)
	    return 0;
	return this.memLeakEntries.size();
    }

    /**
     * Called to get the name of given column the new table creator thingie
     */
    public String getColumnName(int col) 
    {
	if(DEBUG) System.out.println("Col name: " + cNames[col]);
        return cNames[col];
    }

    /**
     * Called to get the value at a given row, col
     */
    public Object getValueAt(int row, int col)
    {
	if(DEBUG) System.out.println("Value at: (" + row + ", " + col + ")");
	// Without an ADM a cell yields the text "null" rather than a null reference.
	if(this.adm == null)
	    return new String("null");
        // The row indexes the list in its current sorted order. A row past the end throws
        // IndexOutOfBoundsException.
        MemAnalysisEntry p = (MemAnalysisEntry) this.memLeakEntries.get(row);
	switch (col)
        {
        case 0: // Name
            return p.eventName;
        case 1: //Callsite
            return this.getCallsiteString(p.callsiteId);
        case 2: //Total size
            // Size is shown as text, matching the String type declared for this column. Sorting
            // still uses the Long from getValue, so 900 sorts before 4096 even though "900" would
            // follow "4096" as text.
            return Long.toString(p.size);
        case 3: //Number
            return new Integer(p.number);
        }
        
	// An unknown column index yields the text "NULL".
	return "NULL";
    }

    /**
     * Returns the callsite of the entry at the given row
     * @param row   index of the row to get callsite for
     * @return callsite of the entry at the given row
     */
    public int getCallsite(int row)
    {
	if(DEBUG) System.out.println("getCallsite: " + row);
	// -1 signals that no ADM is loaded.
	if(this.adm == null)
            return -1;
        MemAnalysisEntry p = (MemAnalysisEntry) this.memLeakEntries.get(row);
	return p.callsiteId;
    }

    /**
     * Returns a String representation of the callsite value, in the
     * form filename:line
     * @param callsiteID   the callsite identifier
     * @return a String representation of the given callsite value
     */
    private String getCallsiteString(int callsiteID)
    {
	// Builds the file's basename, a colon, then the line. For example, line 42 of foo.c gives
	// "foo.c:42".
	CallsiteData cd = this.adm.getPDM().getCallsite(callsiteID);
	int filenameID = cd.getFilenameID();
	String basename = FileUtilities.basename(this.adm.getPDM().getFilename(filenameID).getName());
	return basename + ":" + cd.getLine();
    }

    /**
     * Returns the class of the values in the given column
     */
    public Class getColumnClass(int c) 
    {
	if(DEBUG) System.out.println("Col class");
        return cTypes[c];
    }

    /**
     * Cells are never editable
     */
    public boolean isCellEditable(int row, int col) 
    {
        return false;
    }

    /**
     * Rejects every edit, the table is read-only
     */
    public void setValueAt(Object value, int row, int col) 
    {
	if(DEBUG) System.out.println("Set Value");
	// Throws even though isCellEditable already refuses edits, so a direct call fails loudly.
	throw new IllegalArgumentException("Table is not editable");
    }

    /**
     * initializes our table
     */
    private void init()
    {
	if(DEBUG) System.out.println("init");
	// Cleared first so that every early return leaves an empty list rather than stale rows.
	this.memLeakEntries.clear();
	if (adm == null)
        {
	    return;
        }
	// A single thread with no leak data gives an empty table. Thread -1 skips this check.
	if (this.threadID != -1 && !adm.hasMemLeakAnalysisData())
        {
	    return;
        }
	// Thread -1 means all threads. Entries are appended thread by thread, from 0 to
	// getSysSize()-1.
	if (this.threadID == -1)
        {
            int threads = adm.getSysSize();
            for (int i = 0; i < threads; i++)
	    {
                for (int j = 0; j < this.adm.getMemLeakAnalysisEntries(i); j++)
		{
		    this.memLeakEntries.add(this.adm.getMemLeakAnalysisEntry(i,j));
		} // for
	    } // for
	}
	else
        {
            for (int i = 0; i < this.adm.getMemLeakAnalysisEntries(this.threadID); i++)
	    {
		this.memLeakEntries.add(this.adm.getMemLeakAnalysisEntry(this.threadID, i));
	    } // for
	} // else
    }

    /**
     * Sets the thread number that we're working with
     * @param t   thread ID
     */
    public void setThread(int t)
    {
	this.threadID = t;
	// The rebuilt list is in ADM order; call sortLastColumn to reapply the sort.
	this.init();
	fireTableDataChanged();
    }

    /**
     * Returns the thread number that we're working with
     * @return thread ID
     */
    public int getThread()
    {
	return this.threadID;
    }

    /**
     * Returns an ArrayList of all the MemLeakAnalysisEntries
     * which we're using
     * @return an ArrayList of all the MemLeakAnalysisEntries
     *         which we're using
     */
    public ArrayList getMemLeakEntries()
    {
        // Returns the live list, not a copy. Changes made through it reach the table without a
        // change event.
        return this.memLeakEntries;
    }

    /**
     * Sets the (defined) ADM to work with.  Must be called first whenever
     * new data is loaded, etc
     * @param adm   the AnalysisDataManager which has all the juicy data
     */
    public void setADM(AnalysisDataManager adm)
    {
	if(DEBUG) System.out.println("setADM");
	// A null ADM is accepted and empties the table.
	this.adm = adm;
	this.init();
	fireTableDataChanged(); // assume data changed
    }

    /**
     * Does nothing; renderers are not changed by this model
     */
    public void updateRenderers(TableCellRenderer cr)
    {
    }

    /**
     * Saves the column widths
     */
    public void saveColumnWidths(TableColumnModel cm)
    {
	// Widths are stored by display position, not model index. Restoring after columns move applies
	// them by position.
	int displayedColumns = cm.getColumnCount();
	for (int i = 0; i < displayedColumns; i++)
	{
	    TableColumn column = cm.getColumn(i);
	    this.columnWidths[i] = column.getWidth();
	} // for
    }
    
    /**
     * Re-stores the column widths
     */
    public void restoreColumnWidths(TableColumnModel cm)
    {
	int displayedColumns = cm.getColumnCount();
	for (int i = 0; i < displayedColumns; i++)
	{
	    TableColumn column = cm.getColumn(i);
	    column.setPreferredWidth(this.columnWidths[i]);
	} // for
    }

    /**
     * Updates the column widths
     */
    public void updateColumnWidths(TableColumnModel cm)
    {
	int displayedColumns = cm.getColumnCount();
	for (int i = 0; i < displayedColumns; i++)
	{
	    TableColumn column = cm.getColumn(i);
	    // The first displayed column gets 200 and every other column gets 100.
	    column.setPreferredWidth( i == 0 ? 200 : 100);
	} // for
    }

    /**
     * adds a new col to removed
     */
    public void addRemoved(String key, MemLeakAnalysisTablePanel.Column col)
    {
	// Hashtable throws NullPointerException on a null key or column.
	this.removed.put(key, col);
    }

    /**
     * gets a col from removed
     */
    public MemLeakAnalysisTablePanel.Column getRemoved(String key)
    {
	return (MemLeakAnalysisTablePanel.Column)this.removed.get(key);
    }

    /**
     * set table header(ie we need to listen to mouse events for sorting)
     */
    public void setTableHeader(JTableHeader tableHeader) 
    {
	// Is this necessary on the way out?
	if (this.tableHeader != null) 
        {
	    // Unwraps the earlier sortable renderer so that wrappers do not stack when a header is set
	    // again.
	    TableCellRenderer defaultRenderer = this.tableHeader.getDefaultRenderer();
	    if (defaultRenderer instanceof SortableHeaderRenderer)
            {
		this.tableHeader.setDefaultRenderer(((SortableHeaderRenderer)defaultRenderer).getTableCellRenderer());
	    } // if
	} // if
	this.tableHeader = tableHeader;
	if (this.tableHeader != null)
        {
	    this.tableHeader.setDefaultRenderer(
		  new SortableHeaderRenderer(this.tableHeader.getDefaultRenderer(), this));
	}
    }
    
    /** Returns the column currently sorted by */
    public int getSortColumn() 
    {
	return this.sortColumn;
    }

    /** 
     * Returns the current sort order:
     * true = descending, false = ascending
     */
    public boolean isSortOrderDescending()
    {
	return this.sortOrderDescending;
    }

    /**
     * Change the value of whether or not column is sorted, and sort order
     * @param column -- column to set sorting to
     */
    public void toggleSortColumn(int column) 
    {
	// A new column starts descending and the same column flips direction. Clicking column 2 twice
	// gives descending, then ascending. This does not re-sort.
	if (this.sortColumn != column)
        {
	    this.sortColumn = column;
	    this.sortOrderDescending = true;
        }
	else
        {
	    this.sortOrderDescending = !this.sortOrderDescending;
        }
    }

    /**
     * Sort the table by the given column
     * @param column -- column to sort by
     */
    public void sortByColumn(int column)
    {
	if(DEBUG) System.out.println("sortByCol");
	// Keeps the current direction; only the column changes.
	this.sortColumn = column;
	Collections.sort(this.memLeakEntries, 
			 new MemLeakTableComparator());
	fireTableDataChanged();
    }
    
    /** Sort by the last sorted column, and maintain sort order */
    public void sortLastColumn()
    {
	if(DEBUG) System.out.println("sortByCol");
	Collections.sort(this.memLeakEntries, 
			 new MemLeakTableComparator());
	fireTableDataChanged();
    }

    /**
     * A comparator class for our table model to use
     */
    private class MemLeakTableComparator implements Comparator
    {
	/** Compares two entries, honouring the sort order */
	public int compare(Object o1, Object o2) 
        {
	    if (sortOrderDescending)
            {
		// Negating the result reverses the order without needing a second comparator.
		return -compareGeneral(o1, o2);
	    } 
	    else
            {
		return compareGeneral(o1, o2);
	    } // else
        }
	
	/** Compares two entries by the sorted column */
	private int compareGeneral(Object o1, Object o2)
        {
	    MemAnalysisEntry p1 = (MemAnalysisEntry) o1;
	    MemAnalysisEntry p2 = (MemAnalysisEntry) o2;

	    // Names are compared directly; a null eventName throws NullPointerException.
	    if (sortColumn == 0) {
		String s1 = p1.eventName;
		String s2 = p2.eventName;
		return s1.compareTo(s2);
            }

	    Object oc1, oc2;
	    oc1 = getValue(p1, sortColumn);
	    oc2 = getValue(p2, sortColumn);
	    // Values that are not Comparable tie. Collections.sort is stable, so those rows keep their
	    // relative order.
	    if (oc1 instanceof Comparable && oc2 instanceof Comparable)
            {
		Comparable comp1 = (Comparable)oc1;
		Comparable comp2 = (Comparable)oc2;
		return comp1.compareTo(comp2);
	    } // if
	    else
            {
		return 0;
	    } // else
	}

	/** Using the MemAnalysisEntry p, get value from column col */
	private Object getValue(MemAnalysisEntry p, int col)
	{
	   // A null entry sorts as -1.
	   if (p == null) return new Integer(-1);
	   
	   switch (col)
           {
	   case 0: // Name
	       return p.eventName;
	   case 1: // Callsite
	       return new Integer(p.callsiteId);
	   case 2: // Total Size
	       // Boxed as Long so that total size sorts numerically.
	       return new Long(p.size);
	   case 3: // Number
	       return new Integer(p.number);
	   }

	   return "NULL";
	} // getValue
    }
}
