package com.bellelor.swing.list.editor;

import javax.swing.ListModel;

/**
 * A ListModel whose elements an EditableList can edit, as a TableModel's cells are.
 */
public interface MutableListModel extends ListModel {

    boolean isCellEditable(int index);

    /**
     * Takes the value edited for the element at index.
     */
    void setValueAt(Object value, int index);
}
