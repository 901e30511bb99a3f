/*
 * Presents a filtered view of a parent ErrorTableModel: parentRows lists, in ascending order, the
 * parent rows whose message the category contains. getRowCount and getError read through that
 * mapping. refreshRows rebuilds the mapping by merging it with the parent's rows, firing deletes
 * and inserts as it goes. It runs when the parent is set, on any non-update parent change, and on
 * any change to the category's contents. The parent and the listeners are transient.
 */
package com.bellelor.wrt.swing.errors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ErrorCategoryTableModel extends ErrorTableModel implements Serializable {

	public ErrorCategoryTableModel() {
		this(new ErrorCategory());
	}
	
	/**
	 * The listener fields are initialized before this body runs, so setErrorCategory can already
	 * register categoryListener.
	 */
	public ErrorCategoryTableModel(ErrorCategory category) {
		setErrorCategory(category);
	}
	
	/**
	 * Row i of this model is parent row parentRows.get(i); the values only increase along the
	 * list.
	 */
	private List<Integer> parentRows = new ArrayList<Integer>();
	
	private transient ErrorTableModel parent;
	
	public void setParent(ErrorTableModel parent) {
		// All current rows are reported deleted before switching, so views never hold rows from
		// two parents.
		if ( this.parent != null ) {
			this.parent.removeTableModelListener(parentListener);
			int rows = parentRows.size();
			if ( rows > 0 ) {
				fireTableRowsDeleted(0, rows-1);
				parentRows.clear();
			}
		}
		this.parent = parent;
		if ( parent != null ) {
			parent.addTableModelListener(parentListener);
			refreshRows();
		}
	}
	
	/**
	 * @see com.bellelor.wrt.swing.errors.ErrorTableModel#getRowCount()
	 */
	public int getRowCount() {
		return parentRows.size();
	}
	
	/**
	 * Returns whether the specified error message exists in the error category.
	 * If it does, the message will be displayed in the filtered table
	 * <p>
	 * @param message the error message
	 * @return true if the category contains the message
	 */
	public boolean contains(String message) {
		return errorCategory != null &&
				errorCategory.contains(message);
	}

	/**
	 * Iterates over the rows in the parent model and adds/removes 
	 * as needed to synchronize this model.
	 */
	protected void refreshRows() {
		if ( parent != null ) {
			int index = 0;
			for ( int rowIndex = 0; rowIndex < parent.getRowCount(); rowIndex++ ) {
				SourceError error = parent.getError(rowIndex);
				if ( error != null && contains(error.getMessage()) ) {
					int size = parentRows.size();
					int deletedCount = 0;
					// Stored entries below the current matching parent row no longer match and are
					// dropped. Example: stored [1,4,7] with parent matches 4 and 9. Row 4 drops 1
					// and keeps 4. Row 9 drops 7 and appends 9, giving [4,9].
					while ( index < size && rowIndex > parentRows.get(index) ) {
						parentRows.remove(index);
						deletedCount++;
						size--;
					}
					if ( deletedCount > 0 ) {
						fireTableRowsDeleted(index, index+deletedCount-1);
					}
					if ( logger.isLoggable(Level.FINEST) ) {
						logger.finest("adding " + rowIndex + " index=" + index + " size=" + parentRows.size() + 
							"|" + size);
					}
					// Past the end of the stored entries the row is appended. Otherwise an equal
					// stored value means the row is already present.
					if ( index >= size ) {
						parentRows.add(new Integer(rowIndex));
						fireTableRowsInserted(size, size);
					} else {
						if ( rowIndex != parentRows.get(index).intValue() ) {
							parentRows.add(index, new Integer(rowIndex));
							fireTableRowsInserted(index, index);
						}
					}
					index++;
				}
			}
			// slow way of cleaning up
			int last = parentRows.size()-1;
			// Entries after index lie beyond the last matching parent row. They are removed from
			// the end, with one delete event for the whole range.
			if ( index <= last ) {
				while ( index < parentRows.size() ) {
					parentRows.remove(parentRows.size()-1);
				}
				fireTableRowsDeleted(index, last);
			}
		} else {
			// Without a parent the view is emptied.
			int rows = parentRows.size();
			if ( rows > 0 ) {
				fireTableRowsDeleted(0, rows-1);
				parentRows.clear();
			}
		}
	}
	
	protected SourceError getError(int rowIndex) {
		// Maps a view row to its parent row; a row outside parentRows gives null.
		if ( isInRange(parentRows, rowIndex) ) {
			int parentIndex = parentRows.get(rowIndex);
			return parent.getError(parentIndex);
		} else
			return null;
	}
	
	public class ParentListener implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			int changeType = e.getType();
			// An update keeps the set of matching rows, so a repaint suffices. Inserts and deletes
			// shift parent indices, so the stored indices must be recomputed.
			if ( changeType == TableModelEvent.UPDATE ) {
				// Updates only refresh the displayed data; other changes resynchronize the rows
				ErrorCategoryTableModel.this.fireTableDataChanged();
			}
			else
				refreshRows();
		}		
	}
	private transient ParentListener parentListener =
		new ParentListener(); 
	
	
	public String getName() {
		return errorCategory != null ? errorCategory.getName() : null; 
	}
	
	public void setName(String name) {
		// Unlike getName, this requires a non-null category.
		errorCategory.setName(name);
	}

	public void addShowDescription(String desc) {
		errorCategory.add(desc);
	}
	
	public void removeShowDescription(String desc) {
		errorCategory.remove(desc);
	}

	public void setDescriptions(String[] descriptions) {
		List<String> collection = Arrays.asList(descriptions);
		setDescriptions(collection);
	}
	
	public void setDescriptions(Collection<String> descriptions) {
		// Replaces the category's contents; the rows follow through categoryListener when the
		// category reports those changes.
		errorCategory.clear();
		errorCategory.addAll(descriptions);
	}
	
	private static final Logger logger = Logger.getLogger(ErrorCategoryTableModel.class.getName());
	private ErrorCategory errorCategory;
	
	public ErrorCategory getErrorCategory() {
		return errorCategory;
	}
	
	/**
	 * Only the listener moves with the category; rows are not recomputed here, but are on the next
	 * category or parent event.
	 */
	public void setErrorCategory(ErrorCategory errorCategory) {
		if ( this.errorCategory != null )
			this.errorCategory.removeListDataListener(categoryListener);
		this.errorCategory = errorCategory;
		if ( this.errorCategory != null )
			this.errorCategory.addListDataListener(categoryListener);
	}
	
	private transient ErrorListListener categoryListener = new ErrorListListener();
	
	/**
	 * Any change to the category's messages can change which parent rows match, so every event
	 * resynchronizes the rows.
	 */
	public class ErrorListListener implements ListDataListener {
		@Override
		public void intervalAdded(ListDataEvent e) {
			refreshRows();
		}
		@Override
		public void intervalRemoved(ListDataEvent e) {
			refreshRows();
		}
		@Override
		public void contentsChanged(ListDataEvent e) {
			refreshRows();
		}		
	}

	private static final long serialVersionUID = 1L;
}
