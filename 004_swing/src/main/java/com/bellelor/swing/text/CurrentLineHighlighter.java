/*
 * Keeps one translucent band over the paragraph element that holds the caret in a text component.
 * On each caret event, caretUpdate removes the previous highlight tag, finds the paragraph at the
 * caret position and adds a new highlight over its start and end offsets, drawn by LinePainter.
 * LinePainter fills a rectangle starting at x=0 across the full width of the given bounds, at the
 * vertical position and height of the start offset's view rectangle. The highlight field is the
 * only state shared by caretUpdate and removeHighlight.
 */
package com.bellelor.swing.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.View;

/**
 * A class to use to highlight the current line in a {@code JTextComponent}.
 * Use the following pattern to register an instance with a text component:
 *
 * <pre>
 * final CurrentLineHighlighter listener = new CurrentLineHighlighter();
 * textComponent.addCaretListener(listener);
 * </pre>
 */
public class CurrentLineHighlighter implements CaretListener {

    /**
     * Pale yellow with alpha 0x42 (66 of 255), so text under the band stays visible; used whenever
     * the constructor receives null.
     */
    static final Color DEFAULT_COLOR = new Color(0xFF, 0xFF, 0x7F, 0x42);

    private Highlighter.HighlightPainter painter;

    /**
     * Tag returned by addHighlight, or null when no highlight is currently added.
     */
    private Object highlight;

    public CurrentLineHighlighter() {
        this(null);
    }

    public CurrentLineHighlighter(final Color highlightColor) {
        final Color c = (highlightColor != null) ? highlightColor : DEFAULT_COLOR;
        this.painter = new LinePainter(c);
    }

    public void removeHighlight(final JTextComponent comp) {
        if ((comp != null) && (this.highlight != null)) {
            comp.getHighlighter().removeHighlight(this.highlight);
            this.highlight = null;
        }
    }

    @Override
    public void caretUpdate(final CaretEvent evt) {
        final JTextComponent comp = (JTextComponent) evt.getSource();
        // Removing first keeps at most one band per instance; without it every caret move would
        // leave another band behind.
        removeHighlight(comp);
        final int pos = comp.getCaretPosition();
        final Element elem = Utilities.getParagraphElement(comp, pos);
        final int start = elem.getStartOffset();
        final int end = elem.getEndOffset();
        if (end >= start) {
            try {
                this.highlight = comp.getHighlighter().addHighlight(start, end, this.painter);
            } catch (final BadLocationException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static class LinePainter extends DefaultHighlighter.DefaultHighlightPainter {

        public LinePainter(final Color c) {
            super(c);
        }

        @Override
        public void paint(final Graphics g, final int start, final int end, final Shape bounds, final JTextComponent c) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("start=" + start + " end=" + end);
            }
            super.paint(g, start, end, bounds, c);
        }

        @Override
        public Shape paintLayer(final Graphics graphics, final int start, final int end, final Shape bounds, final JTextComponent c, final View view) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("start=" + start + " end=" + end +
                        " x=" + bounds.getBounds().x + " y=" + bounds.getBounds().y +
                        " width=" + bounds.getBounds().width + " height=" + bounds.getBounds().height);
            }
            try {
                final Rectangle rect = c.modelToView(start);
                // Only y and height of the caret-start rectangle are kept; x and width are
                // replaced so the band spans the whole bounds width rather than just the text.
                rect.x = 0;
                rect.width = bounds.getBounds().width;
                graphics.setColor(getColor());
                graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
                return rect;
            } catch (final Exception ex) {
                logger.log(Level.WARNING, "Cannot highlight " + start, ex);
                // An empty rectangle on failure lets painting continue with nothing filled.
                return new Rectangle();
            }
        }
    }

    /**
     * Shared by the nested painter for FINEST tracing and for the warning logged when a highlight
     * cannot be drawn.
     */
    private static final Logger logger = Logger.getLogger(CurrentLineHighlighter.class.getName());
}
