package com.bellelor.swing.list.editor;

import java.awt.Component;

import javax.swing.CellEditor;
import javax.swing.JList;

/**
 * The editor of a cell of a JList, as TableCellEditor is for a JTable.
 */
public interface ListCellEditor extends CellEditor {

    /**
     * Returns the component that edits the value of the cell at index.
     */
    Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index);
}
