package com.bellelor.wrt.swing.errors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws the category name and a rounded box with its message count at the right edge of the cell.
 */
public class ErrorCategoryListCellRenderer extends DefaultListCellRenderer  {

	public ErrorCategoryListCellRenderer() {
		super();
		
		setIconTextGap(6);
		
		// Measured before the first paint, so the preferred size already includes the counter
		// height.
		calcSize();

		super.setSize( getPreferredSize() );
		
		setVerticalAlignment(CENTER);
	}
	
	private String count = "999";
	
	private Color counterBackgroundColor;
	private Color counterForegroundColor;
	
	/**
	 * @see javax.swing.JComponent#setFont(java.awt.Font)
	 */
	@Override
	public void setFont(Font font) {
		// Measures before storing the font. count can still be null if this runs from a superclass
		// constructor, before field initializers.
		calcSize(font);
		super.setFont(font);
	}
	
	/**
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, 
	 * 		java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if ( value instanceof ErrorCategoryTableModel ) {
			ErrorCategoryTableModel cat = (ErrorCategoryTableModel)value;
			// Shows the filtered row count; any other value shows "?".
			count = String.valueOf(cat.getRowCount());
			value = cat.getName();
		} else {
			count = "?";
		}
		Component returns = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("renderer for " + value + " = "+returns);
		}

		// The counter is drawn in the inverse colors of the cell
		if ( isSelected ) {
			counterBackgroundColor = list.getBackground();
			counterForegroundColor = list.getForeground();
		} else {
			counterBackgroundColor = list.getSelectionBackground();
			counterForegroundColor = list.getSelectionForeground();
		}

		return returns;
	}

	/**
	 * Before the first render, falls back to the label colours, still swapped.
	 */
	protected Color getCounterBackgroundColor() {
		if (counterBackgroundColor != null)
			return counterBackgroundColor;
		else
			return getForeground();
	}

	protected Color getCounterForegroundColor() {
		if (counterForegroundColor != null)
			return counterForegroundColor;
		else
			return getBackground();
	}

	
	@Override
	protected void paintComponent(Graphics graphics) {
		if (isOpaque()) {
			graphics.setColor(getBackground());
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
		
		Font f = this.getFont();
		Color fg = this.getForeground();

		FontMetrics metrics = graphics.getFontMetrics(f);
		
		if ( logger.isLoggable(Level.FINE) ) {
			logger.fine("painting label " + getText() + " color="+fg+" font="+f);
		}
		graphics.setColor(fg);
		graphics.setFont(f);
		// Text is top-aligned by the ascent and starts at the icon-text gap; no icon is painted.
		graphics.drawString(getText(), getIconTextGap(), metrics.getAscent());

		// Rounded counter box at the right edge of the cell
		int spaceWidth = metrics.charWidth(' ');
		// Count width plus one space on each side; e.g. "12" with 7-pixel digits and 4-pixel
		// spaces gives 14+8=22.
		int tw = metrics.stringWidth(count) + 2*spaceWidth;
		int th = metrics.getHeight();
		Insets insets = getInsets();
		// Kept clear of the right inset and twice the left inset, and centred vertically.
		Rectangle rect = new Rectangle(getWidth()-insets.right-insets.left*2-tw, (getHeight()-th)/2, tw, th);
		graphics.translate(rect.x, rect.y);
		graphics.setColor(getCounterBackgroundColor());
		// Arc size equals the box height, so both ends are semicircles.
		graphics.fillRoundRect(0, 0, rect.width, rect.height, rect.height, rect.height);
		if ( logger.isLoggable(Level.FINE) ) {
			logger.fine("painting count " + count + " color="+fg+" font="+f);
		}
		graphics.setColor(getCounterForegroundColor());
		graphics.setFont(f);
		graphics.drawString(count, spaceWidth, metrics.getAscent());
		// Undo the translation so later painting uses the component's own origin.
		graphics.translate(0-rect.x, 0-rect.y);
		graphics.setFont(f);
	}
	
	/**
	 * Cached width of the counter sample, or 0 if it could not be measured.
	 */
	private int maxCounterWidth = 0;
	/**
	 * Width of the counter being drawn excluding padding and margins.
	 */
	private int counterWidth ;
	
	/**
	 * Height of the counter being drawn.
	 */
	private int counterHeight;
	
	/**
	 * Sample text used to measure the counter width.
	 */
	private static final String MAX_COUNTER_SAMPLE = " 000 ";
	
	private void recalcSize() {
		if ( maxCounterWidth == 0 ) {
			calcSize();
		}
	}
	
	private void calcSize() {
		calcSize(getFont());
	}
	
	private void calcSize(Font font) {
		if ( font != null ) {
			FontMetrics metrics = getFontMetrics(font);
			if ( metrics != null ) {
				maxCounterWidth = metrics.stringWidth(MAX_COUNTER_SAMPLE);
				if ( count != null ) {
					counterWidth = metrics.stringWidth(count);
				}
				counterHeight = metrics.getHeight();
				Insets insets = getInsets();
				if ( insets != null ) {
					counterHeight = counterHeight + insets.top + insets.bottom;
				}					
			} else {
				maxCounterWidth = 0;
			}
		} else {
			maxCounterWidth = 0;
		}
	}
	
	/**
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		// Widens by the counter box as paintComponent places it: the text width, a space on each
		// side, twice the left inset and the gap the name is drawn at. Grows to at least the
		// counter height, which already includes the insets.
		Dimension returns = super.getPreferredSize();
		returns.width += counterWidth + 2*getFontMetrics(getFont()).charWidth(' ') + getInsets().left*2 + getIconTextGap();
		returns.height = Math.max(returns.height, counterHeight);
		return returns;
	}
		
	private static Logger logger = Logger.getLogger(ErrorCategoryListCellRenderer.class.getName());
	private static final long serialVersionUID = 1L;
}
