package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.CombinedTraceAnalysisEntry;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;

import java.io.IOException;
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
 * TraceTableModel holds the data for Trace Table.  If more columns need to be added,
 * add it to the cNames and cTypes arrays along with a 'case' statement that returns
 * the correct value by column index in getTraceEntryValue()
 */
public class TraceTableModel extends AbstractTableModel {

    /**
     * cNames, cTypes and cDesc are indexed by model column. They must stay the same length and in
     * the same order as the cases in getTraceEntryValue, and columnWidths is sized from cNames.
     */
    protected static String[] cNames = {
	"Time Start",
	"Time End",
	"Duration",
	"Matching Thread",
	"Matching Callsite",
	"Matching Timestamp",
        "Bottleneck Pattern"

    };

    protected static Class[] cTypes = {
	Long.class,
	Long.class,
	Long.class,
	Integer.class,
	String.class,
	Long.class,
	String.class
    };

    protected static String[] cDesc = {
	"Event start time",
	"Event end time",
	"Event duration",
	"Rank of matching program thread",
	"Callsite on matching program thread",
	"Timestamp of matching operation",
        "Description of this type of bottleneck"
    };

    private boolean DEBUG = false;

    private AnalysisDataManager adm;

    /** trace entries of the current view */
    private ArrayList traceEntries;

    /** currently displayed thread */
    private int threadID;

    /** currently selected analysis entry */
    private int profileEntry;

    /** column to sort by (default is zero, time start) */
    private int sortColumn = 0;
    
    /** Should we sort ascending or descending? */
    private boolean sortOrderDescending = false;
    
    private JTableHeader tableHeader;
    
    /** A list of column widths as seen by the user */
    private int[] columnWidths = new int[cNames.length];

    /** Initialize table as empty
     */
    public TraceTableModel() {
	adm = null; // AnalysisDataManager

	threadID = 0;
	// -1 means no profile entry is selected, so init loads no rows until setProfileEntry is
	// called.
	profileEntry = -1;

	traceEntries = new ArrayList();

	removed = new Hashtable();
    }


    public int getColumnCount() {
	if (DEBUG) System.out.println("Col count: " + cNames.length);
	return cNames.length;
    }

    public int getRowCount() {
	// Reports zero rows while no ADM is set, whatever the entry list holds.
	return (adm==null) ? 0 : traceEntries.size();
    }

    public String getColumnName(int col) {
	if(DEBUG) System.out.println("Col name: " + cNames[col]);
	return cNames[col];
    }

    /** Gets value from the trace entries at given row, column.
    */
    public Object getValueAt(int row, int col) {
	if (DEBUG) {
	    System.out.println("Value at: (" + row + ", " + col + ")");
	}
	
	if(adm == null) {
	    return new String("null");
	}

	if(traceEntries.size() == 0) {
	    return new String("empty");
	} else {
	    CombinedTraceAnalysisEntry ctae = (CombinedTraceAnalysisEntry)traceEntries.get(row);
	    

	    return getTraceEntryValue(ctae, col);
	    
	}
    }


    /**
     * Column numbers follow cNames. An unknown column, or a null entry, yields the string "NULL".
     */
    private Object getTraceEntryValue(CombinedTraceAnalysisEntry ctae, int col) {
	// special handling in case of null
	if (ctae == null)
	    return "NULL";

	switch(col) {
	case 0: return new Long(ctae.getTimeStart());
	case 1: return new Long(ctae.getTimeEnd());
	case 2: return new Long(ctae.getDuration());
	case 3: return getMatchingThreadRank(ctae.getMatchingThreadID());
	case 4: return getCallsiteString(ctae.getMatchingCallsiteID());
            // show timestamp only if there is one
 	case 5:
 	    long mts = ctae.getMatchingTimestamp();
            // A matching timestamp of 1 marks an entry that has no matching operation.
            if(mts == 1L) {
                return new String("N/A");
            } else {
                return new Long(mts);
            }
        case 6: return getBottleneckPatternName(ctae.getBottleckPatternID());
	}

	// if in doubt, return "NULL"
	return "NULL";
    }

    /** Returns rank of matching thread for identifying bottlenecks */
    private Integer getMatchingThreadRank(int matchingThreadID) {
	return new Integer(adm.getPDM().getRankFromThreadID(matchingThreadID));
    }

    /** Returns formatted text for Matching Callsite column 
	in form "<site filename base name>:<site line number>"
    */
    private String getCallsiteString(int callsiteID) {
	
	CallsiteData cd = adm.getPDM().getCallsite(callsiteID);
    
	/* get the callsite filename */
	int filenameID = cd.getFilenameID();
	// Gives text such as "foo.c:42", using the base name of the callsite file and its line number.
	String basename = FileUtilities.basename(adm.getPDM().getFilename(filenameID).getName());

	return basename + ":" + cd.getLine();
    }

    /** Returns the name of the bottleneck pattern */
    private String getBottleneckPatternName(int bottleneckPatternID) {
        return adm.getBottleneckPattern(bottleneckPatternID).getName();
    }
	
    public Class getColumnClass(int c) {
	if (DEBUG) System.out.println("Col class");
	return cTypes[c];
    }

    public boolean isCellEditable(int row, int col) {
	return false;
    }

    public void setValueAt(Object value, int row, int col) {
	if (DEBUG) System.out.println("Set Value");
    }


    /**
     * The list is cleared before any precondition is checked, so an early return leaves an empty
     * table rather than rows from the previous view. The new rows are not sorted here.
     */
    private void init() 
	throws IOException {

	if (DEBUG) System.out.println("init");

	// whenever a new initialize happens, clear out the old list
	traceEntries.clear();

	if(adm == null) {
            return;
        }

	if(threadID == -1 || profileEntry == -1) {
	    return;
	}

	// make sure ADM has the current thread 
	if(!adm.hasTraceAnalysisData(threadID)) { 
	    return;
	}

	// tell the ADM to read this area of trace data, which is the given thread in our
	// case, and surrounding the currently selected profile entry (if any).
	adm.setTraceAnalysisView(threadID, profileEntry);

	// now fill the array up with current entries
	int sz = adm.getTraceAnalysisEntriesInCurrentView();
	for(int i = 0; i < sz; ++i) {
	    traceEntries.add(adm.getTraceAnalysisEntryInCurrentView(i));
	}
    }
    

    public void setThread(int t) 
	throws IOException {
	this.threadID = t; 
	// A new thread drops the selected profile entry, so the table stays empty until a profile
	// entry is set again.
	profileEntry = -1;
	init();
	// Fired after init so the JTable reads the new rows and row count.
	fireTableDataChanged();
    }

    public int getThread() { return threadID; }


    public void setProfileEntry(int p) 
	throws IOException {
	this.profileEntry = p;
	init();
	fireTableDataChanged();
    }

    public int getProfileEntry() { return profileEntry; }


    public void setADM(AnalysisDataManager adm) 
	throws IOException {

	if (DEBUG) System.out.println("setADM");

        this.adm = adm;
	init();
	fireTableDataChanged();
    }


    /**
     * Remembers the removed columns so we can put them back.
     */
    private Hashtable removed;

    /**
     * Adds a columns that was removed to the removed column hashtable
     * @param key The name of the column
     * @param value The Column object represented the column removed
     */
    public void addRemoved(String key, AnalysisTablePanel.Column value) {
	// Keyed by column name. A second removal under the same name replaces the first.
	removed.put(key,value);
    }

    /**
     * Returns the removed column with this key value from the hashtable
     * @param key the column to look up
     * @return the removed column, or null if the column was not there
     */
    public AnalysisTablePanel.Column getRemoved(String key) {
	return (AnalysisTablePanel.Column)removed.get(key);
    }

    /** Save the column widths of the view into the internal columnWidths 
     * array
     */
    public void saveColumnWidths(TableColumnModel cm) {
        // Widths are stored by display position, not by model index. Slots past the displayed
        // count keep their earlier values.
        int displayedColumns = cm.getColumnCount();
        for(int i = 0; i < displayedColumns; ++i) {
            TableColumn column =cm.getColumn(i);
            columnWidths[i] = column.getWidth();
        }
    }

    /** Restore the column widths to the view from the columnWidths
     * array
     * @see saveColumnWidths
     */
    public void restoreColumnWidths(TableColumnModel cm) {
        int displayedColumns = cm.getColumnCount();
        for(int i = 0; i < displayedColumns; ++i) {
            TableColumn column =cm.getColumn(i);
            column.setPreferredWidth(columnWidths[i]);
        }
    }

    /** Resets the preferred width of every displayed column to 100
     */
    public void updateColumnWidths(TableColumnModel cm) {
        int displayedColumns = cm.getColumnCount();
        for(int i = 0; i < displayedColumns; ++i) {
            TableColumn column =cm.getColumn(i);
            column.setPreferredWidth(100);
        }
    }

    /** Installs a sortable header renderer on the given header, restoring the
     * original renderer of the previous header
     */
    public void setTableHeader(JTableHeader tableHeader) {
        // Puts back the renderer that was wrapped earlier. Calling this again with the same header
        // therefore unwraps it and wraps it once, and never nests two wrappers.
        if(this.tableHeader != null) {
            TableCellRenderer defaultRenderer = this.tableHeader.getDefaultRenderer();
            if(defaultRenderer instanceof SortableHeaderRenderer) {
                this.tableHeader.setDefaultRenderer((
                        (SortableHeaderRenderer)defaultRenderer).getTableCellRenderer());
            }            
        }

        this.tableHeader = tableHeader;
        if(this.tableHeader != null) {
            this.tableHeader.setDefaultRenderer(
                    new SortableHeaderRenderer(this.tableHeader.getDefaultRenderer(), this)
                    );
        }
    }


    // 
    // Sorting stuff
    //

    /**
     * @return the sortColumn
     */
    public int getSortColumn() {
        return sortColumn;
    }
    
    /**
     * @return Sort column ordering
     */
    public boolean isSortOrderDescending() {
        return sortOrderDescending;
    }
    
    /**
     * Toggle the sort order for the column
     * @param column
     */
    public void toggleSortColumn(int column) {
        // A newly chosen column starts descending, and choosing the same column again flips the
        // order. Only the state changes here; sortLastColumn or sortByColumn does the sorting.
        if(sortColumn != column){
            sortColumn = column; 
            sortOrderDescending = true;
        } else {
            sortOrderDescending = !sortOrderDescending;
        }
    }
    
    /**
     * Set the sort column
     * @param column the sortColumn to set
     */
    public void setSortColumn(int column) {
        sortColumn = column;
    }

    /** sorts data by given column
     */
    public void sortByColumn(int column) {

	if (DEBUG) System.out.println("sortByCol");

	// Only the column is changed here; the current direction is kept.
	sortColumn = column;
	Collections.sort(traceEntries, new TraceTableComparator());
	fireTableDataChanged();
    }

    /** Resorts the last column that was clicked by the user
     */
    public void sortLastColumn() {

	if (DEBUG) System.out.println("sortByCol");
	
	Collections.sort(traceEntries, new TraceTableComparator());
	fireTableDataChanged();
    }


    /**
     * Reads sortColumn and sortOrderDescending on every compare, so it follows the model's current
     * sort state.
     */
    private class TraceTableComparator implements Comparator {
	
        public int compare(Object o1, Object o2) {
            if(sortOrderDescending) {
                return -compareGeneral(o1, o2);
            } else {
                return compareGeneral(o1, o2);
            }
        }

	/** Generic comparison operator that assumes values of Comparable interface.
	    All we should have to do is get 2 objects from the table and figure out if the smaller
	    one is this or the param.
	*/
	private int compareGeneral(Object o1, Object o2) {

	    CombinedTraceAnalysisEntry ctae1 = (CombinedTraceAnalysisEntry)o1;
	    CombinedTraceAnalysisEntry ctae2 = (CombinedTraceAnalysisEntry)o2;
	    // "N/A" rows hold the timestamp 1, so they sort before every real one.
	    if(sortColumn == 5) return Long.compare(ctae1.getMatchingTimestamp(), ctae2.getMatchingTimestamp());
	    
	    Object oc1 = getTraceEntryValue(ctae1, sortColumn);
	    Object oc2 = getTraceEntryValue(ctae2, sortColumn);

	    // Values that are not both Comparable count as equal. Collections.sort is stable, so such
	    // rows keep their relative order.
	    if(oc1 instanceof Comparable && oc2 instanceof Comparable) {
		Comparable comp1 = (Comparable)oc1;
		Comparable comp2 = (Comparable)oc2;
		
		return comp1.compareTo(comp2);
	    } else {
		// no comparison possible
		return 0;
	    }
	}
    }

}
