/*
 * Edits a list cell in place. editCellAt asks the ListCellEditor for a component, lays it over the
 * cell as a child of the list and registers the list as the editor's listener. When the editor
 * stops, editingStopped writes the editor's value to the MutableListModel at the index saved at
 * the start. Stopping and cancelling both end in removeEditor, which undoes every listener and
 * child that was added. editorComponent and editingIndex hold the editing state and are set and
 * cleared together.
 */
package com.bellelor.swing.list.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * A JList whose cells are edited in place by a ListCellEditor, as a JTable's are. The value
 * edited goes to the model, which must be a MutableListModel.
 */
public class EditableList extends JList implements CellEditorListener {

    private ListCellEditor listCellEditor;
    private Component editorComponent;
    private int editingIndex = -1;

    public void setListCellEditor(ListCellEditor editor) {
        listCellEditor = editor;
    }

    public boolean isEditing() {
        return editorComponent != null;
    }

    /**
     * Starts editing the cell at index: Enter or leaving the field ends the edit, Escape cancels it.
     * @return false when the cell cannot be edited.
     */
    public boolean editCellAt(int index, EventObject event) {
        // Refuses when there is no editor, the index is out of range, the model is not mutable, or
        // the model or the editor rejects the cell or the event.
        if (listCellEditor == null || index < 0 || index >= getModel().getSize()
                || !(getModel() instanceof MutableListModel)
                || !((MutableListModel) getModel()).isCellEditable(index)
                || !listCellEditor.isCellEditable(event)) {
            return false;
        }
        // Any edit in progress must stop first. If its editor will not stop, the new edit is
        // refused.
        if (isEditing() && !listCellEditor.stopCellEditing()) {
            return false;
        }
        editingIndex = index;
        editorComponent = listCellEditor.getListCellEditorComponent(this, getModel().getElementAt(index),
                isSelectedIndex(index), index);
        // Covers the cell's own rectangle.
        editorComponent.setBounds(getCellBounds(index, index));
        if (editorComponent instanceof JComponent) {
            JComponent field = (JComponent) editorComponent;
            field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
            // Escape calls cancelCellEditing. When the editor fires editingCanceled, the component
            // is removed without writing to the model.
            field.getActionMap().put("cancel", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    listCellEditor.cancelCellEditing();
                }
            });
        }
        // A permanent loss of focus commits the edit, while a temporary one leaves it open.
        editorComponent.addFocusListener(focusLost);
        listCellEditor.addCellEditorListener(this);
        add(editorComponent);
        editorComponent.validate();
        repaint();
        editorComponent.requestFocusInWindow();
        return true;
    }

    private final FocusAdapter focusLost = new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            if (isEditing() && !e.isTemporary()) {
                listCellEditor.stopCellEditing();
            }
        }
    };

    public void editingStopped(ChangeEvent e) {
        // The index and value are read before removeEditor resets the index to -1. The model is
        // written only after the editor is gone.
        int index = editingIndex;
        Object value = listCellEditor.getCellEditorValue();
        removeEditor();
        ((MutableListModel) getModel()).setValueAt(value, index);
    }

    public void editingCanceled(ChangeEvent e) {
        removeEditor();
    }

    private void removeEditor() {
        listCellEditor.removeCellEditorListener(this);
        editorComponent.removeFocusListener(focusLost);
        remove(editorComponent);
        editorComponent = null;
        editingIndex = -1;
        repaint();
        // Gives focus back to the list after the editor leaves.
        requestFocusInWindow();
    }

    private static final long serialVersionUID = 1L;
}
