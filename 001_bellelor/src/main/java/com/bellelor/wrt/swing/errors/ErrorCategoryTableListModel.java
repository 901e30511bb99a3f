/*
 * Keeps one ErrorCategoryTableModel per ErrorCategory, at the same index in tables as its category
 * has in the categories list. Each of those tables filters a shared parent ErrorTableModel.
 * CategoriesListener mirrors additions, removals and changes in the categories list onto tables.
 * List listeners are registered on tables itself, so size and elements come from the per-category
 * tables. CountUpdater turns row inserts and deletes inside a table into an element change of
 * tables, so a list showing row counts can redraw them. Set the parent either before or after the
 * categories; setParent pushes it to existing tables, and new tables take it when created.
 */
package com.bellelor.wrt.swing.errors;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.swing.list.editor.MutableListModel;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * List model that combines a list of categories
 * with a table of error messages to provide filtered 
 * table models for specific categories and a listener
 * for changes in the root model(s) for error messages.
 */
public class ErrorCategoryTableListModel implements ListModel, MutableListModel {

	private ErrorTableModel parent;
	private GenericListModel<ErrorCategory> categoriesList;

	/**
	 * Existing tables are reused by position. With three tables and two categories, the first two
	 * are retargeted and the third is removed and destroyed. The old list's listener is detached
	 * first, so its events no longer reach this model.
	 */
	public void setCategories(GenericListModel<ErrorCategory> categories) {
		if ( categoriesList != null )
			categoriesList.removeListDataListener(categoriesListener);
		categoriesList = categories;
		int index = 0;
		if ( categories != null ) {
			categories.addListDataListener(categoriesListener);
			Iterator<ErrorCategory> it = categories.iterator();
			while (it.hasNext()) {
				ErrorCategory category = it.next();
				if ( index < tables.size() )
					tables.get(index).setErrorCategory(category);
				else {
					ErrorCategoryTableModel table = createErrorCategoryTableModel(category);
					tables.add(table);
				}
				index++;
			}
		}
		// Removal is always at the same index because each remove shifts the remaining tables
		// down. A null list leaves index at 0 and so destroys every table.
		while ( index < tables.size() ) {
			ErrorCategoryTableModel table  = tables.remove(index);
			destroy(table);
		}
	}
	
	public GenericListModel<ErrorCategory> getCategories() {
		return categoriesList;
	}
	
	/**
	 * The new table takes whatever parent is current, possibly null, in which case it stays empty
	 * until setParent is called.
	 */
	protected ErrorCategoryTableModel createErrorCategoryTableModel(ErrorCategory category) {
		ErrorCategoryTableModel table = new ErrorCategoryTableModel(category);
		table.setParent(getParent());
		table.addTableModelListener(countUpdater);
		return table;
	}
	
	private GenericListModel<ErrorCategoryTableModel> tables = new GenericListModel<ErrorCategoryTableModel>();

	@Override
	public int getSize() {
		return tables.getSize();
	}

	@Override
	public Object getElementAt(int index) {
		return tables.getElementAt(index);
	}

	@Override
	public void addListDataListener(ListDataListener l) {
		tables.addListDataListener(l);
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
		tables.removeListDataListener(l);
	}

	/**
	 * Detaching the listener, the parent and the category leaves a removed table with no rows and
	 * no ties to the shared models.
	 */
	private void destroy(ErrorCategoryTableModel table) {
		table.removeTableModelListener(countUpdater);
		table.setParent(null);
		table.setErrorCategory(null);
	}
	
	private static final Logger logger = Logger.getLogger(ErrorCategoryTableListModel.class.getName());
	
	private CategoriesListener categoriesListener =
		new CategoriesListener();
	
	private class CategoriesListener implements ListDataListener {
		@Override
		public void intervalAdded(ListDataEvent e) {
			int start = e.getIndex0();
			int end = e.getIndex1();
			// Tables are inserted at the category's own index to keep both lists aligned. A source
			// that is not a ListModel is logged, and that index is skipped.
			for (int i = start; i <= end; i++) {
				try {
					@SuppressWarnings("unchecked")
					ErrorCategory category = ((ListModel<ErrorCategory>) e.getSource()).getElementAt(i);
					tables.add(i, createErrorCategoryTableModel(category));
				} catch (ClassCastException cce) {
					logger.log(Level.WARNING, "Unexpected list data event source " + e.getSource());
				}
			}
		}
		
		@Override
		public void intervalRemoved(ListDataEvent e) {
			int start = e.getIndex0();
			int end = e.getIndex1();
			// Traversing from high to low index
			for (int i = end; i >= start; i--) {
				ErrorCategoryTableModel remove = tables.remove(i);
				destroy(remove);
			}
		}
		
		@Override
		public void contentsChanged(ListDataEvent e) {
			int start = e.getIndex0();
			int end = e.getIndex1();
			for (int i = start; i <= end; i++) {
				try {
					@SuppressWarnings("unchecked")
					ErrorCategory category = ((ListModel<ErrorCategory>) e.getSource()).getElementAt(i);
					// The same table object is kept and retargeted, then stored back at its index.
					ErrorCategoryTableModel table = tables.get(i);
					table.setErrorCategory(category);
					tables.set(i, table);
				} catch (ClassCastException cce) {
					logger.log(Level.WARNING, "Unexpected list data event source " + e.getSource());
				}
			}
		}
	}


	public ErrorTableModel getParent() {
		return parent;
	}

	/**
	 * Existing tables get the new parent at once; tables created later read it through getParent.
	 */
	public void setParent(ErrorTableModel parent) {
		this.parent = parent;
		Iterator<ErrorCategoryTableModel> it = tables.iterator();
		while ( it.hasNext() ) {
			ErrorCategoryTableModel elem = it.next();
			// Setting parents causes initialization of the filtering of the category tables
			elem.setParent(parent);
		}		
	}
	
	/**
	 * A linear search by equals on the category; a null argument or no match gives null.
	 */
	public ErrorCategoryTableModel getTableModel(ErrorCategory errorCategory) {
		if ( errorCategory != null ) {
		Iterator<ErrorCategoryTableModel> it = tables.iterator();
			while ( it.hasNext() ) {
				ErrorCategoryTableModel elem = it.next();
				ErrorCategory other = elem.getErrorCategory();
				if ( errorCategory.equals(other) )
					return elem;
			}
		}
		return null;
	}
	
	public ErrorCategory getCategory(int index) {
		return tables.get(index).getErrorCategory();
	}
	
	/**
	 * A null category never matches, so it yields -1.
	 */
	public int indexOf(ErrorCategory category) {
		for ( int index = 0; index < tables.size(); index++) {
			if ( category != null ) {
				if ( category.equals(tables.get(index).getErrorCategory()) )
					return index;
			} 
		}
		return (-1);
	}
	
	/**
	 * Returns the first model whose category contains the specified error message.
	 * 
	 * @param message the error message
	 * @return the category table model containing the specified message or null
	 */
	public ErrorCategoryTableModel getModelContaining(String message) {
		// Tables are searched in list order, so a message shared by several categories resolves to
		// the earliest one.
		Iterator<ErrorCategoryTableModel> it = tables.iterator();
		while ( it.hasNext() ) {
			ErrorCategoryTableModel elem = it.next();
			if ( elem.contains(message) ) {
				return elem;
			}
		}
		return null;
	}

	public boolean isCellEditable(int index) {
		return true;
	}

	public void setValueAt(Object value, int index) {
		// A null value is ignored; any other value is renamed using its toString text.
		if ( value != null ) {
			String name = value.toString();
			ErrorCategoryTableModel tableModel = tables.get(index);
			// When the table's category is in the categories list, the rename goes through that
			// list and returns there. Only a table whose category is not in the list is renamed
			// directly and stored back into tables.
			if ( categoriesList != null ) {
				// update categories list
				int catIndex = categoriesList.indexOf(tableModel.getErrorCategory());
				if ( catIndex >= 0 ) {
					ErrorCategory cat = categoriesList.get(catIndex);
					cat.setName(name);
					categoriesList.set(catIndex, cat);
					return;
				}
			}
			// Standalone table, not in categories list
			tableModel.setName(name);
			tables.set(index, tableModel);
		}
	}

	private CountUpdater countUpdater = new CountUpdater();
	
	public class CountUpdater implements TableModelListener {
		
		/**
		 * Re-fires a table changed event on the model to notify the list model listeners
		 * 
		 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
		 */
		public void tableChanged(TableModelEvent e) {
			// Only INSERT and DELETE change a table's row count; UPDATE events leave the count
			// alone and are not forwarded.
			int changeType = e.getType();
			if ( changeType == TableModelEvent.DELETE ||
					changeType == TableModelEvent.INSERT ) {
				tables.elementChanged(e.getSource());
			}
		}
	}

	/**
	 * Removes all categories removing the categories listener
	 */
	public void clear() {
		// With a null list, setCategories destroys every table and drops the categories listener.
		setCategories(null);
	}
}
