package com.bellelor.wrt.swing.errors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table cell renderer for error messages that outlines the selected
 * message and shows the error message as tooltip.
 */
public class ErrorTableCellRenderer extends DefaultTableCellRenderer {

	private LineBorder selectedMessageBorder = null;
	private static final int BORDER_WIDTH = 1;
	
	/**
	 * Returns the border for the selected message, recreated when the
	 * table's selection color changes.
	 */
	protected Border getSelectedMessageBorder(JTable table) {
		// The cached rounded border is reused until the selection background changes.
		Color color = table.getSelectionBackground();
		if ( selectedMessageBorder == null ||
				!selectedMessageBorder.getLineColor().equals(color) )
			selectedMessageBorder = new LineBorder(color,
					BORDER_WIDTH, true);
		return selectedMessageBorder;
	}
	
	/**
	 * Same width as the selected outline, so cell content does not shift when the outline appears.
	 */
	private Border normalBorder = BorderFactory.createEmptyBorder(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);
	
	/**
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		TableModel model = table.getModel();
		Component returns = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
				column);
		// Set on every call because one renderer component is reused for all cells.
		Border border = normalBorder; 
		if ( model instanceof ErrorTableModel ) {
			ErrorTableModel errorModel = (ErrorTableModel)model;
			if ( errorModel.isSelectedMessage(value, row, column) ) {
				border = getSelectedMessageBorder(table);
			}
			SourceError error = errorModel.getError(row);
			((JComponent)returns).setToolTipText(error != null ? error.getMessage() : null);
		}
		((JComponent)returns).setBorder(border);
		
		return returns;
	}

}
