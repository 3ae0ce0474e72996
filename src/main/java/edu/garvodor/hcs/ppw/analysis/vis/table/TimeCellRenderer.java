/*
 * Renders time values in table cells, treating Long values as nanoseconds and converting them to
 * the unit chosen in the user options. DefaultTableCellRenderer calls setValue for each cell.
 * setValue builds one locale-default DecimalFormat and reuses it across calls. Integer and String
 * values are shown as they are, and any other value leaves the cell blank.
 */
package edu.garvodor.hcs.ppw.analysis.vis.table;

import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** A subclass of DefaultTableCellRenderer that formats numbers nicely */
public class TimeCellRenderer extends DefaultTableCellRenderer {
    /** String formatter for numbers */
    private DecimalFormat formatter;

    /** user options */
    private PPWUserOptions userOptions;

    private static final String MICRO_SYMBOL = "\u00B5";    

    public TimeCellRenderer(PPWUserOptions userOptions) {
        this.userOptions = userOptions;
    }
    
    public void setValue(Object value) {

	// Created once and shared; every Long branch reapplies its own pattern because an earlier call
	// may have left the scientific pattern in place.
	if (formatter==null) {
	    formatter = (DecimalFormat)NumberFormat.getInstance();
	    formatter.applyPattern("#,##0.00");
	}

	if(value instanceof Long) {
            double val = ((Long)value).doubleValue();

            // A missing options object falls back to seconds. Example: 1,234,567,890 ns becomes
            // 1.23457 s.
            if(userOptions == null || userOptions.getTimeUnits().equals("Seconds")) {
                // Seconds is the default
                val *= 0.000000001; // nanoseconds
                formatter.applyPattern("#,##0.00000");
                setText(formatter.format(val) + " s");
            } else if(userOptions.getTimeUnits().equals("Seconds (scientific)")) {
                val *= 0.000000001; // nanoseconds
                // Example: 1,500,000,000 ns becomes 1.5, printed as 1.50000E0 s.
                formatter.applyPattern("0.00000E0");

                setText(formatter.format(val) + " s");
            } else if(userOptions.getTimeUnits().equals("Milliseconds")) {
                val *= 0.000001; // nanoseconds
                formatter.applyPattern("#,##0.00000");
                setText(formatter.format(val) + " ms");
            } else if(userOptions.getTimeUnits().equals("Microseconds")) {
                val *= 0.001; // nanoseconds
                formatter.applyPattern("#,##0.00000");
                setText(formatter.format(val) + " " + MICRO_SYMBOL + "s");                
            } else { // Automatic
                // Format values based on the magnitude
                formatter.applyPattern("#,##0.00000");

                // Any unit string not matched above lands in this branch. Example: 750,000 ns
                // exceeds 500,000 and shows 0.75000 ms, while exactly 500,000 ns is not greater
                // and shows 500.00000 µs.
                if(val > 500000000) {             // 0.5 seconds
                    val *= 0.000000001; // nanoseconds
                    setText(formatter.format(val) + " s"); 
                } else if(val > 500000) {         // 0.5 milliseconds
                    val *= 0.000001; // nanoseconds                
                    setText(formatter.format(val) + " ms"); 
                } else {
                    val *= 0.001; // nanoseconds  
                    setText(formatter.format(val) + " " + MICRO_SYMBOL + "s"); 
                }
            }

	} else if(value instanceof Integer) {
	    setText(String.valueOf(value));
	} else if(value instanceof String) {
	    setText(String.valueOf(value));
	} else {
	    setText("");
	    // Returning here skips the alignment below, so the component keeps whatever alignment it
	    // had from the previous cell.
	    return;
	}
	setHorizontalAlignment(SwingConstants.TRAILING);
    }
}
