/*
 * Wraps an existing header renderer and adds an arrow icon to the header of the column the table
 * model is sorted by: down for descending, up for ascending. The constructor loads both icons
 * once. Each header paint first delegates to the wrapped renderer. If that result is a JLabel, the
 * model is then asked for its sort column and direction. View column indexes are converted to
 * model indexes, so the arrow stays on the sorted column after the user reorders columns.
 * getTableCellRenderer hands back the wrapped renderer so a model can reinstall it.
 */
package edu.garvodor.hcs.ppw.analysis.vis.table;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class SortableHeaderRenderer implements TableCellRenderer {
	private TableCellRenderer tableCellRenderer;
	AbstractTableModel tableModel;
	
	ImageIcon iconDown;
	ImageIcon iconUp;
	
	
	public TableCellRenderer getTableCellRenderer() {
		return tableCellRenderer;
	}
	
	public SortableHeaderRenderer(TableCellRenderer tableCellRenderer, AbstractTableModel tableModel) {
		this.tableCellRenderer = tableCellRenderer;
		this.tableModel = tableModel;
		
		String downImage = "resources/down.gif";
		String upImage = "resources/up.gif";
		
		iconDown = loadIcon(downImage);
		iconUp = loadIcon(upImage);
	}
	
	/**
	 * Looks the path up on the classpath first, so icons packaged with the classes are found; the
	 * same string is treated as a file-system path only when that lookup returns null.
	 */
	public ImageIcon loadIcon(String imgPath) {
		ClassLoader classLoader = getClass().getClassLoader();
		
		URL imgURL = classLoader.getResource(imgPath);
		
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			// fall back to loading the path directly from the file system
			return new ImageIcon(imgPath);
		}
	}
	
	
	
	
	public Component getTableCellRendererComponent(JTable table, Object value,
	                         boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = tableCellRenderer.getTableCellRendererComponent(table, value, isSelected,
		                                                              hasFocus, row, column);
		// Only a JLabel result can carry an icon; any other component is returned untouched.
		if (c instanceof JLabel) {
			JLabel l = (JLabel)c;
			// Putting the text left of the icon places the arrow after the column title.
			l.setHorizontalTextPosition(JLabel.LEFT);
			int modelColumn = table.convertColumnIndexToModel(column);
			
			// Any model that is neither a ProfileTableModel nor a MemLeakTableModel is cast to
			// TraceTableModel in the final branch.
			if(tableModel instanceof ProfileTableModel) {
				if (modelColumn == ((ProfileTableModel)tableModel).getSortColumn()) {
					if (((ProfileTableModel)tableModel).isSortOrderDescending()) {
						l.setIcon(iconDown);
					} else {
						l.setIcon(iconUp);
					}
				} else {
					// The wrapped renderer may reuse one label for every header cell, so the icon
					// must be cleared explicitly or another column's arrow would remain.
					l.setIcon(null);
				}
			} else if(tableModel instanceof MemLeakTableModel) {
				if (modelColumn == ((MemLeakTableModel)tableModel).getSortColumn()) {
					if (((MemLeakTableModel)tableModel).isSortOrderDescending()) {
						l.setIcon(iconDown);
					} else {
						l.setIcon(iconUp);
					}
				} else {
					l.setIcon(null);
				}
			} else { // TraceTableModel
				if (modelColumn == ((TraceTableModel)tableModel).getSortColumn()) {
					if (((TraceTableModel)tableModel).isSortOrderDescending()) {
						l.setIcon(iconDown);
					} else {
						l.setIcon(iconUp);
					}
				} else {
					l.setIcon(null);
				}
			}
		}
		
		return c;
	}
}
