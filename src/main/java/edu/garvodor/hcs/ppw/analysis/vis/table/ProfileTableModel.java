package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.analysis.EventTypeMapper;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntry;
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
 * ProfileTableModel is an extension of AbstractTableModel which 
 * provides a TableModel for the ProfileAnalysisTable
 */
public class ProfileTableModel extends AbstractTableModel
{
    /** Column names */
    protected static String[] cNames = { "Name", "Type", "Calls", 
                                         "Trace Entries", "Callsite", 
                                         "Average Time", "Max Time", "Min Time",
                                         "Expected Time"
                                       };
    /** Column types */
    protected static Class[] cTypes = { String.class, String.class, Integer.class, Integer.class, String.class,
                                        Long.class, Long.class, Long.class, Long.class };
    /** Column descriptions */
    protected static String[] cDesc = { 
	"The name of this entry", 
	"This entry's type",
	"The number of corresponding trace entries",
	"",
	"",
	"",
	"",
	"",
	""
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
    private ArrayList profileEntries;
    /** EventType-Mapper object */
    private EventTypeMapper etm;
    /**
     * Constructor.
     */
    public ProfileTableModel() 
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
	this.profileEntries = new ArrayList();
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
	return this.profileEntries.size();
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
        ProfileAnalysisEntry p = 
		(ProfileAnalysisEntry) this.profileEntries.get(row);
	long time;
	switch (col)
        {
        case 0: // Name
            return new String(p.getName());
        case 1: //PE type
            return this.etm.getEventTypeName(p.getEntryType());
        case 2: //Calls
            // The long count is narrowed to int, so values above Integer.MAX_VALUE wrap. For
            // example, 2147483648 shows as -2147483648. Sorting uses the full Long.
            return new Integer(Long.valueOf(p.getCalls()).intValue());
        case 3: //TAE
            return new Integer(Long.valueOf(p.getTraceAnalysisEntries()).intValue());
	case 4: //Callsite
	    // Shown as filename:line, but sorting uses the numeric callsite ID, so rows follow ID
	    // order rather than text order.
	    return this.getCallsiteString(p.getCallsiteID());
        case 5: //Average time
            return new Long(p.getAverageTime());
        case 6: //Max time
            // Zero is shown as "N/A" and any other value is boxed as Long. Sorting still sees 0,
            // so "N/A" rows sort with the smallest times.
            time = p.getMaximumTime();
            return time == 0 ? "N/A" : time;
        case 7: //Min time
            time = p.getMinimumTime();
            return time == 0 ? "N/A" : time;
        case 8: //Expected time
            time = p.getExpectedTime();
            return time == 0 ? "N/A" : time;
        }
        
	// An unknown column index yields the text "NULL".
	return "NULL";
    }

    /**
     * Returns the ID of the entry at the given row
     * @param row   index of the row to get the id for
     * @return ID of the entry at the given row
     */
    public int getEntryID(int row)
    {
	if(DEBUG) System.out.println("getEntryID: " + row);
	// -1 signals that no ADM is loaded.
	if(this.adm == null)
            return -1;
        ProfileAnalysisEntry p = 
		(ProfileAnalysisEntry) this.profileEntries.get(row);
	return p.getEntryID();
    }

    /**
     * Returns the callsite of the entry at the given row
     * @param row   index of the row to get callsite for
     * @return callsite of the entry at the given row
     */
    public int getCallsite(int row)
    {
	if(DEBUG) System.out.println("getCallsite: " + row);
	if(this.adm == null)
            return -1;
        ProfileAnalysisEntry p = 
		(ProfileAnalysisEntry) this.profileEntries.get(row);
	return p.getCallsiteID();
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
	this.profileEntries.clear();
	if (adm == null)
        {
	    return;
        }
	else if (!adm.hasProfileAnalysisData())
        {
	    return;
        }
	else if (this.threadID == -1)
        {
            int threads = adm.getSysSize();
            for (int i = 0; i < threads; i++)
	    {
                for (int j = 0; j < this.adm.getProfileAnalysisEntries(i); j++)
		{
		    this.profileEntries.add(this.adm.getProfileAnalysisEntry(i,j));
		} // for
	    } // for
	}
	else
        {
            // Entries of the one selected thread, in ADM order.
            for (int i = 0; i < this.adm.getProfileAnalysisEntries(this.threadID); i++)
	    {
		this.profileEntries.add(this.adm.getProfileAnalysisEntry(this.threadID, i));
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
     * Returns an ArrayList of all the ProfileAnalysisEntries
     * which we're using
     * @return an ArrayList of all the ProfileAnalysisEntries
     *         which we're using
     */
    public ArrayList getProfileEntries()
    {
        // Returns the live list, not a copy. Changes made through it reach the table without a
        // change event.
        return this.profileEntries;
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
    public void addRemoved(String key, AnalysisTablePanel.Column col)
    {
	// Hashtable throws NullPointerException on a null key or column.
	this.removed.put(key, col);
    }

    /**
     * gets a col from removed
     */
    public AnalysisTablePanel.Column getRemoved(String key)
    {
	return (AnalysisTablePanel.Column)this.removed.get(key);
    }

    /**
     * set table header (ie we need to listen to mouse events for sorting)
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
	    // Wraps whatever renderer the new header currently has.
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
	// A new column starts descending and the same column flips direction. This does not re-sort.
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
	Collections.sort(this.profileEntries, 
			 new ProfileTableComparator());
	fireTableDataChanged();
    }
    
    /** Sort by the last sorted column, and maintain sort order */
    public void sortLastColumn()
    {
	if(DEBUG) System.out.println("sortByCol");
	Collections.sort(this.profileEntries, 
			 new ProfileTableComparator());
	fireTableDataChanged();
    }

    /**
     * A comparator class for our table model to use
     */
    private class ProfileTableComparator implements Comparator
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
	    ProfileAnalysisEntry p1 = (ProfileAnalysisEntry) o1;
	    ProfileAnalysisEntry p2 = (ProfileAnalysisEntry) o2;

	    // Names are compared directly; a null name throws NullPointerException.
	    if (sortColumn == 0) {
		String s1 = p1.getName();
		String s2 = p2.getName();
		return s1.compareTo(s2);
            }

	    Object oc1, oc2;
	    oc1 = getProfileValue(p1, sortColumn);
	    oc2 = getProfileValue(p2, sortColumn);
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

	/** Using the ProfileAnalysisEntry p, get value from column col */
	private Object getProfileValue(ProfileAnalysisEntry p, int col)
	{
	   // A null entry sorts as -1.
	   if (p == null) return new Integer(-1);
	   
	   switch (col)
           {
	   case 0: // Name
	       return new String(p.getName());
	   case 1: // Type
	       // Types sort by their mapped name text, not by type code.
	       return etm.getEventTypeName(p.getEntryType());
	   case 2: // Calls
	       // Compared as Long, so counts past the int range still order correctly.
	       return new Long(p.getCalls());
	   case 3: // Trace Entries
	       return new Long(p.getTraceAnalysisEntries());
	   case 4: // Callsite
	       return new Integer(p.getCallsiteID());
	   case 5: // Average Time
	       return new Long(p.getAverageTime());
	   case 6: // Max Time
	       return new Long(p.getMaximumTime());
	   case 7: // Min Time
	       return new Long(p.getMinimumTime());
	   case 8: // Expected Time
	       return new Long(p.getExpectedTime());
	   }

	   return "NULL";
	}
    }
}
