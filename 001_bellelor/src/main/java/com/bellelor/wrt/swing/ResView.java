/*
 * Shows one text document in an editable source area, beside a list of the web links found in it
 * and above a table of parse errors, and ties the three together. Callers fill it through load,
 * setSource or appendSource, setLinks and setErrors. addError turns each error's line and column
 * into a Position in the current document and keeps it in errorPositionMap, so that choosing an
 * error in the table moves the caret there. Clicking a link, or pressing Enter on it, publishes it
 * as the selectedReference property. Each document edit passes through one monitor, which raises
 * the MODIFIED property unless suppressModEvent is set and forwards the edit to registered undo
 * listeners; appendSource also detects the line separator of incoming text so write reproduces it.
 */
package com.bellelor.wrt.swing;

import com.bellelor.swing.list.AlwaysChangeSelectionModel;
import com.bellelor.swing.text.CurrentLineHighlighter;
import com.bellelor.wrt.swing.errors.ErrorsPanel;
import com.bellelor.wrt.swing.errors.SourceError;
import com.bellelor.wrt.validator.WebLink;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

import org.jdesktop.layout.GroupLayout;
import org.xml.sax.SAXParseException;

/**
 * The resource view component contains a source editor, a list of links found in the document and tightly bound
 * to the source editor and an error view component.
 */
public class ResView extends javax.swing.JPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Field initializers such as refsListModel, currentLineHighlighter, modifiedMonitor and
     * selectedErrorListener run before this body, so initComponents can already use them; the
     * modified monitor is attached last, once the text area and its document exist.
     */
    public ResView()
    {
        initComponents();
        initActionMap();
        addModifiedMonitor();

    }

    /**
     * It only logs each action key of the text area with its action, at FINEST level, and changes
     * nothing; when that level is off the loop is skipped.
     */
    private void initActionMap()
    {
        final javax.swing.ActionMap actions = sourceTextArea.getActionMap();
        final Object[] keys = actions.allKeys();
        if (LOGGER.isLoggable(Level.FINEST))
        {
            for (int keyIndex = 0; keyIndex < keys.length; keyIndex++)
            {
                final Object key = keys[keyIndex];
                LOGGER.finest("Action{" + key + "}=" + actions.get(key));
            }
        }
    }

    /**
     * Builds a vertical split whose top is a horizontal split of the source text (left) and the
     * links panel (right), and whose bottom is the errors panel. The two post-init hooks are
     * called in here, so the caret highlighter and the selected-error listener are wired as soon
     * as their components exist.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        importanceGroup = new javax.swing.ButtonGroup();
        mainSplitPane = new JSplitPane();
        sourceSplitPane = new javax.swing.JSplitPane();
        sourceScrollPane = new javax.swing.JScrollPane();
        sourceTextArea = new JTextArea();
        refsPanel = new javax.swing.JPanel();
        refsLabel = new javax.swing.JLabel();
        refsScrollPane = new javax.swing.JScrollPane();
        refsList = new javax.swing.JList();
        errorsPanel = new javax.swing.JPanel();
        errorsTable = new ErrorsPanel();

        setPreferredSize(new java.awt.Dimension(800, 600));

        mainSplitPane.setBackground(new java.awt.Color(204, 204, 204));
        mainSplitPane.setBorder(null);
        mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // The top part gets 61.4% of any extra height when the panel grows, and the errors panel
        // gets the rest.
        mainSplitPane.setResizeWeight(0.614);
        mainSplitPane.setToolTipText("");
        mainSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setPreferredSize(new java.awt.Dimension(800, 600));
        mainSplitPane.setDividerLocation(0.33);

        sourceSplitPane.setBorder(null);
        // The divider starts 500 pixels from the left, and later width changes go 66% to the
        // source pane.
        sourceSplitPane.setDividerLocation(500);
        sourceSplitPane.setResizeWeight(0.66);
        sourceSplitPane.setOneTouchExpandable(true);
        sourceSplitPane.setPreferredSize(new java.awt.Dimension(800, 368));

        sourceScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        sourceScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        sourceTextArea.setColumns(20);
        sourceTextArea.setRows(5);
        sourceTextArea.setCaretColor(new java.awt.Color(204, 102, 0));
        sourceTextArea.setMargin(new java.awt.Insets(0, 6, 0, 6));
        sourceTextAreaPostInit();
        sourceScrollPane.setViewportView(sourceTextArea);

        sourceSplitPane.setLeftComponent(sourceScrollPane);

        refsLabel.setIcon(LINKS_ICON);
        refsLabel.setLabelFor(refsList);
        refsLabel.setText("Links");

        refsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        refsScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        refsList.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        refsList.setForeground(new java.awt.Color(14, 14, 128));
        // The list shows whatever refsListModel holds, and setLinks and clear refill or empty that
        // shared model.
        refsList.setModel(refsListModel);
        refsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        refsList.setToolTipText("Open Link");
        refsList.setCellRenderer(new WebLinkListCellRenderer());
        initRefsSelectionModel();

        // Keyboard and mouse both publish the chosen link through setSelectedReference, so
        // listeners of PROPERTY_SELECTED_REFERENCE see either gesture the same way.
        refsList.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent evt)
            {
                refsListKeyPressed(evt);
            }
        });
        refsList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                refsListValueChanged(evt);
            }
        });
        refsList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                refsListMouseClicked(evt);
            }
        });

        refsScrollPane.setViewportView(refsList);

        org.jdesktop.layout.GroupLayout refsPanelLayout = new org.jdesktop.layout.GroupLayout(refsPanel);
        refsPanel.setLayout(refsPanelLayout);
        refsPanelLayout.setHorizontalGroup(
                refsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, refsScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
                .add(refsPanelLayout.createSequentialGroup()
                .add(6, 6, 6)
                .add(refsLabel)
                .addContainerGap(251, Short.MAX_VALUE))
                );
        refsPanelLayout.setVerticalGroup(
                refsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(refsPanelLayout.createSequentialGroup()
                .add(refsLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(refsScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 316, Short.MAX_VALUE))
                );

        sourceSplitPane.setRightComponent(refsPanel);

        mainSplitPane.setTopComponent(sourceSplitPane);
        errorsTablePostInit();

        org.jdesktop.layout.GroupLayout errorsPanelLayout = new org.jdesktop.layout.GroupLayout(errorsPanel);
        errorsPanel.setLayout(errorsPanelLayout);
        errorsPanelLayout.setHorizontalGroup(
                errorsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(errorsTable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
                );
        errorsPanelLayout.setVerticalGroup(
                errorsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, errorsTable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
                );
        mainSplitPane.setBottomComponent(errorsPanel);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(mainSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(mainSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                );
    }// </editor-fold>//GEN-END:initComponents

    private void refsListKeyPressed(KeyEvent evt)//GEN-FIRST:event_refsListKeyPressed
    {//GEN-HEADEREND:event_refsListKeyPressed
        // Enter reuses the current list selection; with nothing selected, getSelectedValue is null
        // and a null reference is published.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            setSelectedReference(refsList.getSelectedValue());
        }
    }//GEN-LAST:event_refsListKeyPressed

    private void refsListMouseClicked(MouseEvent evt)//GEN-FIRST:event_refsListMouseClicked
    {//GEN-HEADEREND:event_refsListMouseClicked
        // locationToIndex returns the nearest cell, so a click in the empty area below the last
        // link still picks that last link; on an empty list it returns -1, which the range check
        // rejects.
        final int index = refsList.locationToIndex(evt.getPoint());
        if (index >= 0 && index < refsListModel.size())
        {
            LOGGER.fine("clicked " + refsListModel.getElementAt(index) + " selected " + selectedReference);
            setSelectedReference(refsListModel.getElementAt(index));
        }
    }//GEN-LAST:event_refsListMouseClicked

    /**
     * It is attached to the caret in sourceTextAreaPostInit, and it is told to drop its highlight
     * when the source is cleared.
     */
    private CurrentLineHighlighter currentLineHighlighter = new CurrentLineHighlighter();

    protected void removeCurrentLineHighlight()
    {
        currentLineHighlighter.removeHighlight(sourceTextArea);
    }

    /**
     * It is called from initComponents before the text area goes into its scroll pane; an override
     * that skips this registration leaves the line highlight no longer following the caret.
     */
    protected void sourceTextAreaPostInit()
    {
        sourceTextArea.addCaretListener(currentLineHighlighter);
    }

    private void refsListValueChanged(ListSelectionEvent evt)
    {
    }
    /**
     * Since setLinks skips null entries, it holds only WebLink objects; setLinks and clear empty
     * it.
     */
    private DefaultListModel refsListModel = new DefaultListModel();

    // <editor-fold defaultstate="collapsed" desc="Clean">

    public void clear()
    {
        // Positions are dropped first because they point into the text that clearSource is about
        // to remove. Then the text, links and error rows are emptied, and the view is left
        // unmodified.
        errorPositionMap.clear();
        clearSource();
        refsListModel.removeAllElements();
        errorsTable.clearErrors();
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Links">

    public void setLinks(WebLink[] links)
    {
        // Each call replaces the old links rather than adding to them. A null array just empties
        // the list, and null entries are skipped, so the list keeps the array's order minus its
        // nulls.
        refsListModel.removeAllElements();
        for (int refIndex = 0; links != null && refIndex < links.length; refIndex++)
        {
            final WebLink ref = links[refIndex];
            if (ref != null)
            {
                refsListModel.addElement(ref);
            }
        }
    }
    // </editor-fold>
    private HashMap<SourceError, Position> errorPositionMap = new HashMap<SourceError, Position>();

    // <editor-fold defaultstate="collapsed" desc="Errors">
    public void setErrors(SAXParseException[] errors)
    {
        // The position map and the table are both emptied before the new errors go in, so each
        // call replaces the previous error set; a null array leaves both empty.
        errorPositionMap.clear();
        errorsTable.clearErrors();
        for (int errIndex = 0; errors != null && errIndex < errors.length; errIndex++)
        {
            final SAXParseException parseException = errors[errIndex];
            if (parseException != null)
            {
                // addError computes positions against the text present now, so errors set before
                // the text is loaded get no position and cannot be jumped to.
                final SourceError error = new SourceError(parseException);
                addError(error);
            }
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Source">
    private boolean suppressModEvent = false;

    /**
     * Replacing the text fires remove and insert edits, and suppressModEvent stops them from
     * setting modified; modified is then forced false, so a freshly set source reads as
     * unmodified. Forwarded undo listeners still receive those edits.
     */
    public void setSource(String source)
    {
        suppressModEvent = true;
        sourceTextArea.setText(source);
        suppressModEvent = false;
        setModified(false);
    }
    /**
     * It is true once a separator has been stored on the document; while it is false, appendSource
     * inspects each new chunk for one.
     */
    private boolean isEOLKnown = false;

    /**
     * It resets the text, the separator detection and the modified flag, while links and errors
     * stay; clear also empties those.
     */
    public void clearSource()
    {
        removeCurrentLineHighlight();
        suppressModEvent = true;
        sourceTextArea.setText("");
        suppressModEvent = false;
        // Setting the default separator also marks the separator as known, so the flag is reset
        // afterwards. In the other order appendSource would never detect the separator of new
        // text. A check left pending by earlier text is dropped too.
        setEndOfLineString("\n");
        isEOLKnown = false;
        checkCRNLEOL = false;
        setModified(false);
    }

    /**
     * Output goes through the text area's editor kit, which writes line breaks as the document's
     * end-of-line property, so text built by appendSource is saved with the separator that
     * determineEOL detected.
     */
    public void write(Writer writer) throws IOException
    {
        sourceTextArea.write(writer);
    }

    public String getSource()
    {
        return sourceTextArea.getText();
    }

    /**
     * It inserts at the current end of the document, after inspecting the chunk for a separator,
     * but only while no separator is known. These edits are not suppressed, so appended text marks
     * the view modified.
     */
    public void appendSource(String append)
    {
        final Document doc = sourceTextArea.getDocument();
        final int offset = doc.getLength();
        try
        {
            if (!isEOLKnown)
            {
                determineEOL(append);
            }
            doc.insertString(offset, append, null);
        } catch (BadLocationException ex)
        {
            LOGGER.log(Level.SEVERE, "Cannot add text " + append + " at offset " + offset, ex);
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="GoToSource">

    public Position getPosition(int lineNumber)
    {
        // lineNumber is zero-based. A line outside the text makes getLineStartOffset throw, and
        // null is returned. The Position returned moves with later edits, so it keeps pointing at
        // the same text after insertions above it.
        try
        {
            final int offset = sourceTextArea.getLineStartOffset(lineNumber);
            return sourceTextArea.getDocument().createPosition(offset);
        } catch (BadLocationException ex)
        {
            LOGGER.log(Level.FINE, "Cannot create position for line " + lineNumber, ex);
            return null;
        }

    }

    public Position getPosition(int lineNumber, int colNumber)
    {
        try
        {
            int offset = sourceTextArea.getLineStartOffset(lineNumber);
            if (colNumber > 0)
            {
                offset += colNumber;
            }
            return sourceTextArea.getDocument().createPosition(offset);
        } catch (BadLocationException ex)
        {
            LOGGER.log(Level.FINE, "Cannot create position for line " + lineNumber + " column " + colNumber, ex);
            return null;
        }
    }
    // </editor-fold>
    private static Logger LOGGER = Logger.getLogger(ResView.class.getName());
    private Object selectedReference;
    public static final String PROPERTY_SELECTED_REFERENCE =
            "selectedReference";

    public Object getSelectedReference()
    {
        return selectedReference;
    }

    /**
     * The old value passed is always null, and Component.firePropertyChange skips only equal
     * non-null pairs, so every call notifies listeners, even when the same link is chosen twice in
     * a row.
     */
    public void setSelectedReference(Object selectedReference)
    {
        this.selectedReference = selectedReference;
        firePropertyChange(PROPERTY_SELECTED_REFERENCE, null, selectedReference);
    }

    public void setErrorsIcon(Icon icon)
    {
        if (errorsTable != null)
        {
            errorsTable.setErrorsIcon(icon);
        }
    }

    public void setRefsIcon(Icon icon)
    {
        refsLabel.setIcon(icon);
    }
    /**
     * Static fields are set in textual order, and LOGGER is declared earlier in the class, so
     * loadIcon can log here; a missing image leaves its field null.
     */
    public static ImageIcon ERRORS_ICON_HAS_ERRORS = loadIcon("error.png");
    public static ImageIcon ERRORS_ICON_NO_ERRORS = loadIcon("no-error.png");
    public static ImageIcon ERRORS_ICON_LOADING = loadIcon("loading.png");
    public static ImageIcon ERRORS_ICON_EMPTY = loadIcon("document-empty.png");
    public static ImageIcon LINKS_ICON = loadIcon("link.png");

    /**
     * The name is resolved relative to this class's package. A missing resource gives a null URL,
     * the ImageIcon constructor then fails, and the catch turns that into a null return, so
     * callers must accept a null icon.
     */
    protected static ImageIcon loadIcon(String name)
    {
        try
        {
            return new ImageIcon(ResView.class.getResource(name));
        } catch (Exception ex)
        {
            LOGGER.log(Level.FINE, "Icon " + name + " cannot be loaded", ex);
            return null;
        }

    }

    /**
     * Once a selection change has settled (not while the value is still adjusting), it clears
     * selectedReference without firing PROPERTY_SELECTED_REFERENCE, so listeners keep the last
     * value they were sent.
     */
    public final class RefSelectionListener implements ListSelectionListener
    {

        public void valueChanged(ListSelectionEvent e)
        {
            if (LOGGER.isLoggable(Level.FINER))
            {
                LOGGER.fine("list selection value changed " + e);
            }
            if (!e.getValueIsAdjusting())
            {
                selectedReference = null;
            }

        }
    }

    /**
     * It is called from initComponents once refsList exists, after the selection mode has been
     * set.
     */
    public void initRefsSelectionModel()
    {
        refsList.setSelectionModel(new AlwaysChangeSelectionModel());
    }

    // <editor-fold defaultstate="collapsed" desc="Modified">
    public final static String PROPERTY_MODIFIED = "MODIFIED";
    /**
     * It changes only through setModified, which fires PROPERTY_MODIFIED.
     */
    private boolean modified;

    public boolean isModified()
    {
        return modified;
    }

    /**
     * An event fires only on a real change and carries the old and new values, so the
     * setModified(true) that follows each keystroke yields one event until the flag is reset.
     */
    public void setModified(boolean modified)
    {
        final boolean was = this.modified;
        this.modified = modified;
        if (was != modified)
        {
            firePropertyChange(PROPERTY_MODIFIED, was, modified);
        }

    }

    /**
     * It returns the text area's current document; load can replace that document, so a reference
     * kept across a load goes stale.
     */
    protected Document getSourceDocument()
    {
        return sourceTextArea.getDocument();
    }

    /**
     * Listeners are not attached to the document but called by ModifiedMonitor, so they keep
     * receiving edits after load replaces the document. A listener registered twice is called
     * twice per edit.
     */
    public void addUndoableEditListner(UndoableEditListener listener)
    {
        undoableEditListeners.add(listener);
    }
    private ArrayList<UndoableEditListener> undoableEditListeners = new ArrayList<UndoableEditListener>();

    /**
     * It is called from the constructor and again at the end of every load.
     */
    protected void addModifiedMonitor()
    {
        final Document doc = getSourceDocument();
        // A document that was kept, as after a failed read, must not get the monitor twice.
        doc.removeUndoableEditListener(modifiedMonitor);
        doc.addUndoableEditListener(modifiedMonitor);
    }
    private ModifiedMonitor modifiedMonitor = new ModifiedMonitor();

    /**
     * One listener on the document both tracks the modified state and passes each edit on to
     * undoableEditListeners.
     */
    private final class ModifiedMonitor implements UndoableEditListener
    {

        public void undoableEditHappened(UndoableEditEvent e)
        {
            if (LOGGER.isLoggable(Level.FINEST))
            {
                LOGGER.finest("Edit happened supress=" + suppressModEvent);
            }
            if (!suppressModEvent)
            {
                setModified(true);

            }
            // The loop walks an array copy, so a listener registered during this dispatch does not
            // disturb it; that listener first hears the next edit.
            if (undoableEditListeners.size() > 0)
            {
                final UndoableEditListener[] listeners = undoableEditListeners.toArray(new UndoableEditListener[undoableEditListeners.size()]);
                for (int li = 0; li < listeners.length; li++)
                {
                    listeners[li].undoableEditHappened(e);

                }
            }
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Errors selected - goto source">

    protected void gotoSource(SourceError error)
    {
        // It looks up the Position recorded by addError. Errors without a line, or whose line did
        // not exist in the text, have no entry and are ignored.
        if (error != null)
        {
            final Position pos = errorPositionMap.get(error);
            if (pos != null)
            {
                gotoSource(pos);
            }
        }
    }

    /**
     * The offset already reflects edits made since the Position was created, and focus is
     * requested so the caret shows in the text area.
     */
    protected void gotoSource(Position position)
    {
        sourceTextArea.setCaretPosition(position.getOffset());
        sourceTextArea.requestFocus();
    }

    /**
     * errorsTablePostInit registers it on errorsTable. It reacts only to the "selectedError"
     * property and ignores other property changes of that panel.
     */
    public final class SelectedErrorListener implements PropertyChangeListener
    {

        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("selectedError".equals(evt.getPropertyName()))
            {
                gotoSource(errorsTable.getSelectedError());
            }
        }
    }
    private SelectedErrorListener selectedErrorListener =
            new SelectedErrorListener();

    private void errorsTablePostInit()
    {
        errorsTable.addPropertyChangeListener(selectedErrorListener);
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
        errorsTable.setContext(context);
    }

    public void addError(SourceError error)
    {
        errorsTable.addError(error);
        final Integer line = error.getLineNumber();
        if (line != null)
        {
            final Integer col = error.getCharacterNumber();
            Position pos = null;
            if (col != null)
            {
                pos = getPosition(line - 1, col - 1);
            } else
            {
                pos = getPosition(line - 1);
            }
            if (pos != null)
            {
                errorPositionMap.put(error, pos);
            }
        }
    }
    // </editor-fold>

    public void load(Reader reader, Object url)
    {
        // clearSource runs first, so separator detection and the modified state start fresh, and
        // read then fills the text area. On IOException the cleared document is kept and the
        // message is appended to it; that marks it modified, and the setModified(false) below
        // undoes it.
        try
        {
            clearSource();
            sourceTextArea.read(reader, url);

        } catch (IOException ioe)
        {
            LOGGER.log(Level.FINE, "An error occurred reading " + url, ioe);
            appendSource("\n\nAn error occurred reading " + url);
            appendSource("\nDetails: " + ioe.getMessage());
        }
        setModified(false);
        // The monitor must be attached again when read replaced the document it was attached
        // to. External undo listeners keep working because they are reached through the monitor.
        addModifiedMonitor();
    }
    private Context context;
    // <editor-fold defaultstate="collapsed" desc="Generated Variables">//GEN-BEGIN:variables
    private javax.swing.JPanel errorsPanel;
    private ErrorsPanel errorsTable;
    private javax.swing.ButtonGroup importanceGroup;
    private javax.swing.JSplitPane mainSplitPane;
    private javax.swing.JLabel refsLabel;
    private javax.swing.JList refsList;
    private javax.swing.JPanel refsPanel;
    private javax.swing.JScrollPane refsScrollPane;
    private javax.swing.JScrollPane sourceScrollPane;
    private javax.swing.JSplitPane sourceSplitPane;
    private javax.swing.JTextArea sourceTextArea;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
    private boolean checkCRNLEOL = false;

    /**
     * The first carriage return or newline in a chunk decides: "a\r\nb" gives "\r\n", "a\rb" gives
     * "\r", "a\nb" gives "\n", and text with neither leaves the separator unknown. A chunk ending
     * in a lone "\r" cannot be decided, so checkCRNLEOL defers to the first character of the next
     * non-empty chunk: "\n" makes it "\r\n", and anything else "\r".
     */
    private void determineEOL(String append)
    {
        if (append != null)
        {
            // An empty chunk while a check is pending falls through to the else branch, finds no
            // separator, and leaves the check pending.
            if (checkCRNLEOL && append.length() > 0)
            {
                checkCRNLEOL = false;
                if ('\n' == append.charAt(0))//if there is N so it's rn
                {
                    setEndOfLineString("\r\n");
                } else
                {
                    setEndOfLineString("\r");
                }
            } else
            {
                int indexOfCR = append.indexOf('\r');
                if (indexOfCR != -1)
                {
                    if (indexOfCR == append.length() - 1)
                    {
                        checkCRNLEOL = true;
                    } else
                    {
                        if ('\n' == append.charAt(indexOfCR + 1))
                        {
                            setEndOfLineString("\r\n");
                        } else
                        {
                            setEndOfLineString("\r");
                        }
                    }
                } else if (append.indexOf('\n') != -1)
                {
                    setEndOfLineString("\n");
                }
            }
        }
    }

    /**
     * It stores the separator under the document property that the default editor kit reads when
     * writing, then marks it known, so appendSource stops calling determineEOL until clearSource
     * resets the flag.
     */
    private void setEndOfLineString(String string)
    {
        //even if it is really document propertyit's not realy visible
        sourceTextArea.getDocument().putProperty("__EndOfLine__", string);
        isEOLKnown = true;
    }
}
