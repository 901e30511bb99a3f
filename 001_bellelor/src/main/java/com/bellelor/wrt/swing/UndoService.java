/*
 * Keeps one shared undo history for text edits and offers Undo and Redo actions whose enabled
 * state follows it. Edits arrive through the listener from getUndoableEditListener, which records
 * each one in the UndoManager. undo, redo and clear change the history, and after each of them
 * updateActions refreshes both actions on the Swing event thread. getDefault and the static action
 * getters use the single instance created when the class loads.
 */
package com.bellelor.wrt.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

public class UndoService
{

    private UndoManager undoManager = new UndoManager();
    private Action undoAction = new UndoAction();
    private Action redoAction = new RedoAction();

    /**
     * It is created during class initialization, which may happen off the event thread, and then
     * the first action update is deferred.
     */
    private static UndoService instance = new UndoService();

    public static UndoService getDefault()
    {
        return instance;

    }

    public static Action getDefaultUndoAction()
    {

        return getDefault().getUndoAction();
    }

    public static Action getDefaultRedoAction()
    {
        return getDefault().getRedoAction();

    }

    public Action getRedoAction()
    {
        return redoAction;
    }

    public Action getUndoAction()
    {
        return undoAction;

    }

    public void clear()
    {
        undoManager.discardAllEdits();
        updateActions();

    }

    /**
     * UndoManager.undo throws CannotUndoException when nothing can be undone; the undo action is
     * disabled in that state, so controls bound to it are greyed out.
     */
    public void undo()
    {
        undoManager.undo();
        updateActions();

    }

    public void redo()
    {
        undoManager.redo();
        updateActions();

    }

    /**
     * It is set while a refresh is queued on the event thread, so many edits from other threads
     * queue only one refresh, and the refresh clears it.
     */
    private boolean updating = false;

    /**
     * Can be executed in any thread, switch to event dispatch thread if needed
     */
    protected void updateActions()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            updating = false;
            getUndoAction().setEnabled(undoManager.canUndo());
            getRedoAction().setEnabled(undoManager.canRedo());
        } else
        {
            if (!updating)
            {
                updating = true;
                SwingUtilities.invokeLater(
                        new Runnable()
                        {
                            public void run()
                            {
                                updateActions();

                            }
                        });
            }
        }
    }
    private UndoableEditListener undoableEditListener =
            new UndoableEditListener();

    public javax.swing.event.UndoableEditListener getUndoableEditListener()
    {

        return undoableEditListener;
    }

    public class UndoableEditListener
            implements javax.swing.event.UndoableEditListener
    {

        /**
         * The edit is recorded first, so canUndo already sees it when the actions are refreshed.
         */
        public void undoableEditHappened(UndoableEditEvent undoableEditEvent)
        {
            undoManager.undoableEditHappened(undoableEditEvent);
            updateActions();

        }
    }

    public class UndoAction extends AbstractAction
    {

        public UndoAction()
        {
            super();
            putValue(AbstractAction.LONG_DESCRIPTION,
                    "Undo last edit");
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    "Undo"); // Tooltip
            putValue(AbstractAction.NAME, "Undo");
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getResource("edit-undo.png"), "Undo"));
            // The char 'U' widens to 85, the same code as KeyEvent.VK_U.
            putValue(AbstractAction.MNEMONIC_KEY, new Integer('U'));
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            undo();

        }
    }

    public class RedoAction extends AbstractAction
    {

        public RedoAction()
        {
            super();

            putValue(AbstractAction.LONG_DESCRIPTION,
                    "Redo last undo");
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    "Redo"); // Tooltip
            putValue(AbstractAction.NAME, "Redo");
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                    .getResource("edit-redo.png"), "Redo"));
            putValue(AbstractAction.MNEMONIC_KEY, new Integer('R'));

        }

        public void actionPerformed(ActionEvent actionEvent)
        {

            redo();

        }
    }

    /** Creates a new instance of UndoService */
    public UndoService()
    {
        // This runs after the field initializers, so both actions exist, and with an empty history
        // it disables them.
        updateActions();
    }
}
