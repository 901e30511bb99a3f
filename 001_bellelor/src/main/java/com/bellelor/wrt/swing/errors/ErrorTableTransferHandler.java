package com.bellelor.wrt.swing.errors;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * The handler for dragging error rows to categories.
 *
 * @see ErrorCategoryTableModel
 */
public class ErrorTableTransferHandler extends TransferHandler {
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    protected Transferable createTransferable(JComponent c) {
        if (c != null && c instanceof JTable) {
            JTable table = (JTable) c;
            // Only the first selected row is exported, even when several are selected.
            int row = table.getSelectedRow();
            TableModel model = table.getModel();
            if (row != -1 && model instanceof ErrorTableModel) {
                ErrorTableModel etm = (ErrorTableModel) model;
                return new ErrorTransferable(etm.getError(row));
            }
        }
        // Other components, other models or no selection fall back to the default transfer.
        return super.createTransferable(c);
    }


    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
    }

    /**
     * the data flavors we can export to, in order of highest to lowest:
     * {@link SourceError#DATA_FLAVOR}, {@link DataFlavor#stringFlavor} and
     * {@link DataFlavor#getTextPlainUnicodeFlavor()}
     */
    private static DataFlavor[] FLAVORS = {SourceError.DATA_FLAVOR, DataFlavor.stringFlavor,
            DataFlavor.getTextPlainUnicodeFlavor(),};

    /**
     * On a move, remove the message of the dragged error from the source
     * category.
     */
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Only a move from a category table removes the message. A copy, or a move out of any
        // other model, leaves the source unchanged.
        if (action == MOVE && data instanceof ErrorTransferable && source instanceof JTable) {
            SourceError err = ((ErrorTransferable) data).data;
            TableModel model = ((JTable) source).getModel();
            if (model instanceof ErrorCategoryTableModel)
                ((ErrorCategoryTableModel) model).removeShowDescription(err.getMessage());
        } else
            super.exportDone(source, data, action);
    }

    /**
     * The error may be the empty SourceError that getError returns for a bad row.
     */
    public class ErrorTransferable implements Transferable {
        private SourceError data;

        public ErrorTransferable(SourceError data) {
            this.data = data;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return FLAVORS;
        }

        /**
         * check if flavor is in {@link #FLAVORS} so can be supported. uses
         * DataFlavor.equals(flavor)
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (int flavorIndex = 0; flavorIndex < FLAVORS.length; flavorIndex++) {
                // Matching uses equals, so an equal flavor built elsewhere is accepted, not only
                // these instances.
                if (flavor.equals(FLAVORS[flavorIndex]))
                    return true;
            }
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
                IOException {
            if (logger.isLoggable(Level.FINE))
                logger.fine("getting data type " + flavor.getHumanPresentableName());
            // The object flavor is checked first. Any text flavor, including the plain-unicode
            // one, gets toString(), and null data gives an empty string. A flavor that promises a
            // stream gets the text in its charset.
            if (SourceError.DATA_FLAVOR.equals(flavor))
                return data;
            else if (flavor != null && flavor.isFlavorTextType()) {
                String text = data != null ? data.toString() : "";
                return flavor.isRepresentationClassInputStream()
                        ? new ByteArrayInputStream(text.getBytes(flavor.getParameter("charset"))) : text;
            } else
                throw new UnsupportedFlavorException(flavor);
        }
    }

    private Logger logger = Logger.getLogger(ErrorTableTransferHandler.class.getName());
}
