/*
 * Accepts errors dragged onto a JList whose entries are ErrorCategoryTableModel categories and
 * adds the dropped message to the category under the pointer. While a drag moves over the list,
 * dragEnter and dragOver draw a rectangle around the entry under the pointer unless it is the
 * selected one. dragExit and drop erase that rectangle. The hinted index lives in a client
 * property on the list itself, so hintOn and hintOff always erase the old rectangle before drawing
 * a new one, and the same listener can serve several lists.
 */
package com.bellelor.wrt.swing.errors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Drop target for errors dropped onto a list of error categories.
 */
public class ErrorTypesDropTargetListener extends DropTargetAdapter {

    /**
     * Drops source data in table to the category.
     * <ol>
     * <li>Find target category by mouse position.</li>
     * <li>if target is not selected, add the dropped message to the target
     * category table model.</li>
     * <li>reject if not known data flavor, or if is drop on selected
     * category</li>
     * </ol>
     *
     * @see #getTargetErrorCategoryTableModel(DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent dtde) {
        if (logger.isLoggable(Level.FINER))
            logger.finer("drop " + dtde);
        JList targetList = getTargetList(dtde);
        // The hint is cleared before any outcome so no rectangle is left behind; a null list
        // leaves nothing to clear.
        hintOff(targetList);

        try {
            // The data can be read only from an accepted drop; a refusal below then completes it
            // as unsuccessful.
            dtde.acceptDrop(dtde.getDropAction());
            String desc;
            // The SourceError flavor is tried first and its message taken; otherwise the string
            // flavor's text is used as the message.
            if (dtde.isDataFlavorSupported(SourceError.DATA_FLAVOR))
                desc = ((SourceError) dtde.getTransferable().getTransferData(SourceError.DATA_FLAVOR))
                        .getMessage();
            else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor))
                desc = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
            else {
                logger.fine("drop rejected no string flavor " + dtde.getCurrentDataFlavorsAsList());
                dtde.dropComplete(false);
                return;
            }
            // Found from the drop location; a location that maps to no entry, or an entry that is
            // not a category, gives null and the drop fails.
            ErrorCategoryTableModel target = getTargetErrorCategoryTableModel(dtde);

            if (target != null && targetList != null) {
                // Dropping onto any selected category is refused, which is where the rows were
                // dragged from.
                boolean isTargetSelected = isTargetSelected(targetList, target);
                if (!isTargetSelected) {
                    target.addShowDescription(desc);
                    dtde.dropComplete(true);
                } else {
                    logger.fine("Cannot drop onto same model");
                    dtde.dropComplete(false);
                }
            } else
                dtde.dropComplete(false);
        } catch (Exception ex) {
            // Any failure, such as an unexpected data type or an I/O error reading the data, is
            // logged and reported as an unsuccessful drop.
            logger.log(Level.FINE, "drop(" + dtde + ") failed", ex);
            dtde.dropComplete(false);
        }
    }

    public void dragOver(DropTargetDragEvent dtde) {
        super.dragOver(dtde);
        updateDragHint(dtde);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("enter point" + dtde.getLocation() + " of "
                    + dtde.getDropTargetContext().getComponent());
        super.dragEnter(dtde);
        updateDragHint(dtde);
    }

    /**
     * Shows the hint on the list entry under the drag location unless it is
     * the selected entry.
     *
     * @param dtde
     * @see #dragEnter(DropTargetDragEvent)
     * @see #dragExit(DropTargetEvent)
     * @see DropTargetAdapter
     */
    protected void updateDragHint(DropTargetDragEvent dtde) {
        JList targetList = getTargetList(dtde);
        if (targetList != null) {
            // locationToIndex picks the nearest entry and gives -1 for an empty list, which hintOn
            // treats as clearing.
            int index = targetList.locationToIndex(dtde.getLocation());
            // Example: with entry 2 selected, the pointer over entry 4 hints 4, while over entry 2
            // it clears any hint.
            if (index != targetList.getSelectedIndex()) {
                hintOn(targetList, index);
            } else {
                hintOff(targetList);
            }
        }
    }

    public void dragExit(DropTargetEvent dte) {
        // Erases the rectangle when the drag leaves without dropping.
        hintOff(getTargetList(dte));
    }

    private static final String CLIENT_PROPERTY = ErrorTypesDropTargetListener.class.getName()
            + ".index";

    protected void setCurrentIndex(JList list, int index) {
        if (logger.isLoggable(Level.FINER))
            logger.finer("setCurrentIndex(" + list + " , " + index + ")");
        // -1 is stored as a removed property so getCurrentIndex reads it back as -1.
        if (index != -1)
            list.putClientProperty(CLIENT_PROPERTY, new Integer(index));
        else
            list.putClientProperty(CLIENT_PROPERTY, null);
    }

    protected int getCurrentIndex(JList list) {
        int returns = -1;
        // A null list, or a property that is not an Integer, throws here; the catch turns that
        // into -1, meaning no hint.
        try {
            Object prop = list.getClientProperty(CLIENT_PROPERTY);
            if (prop != null)
                returns = ((Integer) prop).intValue();
            if (logger.isLoggable(Level.FINER))
                logger.finer("getCurrentIndex(" + list + ") " + CLIENT_PROPERTY + "=" + prop);
        } catch (Throwable ignored) {
            logger.log(Level.FINE, "Cannot get current index", ignored);
        }
        if (logger.isLoggable(Level.FINER))
            logger.finer("getCurrentIndex(" + list + ")=" + returns);
        return returns;
    }

    protected void hintOn(JList targetList, int index) {
        int oldIndex = getCurrentIndex(targetList);
        // Repeated dragOver events at the same entry do nothing, so the rectangle is not redrawn
        // on every move.
        if (index != oldIndex) {
            // The old rectangle is erased before drawing the new one, keeping at most one hint per
            // list.
            hintOff(targetList);
            if (index != -1) {
                dragHint(targetList, index, true);
                setCurrentIndex(targetList, index);
            }

        }
    }

    private void hintOff(JList targetList) {
        int lastEnteredIndex = getCurrentIndex(targetList);
        if (lastEnteredIndex != -1) {
            dragHint(targetList, lastEnteredIndex, false);
            setCurrentIndex(targetList, -1);
        }
    }

    /**
     * Paints the hint: a rectangle around the entry when on, the plain
     * rendered entry when off.
     */
    protected void dragHint(JList targetList, int index, boolean isOn) {
        if (index >= 0 && targetList != null) {
            Object target = targetList.getModel().getElementAt(index);
            if (target != null) {
                ListCellRenderer renderer = targetList.getCellRenderer();
                // The entry is rendered with its real selection state and no focus, so repainting
                // it for "off" restores its normal look.
                Component comp = renderer.getListCellRendererComponent(targetList, target, index,
                        index == targetList.getSelectedIndex(), false);
                Point topLeft = targetList.indexToLocation(index);
                Dimension size = comp.getPreferredSize();
                // Spans the whole list width rather than the renderer's preferred width, matching
                // how the list lays out its rows.
                size.width = targetList.getWidth();
                comp.setBounds(topLeft.x, topLeft.y, size.width, size.height);
                comp.validate();
                // Draws straight onto the list's graphics, clipped and translated to the entry's
                // bounds, outside the normal repaint cycle.
                Graphics graphics = targetList.getGraphics().create(topLeft.x, topLeft.y,
                        size.width, size.height);
                graphics.setColor(comp.getForeground());
                if (isOn) {
                    // The rectangle is inset one pixel inside the entry, in the renderer's
                    // foreground colour.
                    graphics.drawRect(1, 1, size.width - 2, size.height - 2);
                } else
                    comp.paint(graphics);
                // The graphics was created as a copy for this entry, so it is released here.
                graphics.dispose();
            }
        }
    }

    //target helpers
    protected JList getTargetList(DropTargetEvent dtde) {
        Component comp = dtde.getDropTargetContext().getComponent();
        // Null when the drop target component is not a JList; callers treat that as no list.
        return comp instanceof JList ? (JList) comp : null;
    }

    protected ErrorCategoryTableModel getTargetErrorCategoryTableModel(DropTargetDropEvent dtde) {
        Component comp = dtde.getDropTargetContext().getComponent();
        if (comp instanceof JList) {
            JList list = (JList) comp;
            int index = list.locationToIndex(dtde.getLocation());
            if (index != -1) {
                Object elem = list.getModel().getElementAt(index);
                if (elem instanceof ErrorCategoryTableModel)
                    return (ErrorCategoryTableModel) elem;
            }
        }
        return null;
    }

    private boolean isTargetSelected(JList targetList, ErrorCategoryTableModel target) {
        Object[] selected = targetList.getSelectedValues();
        // Checks every selected value by equals, so with several entries selected a drop on any of
        // them is refused.
        for (int selectedIndex = 0; selected != null && selectedIndex < selected.length; selectedIndex++) {
            if (target.equals(selected[selectedIndex]))
                return true;
        }
        return false;
    }

    private Logger logger = Logger.getLogger(ErrorTypesDropTargetListener.class.getName());

}
