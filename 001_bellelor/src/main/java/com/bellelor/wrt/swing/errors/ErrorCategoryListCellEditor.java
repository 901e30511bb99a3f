/*
 * Edits a category name in a list cell through a bordered text field. The constructor gives the
 * field a black one-pixel line with six pixels of side padding. Each edit recolors that line to
 * the list's selection foreground. An ErrorCategoryTableModel value seeds the field with its
 * category name; any other value goes to the inherited editor.
 */
package com.bellelor.wrt.swing.errors;

import com.bellelor.swing.list.editor.DefaultListCellEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ErrorCategoryListCellEditor extends DefaultListCellEditor {

	public ErrorCategoryListCellEditor() {
		super( new JTextField() );
		editorComponent.setBorder(createBorder(Color.BLACK));
	}

	private Border createBorder(Color color) {
		return BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(color, 1),
				BorderFactory.createEmptyBorder(0, 6, 0, 6) );
	}
	
	public int getPreferredHeight() {
		return editorComponent.getPreferredSize().height;
	}

	/**
	 * Implements ListCellEditor
	 */
	@Override
	public Component getListCellEditorComponent(JList list, Object value,
			boolean isSelected, int index) {
		editorComponent.setBorder(createBorder(list.getSelectionForeground()));
		if ( value instanceof ErrorCategoryTableModel ) {
			// The field holds the category's name, not the model object, so the edited text is a
			// plain name string.
			super.delegate.setValue(((ErrorCategoryTableModel)value).getName());
			return editorComponent;
		}
		return super.getListCellEditorComponent(list, value, isSelected, index);
	}

	private static final long serialVersionUID = 1L;
}
