/*
 * Adapts Swing's DefaultCellEditor, which wraps a text field, check box or combo box, to the list
 * editor interface; the no-argument constructor wraps a new text field, and
 * getListCellEditorComponent loads the cell value into the wrapped component through the delegate
 * before returning it.
 */
package com.bellelor.swing.list.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

public class DefaultListCellEditor extends DefaultCellEditor implements ListCellEditor {

    public DefaultListCellEditor() {
        this(new JTextField());
    }

    public DefaultListCellEditor(JCheckBox checkBox) {
        super(checkBox);
    }

    public DefaultListCellEditor(final JComboBox comboBox) {
        super(comboBox);
    }

    public DefaultListCellEditor(final JTextField textField) {
        super(textField);
    }

    @Override
    public Component getListCellEditorComponent(final JList list, final Object value, final boolean isSelected, final int index) {
        delegate.setValue(value);
        // Copying the list's font makes the editor text match the rendered cells.
        editorComponent.setFont(list.getFont());
        return editorComponent;
    }
}
