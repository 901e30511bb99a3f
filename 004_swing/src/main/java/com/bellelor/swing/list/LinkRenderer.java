/*
 * A list cell renderer that paints each cell normally and then draws a line under the label, so
 * entries look like links. The static underline methods do the same for any JLabel. The line sits
 * one font descent above the label's bottom content edge. It spans the text plus the icon and gap
 * unless the label is centred, and is cut off at the right inset.
 */
package com.bellelor.swing.list;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkRenderer extends DefaultListCellRenderer {
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        underline(graphics, this, 1);
    }

    public static void underline(JLabel label) {
        underline(label.getGraphics(), label);
    }

    public static void underline(Graphics graphics, JLabel label) {
        underline(graphics, label, 1);
    }

    public static void underline(Graphics graphics, JLabel label, int offset) {
        Insets insets = label.getInsets();
        FontMetrics fm = graphics.getFontMetrics(label.getFont());
        Rectangle bounds = label.getBounds();
        // For example, a height of 20, bottom inset 1, descent 4 and offset 1 give y = 16.
        int y = bounds.height - insets.bottom - fm.getDescent() + offset;
        int left = insets.left + offset;
        int width = fm.stringWidth(label.getText());
        Icon icon = label.getIcon();
        if ((label.getHorizontalAlignment() != CENTER) && (icon != null))
            width += icon.getIconWidth() + label.getIconTextGap();
        // The offset is trimmed from both ends, and the line never passes the inner right edge.
        int right = Math.min(bounds.width - insets.right, left + width - (2 * offset));

        graphics.drawLine(left, y, right, y);
    }
}
