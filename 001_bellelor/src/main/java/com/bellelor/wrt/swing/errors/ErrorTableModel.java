/*
 * Keeps a growing list of SourceError rows for a JTable, showing each as line number, character
 * number and message, and builds the matching column model. Rows are appended by addError and
 * emptied by clear, each firing the matching insert or delete event. A second piece of state, the
 * set of messages on the selected rows, is replaced by setSelectedIndexes and queried by
 * isSelectedMessage. setSelectedIndexes repaints the message cell of every other row whose
 * membership in that set changes.
 */
package com.bellelor.wrt.swing.errors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table model for a collection of {@link SourceError}s, shown as line number,
 * character number and message.
 *
 * @see SourceError
 */
public class ErrorTableModel extends AbstractTableModel {
    private static final Logger logger = Logger.getLogger(ErrorTableModel.class.getName());
    private List<SourceError> errorList = new ArrayList<SourceError>();
    private List<SourceError> filteredErrorList = new ArrayList<SourceError>();
    /************************************
     * 3 columns in table, line #, char #, and message
     */
    public static final int COLUMN_LINE_NUMBER = 0;
    private static final int COLUMN_CHARACTER_NUMBER = 1;
    private static final int COLUMN_MESSAGE = 2;

    /**
     * Unique identifier for columns.
     */
    public static final String COLUMN_ID_LINE_NUMBER = "lineNumber";
    public static final String COLUMN_ID_CHARACTER_NUMBER = "characterNumber";
    public static final String COLUMN_ID_MESSAGE = "message";

    /**
     * Order matches the column constants, so an id's index here is its model column index.
     */
    private static String[] COLUMN_IDS = {COLUMN_ID_LINE_NUMBER, COLUMN_ID_CHARACTER_NUMBER,
            COLUMN_ID_MESSAGE};

    /**
     * Matches column identifiers, not header text, so findColumn("lineNumber") is 0 and an unknown
     * name gives -1.
     */
    public int findColumn(String columnName) {
        return Arrays.asList(COLUMN_IDS).indexOf(columnName);
    }

    public String getColumnName(int column) {
        // The model's name for a column is its identifier; the visible headers "Line", "Char" and
        // "Message" come from createColumnModel.
        return column >= 0 && column < COLUMN_IDS.length ? COLUMN_IDS[column] : null;
    }

    public int getRowCount() {
        return errorList != null ? errorList.size() : 0;
    }

    public int getColumnCount() {
        return COLUMN_IDS.length;
    }

    public void addError(int line, int charIndex, String desc) {
        addError(new SourceError(line, charIndex, desc));
    }

    public Class getColumnClass(int column) {
        // Every column other than the message column reports Integer, including out-of-range
        // indexes.
        return (column == COLUMN_MESSAGE) ? String.class : Integer.class;
    }

    protected SourceError getError(int rowIndex) {
        // A row outside the list yields a fresh blank SourceError rather than null.
        return isInRange(errorList, rowIndex) ? (SourceError) errorList.get(rowIndex)
                : new SourceError();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex < 0 || columnIndex >= getColumnCount()) {
            logger.fine("column out of range " + columnIndex);
            return null;
        }
        // Never null, because getError substitutes a blank error for a bad row.
        SourceError row = getError(rowIndex);
        if (row != null)
            switch (columnIndex) {
                case COLUMN_LINE_NUMBER:
                    return row.getLineNumber();
                case COLUMN_CHARACTER_NUMBER:
                    return row.getCharacterNumber();
                case COLUMN_MESSAGE:
                    return row.getMessage();
                default:
                    logger.fine("Unrecognized column (" + columnIndex + ")");
                    return null;
            }
        logger.fine("Empty row (" + row + ")");
        return null;
    }

    public void addError(SourceError error) {
        // Taken before the add, the current size is the new row's index: with 3 rows the insert
        // event covers row 3 only.
        int row = getRowCount();
        errorList.add(error);

        fireTableRowsInserted(row, row);
    }

    public void clear() {
        // An empty list fires no event, since a delete range of 0 to -1 would be invalid.
        int count = errorList.size();
        if (count > 0) {
            errorList.clear();
            fireTableRowsDeleted(0, count - 1);
        }
    }

    public TableColumnModel createColumnModel() {
        // Each column's identifier and model index line up with COLUMN_IDS and the getValueAt
        // switch, so views can find columns by id.
        DefaultTableColumnModel returns = new DefaultTableColumnModel();
        returns.addColumn(createLineColumn());
        returns.addColumn(createCharColumn());
        returns.addColumn(createMessageColumn());

        returns.setColumnSelectionAllowed(false);
        return returns;
    }

    private TableColumn createLineColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Line");
        returns.setIdentifier(COLUMN_ID_LINE_NUMBER);
        returns.setModelIndex(COLUMN_LINE_NUMBER);

        return returns;
    }

    private TableColumn createCharColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Char");
        returns.setIdentifier(COLUMN_ID_CHARACTER_NUMBER);
        returns.setModelIndex(COLUMN_CHARACTER_NUMBER);

        return returns;
    }

    private TableColumn createMessageColumn() {
        TableColumn returns = new TableColumn();
        returns.setHeaderValue("Message");
        returns.setIdentifier(COLUMN_ID_MESSAGE);
        returns.setModelIndex(COLUMN_MESSAGE);
        return returns;
    }

    protected boolean isInRange(Object[] array, int index) {
        return array != null && index >= 0 && index < array.length;
    }

    /**
     * A null collection counts as out of range, as does any negative index.
     */
    protected boolean isInRange(Collection array, int index) {
        return array != null && index >= 0 && index < array.size();
    }

    private String getMessage(int index) {
        SourceError error = getError(index);
        return (error != null ? error.getMessage() : null);
    }

    private HashSet selectedMessages = new HashSet<String>();

    /**
     * Set the set of messages of selected rows. Update rows if they change
     * selection status.
     *
     * @param selectedIndexes indexes of selected rows
     */

    public void setSelectedIndexes(int[] selectedIndexes) {
        // Built fresh and swapped in at the end so the loop can compare the new set against the
        // previous one.
        HashSet<String> messages = new HashSet<String>();

        if (selectedIndexes != null) {
            // Sorts the caller's array in place, which binarySearch below needs.
            Arrays.sort(selectedIndexes);
            for (int indexesIndex = 0; indexesIndex < selectedIndexes.length; indexesIndex++)
                messages.add(getMessage(selectedIndexes[indexesIndex]));
        }
        // Example: messages A, B, A with row 0 selected gives {A}; row 1 (B) stays out and is
        // skipped, row 2 (A) newly matches and only its message cell is repainted.
        for (int row = 0; row < getRowCount(); row++) {
            // selected rows themselves are skipped
            if (selectedIndexes != null && Arrays.binarySearch(selectedIndexes, row) >= 0)
                continue;
            String desc = getMessage(row);
            if (messages.contains(desc)) {
                // update if new
                if (!selectedMessages.contains(desc))
                    fireTableCellUpdated(row, COLUMN_MESSAGE);
            } else {
                // update if no longer selected
                if (selectedMessages.contains(desc))
                    fireTableCellUpdated(row, COLUMN_MESSAGE);
            }
        }
        // Replacing the set only after the loop lets each row compare new and old membership.
        selectedMessages = messages;
    }

    /**
     * @param value message to look up
     * @return true if value is one of the messages of the selected rows
     */
    public boolean isSelectedMessage(Object value) {
        if (logger.isLoggable(Level.FINER))
            logger.fine("isSelectedMessage(" + value + ")");
        return selectedMessages.contains(value);
    }

    /**
     * @param value
     * @return true if column is {@link #COLUMN_MESSAGE} && isSelectedMessage
     */
    public boolean isSelectedMessage(Object value, int row, int column) {
        // Only the message column can show as a selected message; value is matched against the set
        // by equals.
        return COLUMN_MESSAGE == column && isSelectedMessage(value);
    }
}
