/*
 * Builds option-pane messages as a BorderLayout panel, with a bold title at the top and the
 * message in the centre. The exception variant reuses that panel and puts the printed stack trace
 * at the bottom, in a read-only scrolling area.
 */
package com.bellelor.swing;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Builds the message of an option pane: a bold title above a plain message.
 */
public class MessagePane {

    public static JComponent createMessagePane(String title, String message) {
        // Leaves 8 pixels between the title, the message and the trace.
        JPanel pane = new JPanel(new BorderLayout(0, 8));
        JLabel titleLabel = new JLabel(title);
        // deriveFont keeps the label's font family and size and changes only the style.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        pane.add(titleLabel, BorderLayout.NORTH);
        pane.add(new JLabel(message), BorderLayout.CENTER);
        return pane;
    }

    /**
     * The message pane with the stack trace of thrown below it.
     */
    public static JComponent createExceptionMessagePane(String title, String message, Throwable thrown) {
        JComponent pane = createMessagePane(title, message);
        StringWriter trace = new StringWriter();
        thrown.printStackTrace(new PrintWriter(trace));
        // 8 rows by 50 columns sets the preferred size. The scroll pane shows longer traces.
        JTextArea traceArea = new JTextArea(trace.toString(), 8, 50);
        traceArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(traceArea);
        // The border titles the trace with the throwable's toString, its class and message.
        scroll.setBorder(BorderFactory.createTitledBorder(thrown.toString()));
        pane.add(scroll, BorderLayout.SOUTH);
        return pane;
    }

    private MessagePane() {
    }
}
