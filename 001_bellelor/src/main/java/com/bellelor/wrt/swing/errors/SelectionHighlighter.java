/*
 * Forwards a JTable's finished row selection to its model: as a list selection listener, each
 * completed selection change copies the table's selected row indexes into its ErrorTableModel,
 * while intermediate adjusting events are skipped.
 */
package com.bellelor.wrt.swing.errors;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class SelectionHighlighter implements java.io.Serializable, javax.swing.event.ListSelectionListener {
    private static Logger logger = Logger.getLogger(SelectionHighlighter.class.getName());


    public SelectionHighlighter(JTable table) {
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (table == null) {
            logger.fine("table is not set");
            return;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("valueChanged " + e);
        }
        if (!e.getValueIsAdjusting()) {
            ((ErrorTableModel) table.getModel()).setSelectedIndexes(table.getSelectedRows());
        }
    }

    /**
     * Transient, so it is not serialized and is null after deserialization, which the null check
     * in valueChanged absorbs.
     */
    private transient JTable table;
}
