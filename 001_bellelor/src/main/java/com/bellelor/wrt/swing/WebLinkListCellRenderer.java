package com.bellelor.wrt.swing;

import com.bellelor.swing.list.LinkRenderer;
import com.bellelor.wrt.validator.WebLink;

import java.awt.Component;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;

/**
 * Renders a WebLink as its full URL text. A link whose URL cannot be built shows its raw href with
 * the error icon instead.
 */
public class WebLinkListCellRenderer extends LinkRenderer {

    private static Logger logger =
            Logger.getLogger(WebLinkListCellRenderer.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Format the link for presentation.
     * @param link Link to format
     * @return Formatted link.
     */
    protected String format(WebLink link)
            throws MalformedURLException {
        // A MalformedURLException from building the URL goes to the caller, which then falls back
        // to the href.
        return link.getURL().toExternalForm();
    }

    /**
     * Get a list cell renderer for a link.
     * @param list A JList to render links for
     * @param value Object to get renderer for. A non-link is rendered as the base class.
     * @param index Index of the link in list
     * @param isSelected Whether this link is currently selected on the list
     * @param cellHasFocus Whether this link has the focus in the list
     * @return The component containing the rendered link
     */
    public Component getListCellRendererComponent(
            JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (value instanceof WebLink) {
            WebLink link = (WebLink)value;
            try {
                return super.getListCellRendererComponent(list, format(link), index, isSelected, cellHasFocus);
            } catch (MalformedURLException ex) {
                logger.log(Level.FINE, value + ": " + ex.getLocalizedMessage(), ex);
                String contents = link.getHref();
                super.getListCellRendererComponent(list, contents, index, isSelected, cellHasFocus);
                // Set after the base call has configured this component for the href, to mark the
                // link as unparsable.
                setIcon(ResView.ERRORS_ICON_HAS_ERRORS);
                return this;
            }
        } else {
            // Anything else, null included, is rendered by the base class unchanged.
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
