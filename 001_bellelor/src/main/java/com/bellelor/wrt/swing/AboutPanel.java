package com.bellelor.wrt.swing;

import com.bellelor.swing.MessagePane;
import com.bellelor.swing.ViewInBrowserAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.layout.GroupLayout;

/**
 * Panel showing license and information about Tart.
 * 
 *
 */
public class AboutPanel extends JPanel
{

	/**
	 * Construct an <tt>AboutPanel</tt>.
	 */
	public AboutPanel()
	{
		super();
		// urlHistory and backAction are created by their field initializers before this body runs.
		// initComponents relies on them through reset().
		initComponents();
		// Runs after initComponents, which creates both panes and gives textPane its preferred
		// size.
		scrollPane.setSize( textPane.getPreferredScrollableViewportSize() );
	}
	
	/**
	 * History of URL's viewed, for the Back button.
	 */
	private LinkedList<URL> urlHistory = new LinkedList<URL>();
	
	/**
	 * Compute preferred width of the text for the top-level About page. 
	 * @return Preferred width in pixels.
	 */
	private int calcTextPanePreferredWidth()
	{
		// The width is 40 widths of 'M'. For example, a 10-pixel 'M' gives 400 pixels.
		return 40 * textPane.getFontMetrics( textPane.getFont() )
				.charWidth( 'M' );
	}
	
	/**
	 * Show the top-level About page.
	 */
	public void reset()
	{
		// Clearing first makes the About page the only history entry, so Back stays disabled.
		urlHistory.clear();
		URL url = AboutPanel.class.getResource( "legal/About.html" );
		openLocal( url );
		backAction.setEnabled( false );
	}

	/**
	 * Apply various non-GUI-Builder settings to the JEditorPane 
	 * and create the initial page. 
	 */
	private void textPanePostInit()
	{
		// Makes the pane read CSS length units as W3C defines them instead of the pane's own
		// default scaling.
		textPane.putClientProperty( "JEditorPane.w3cLengthUnits", Boolean.TRUE );
		reset();
		int width = calcTextPanePreferredWidth();
		// The height is 0.681 of the width. For example, 400 wide gives 272 high.
		int height = (int) ( 0.681 * width );
		textPane.setPreferredSize( new Dimension( width , height ) );
	}

	/**
	 * Initialize GUI components.
	 */
	private void initComponents()
	{
		scrollPane = new JScrollPane();
		textPane = new JEditorPane();
		toolBar = new JToolBar();
		backButton = new JButton();

		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
		scrollPane.setOpaque( false );

		textPane.setEditable( false );
		// The page is loaded and sized before the hyperlink listener is attached and before the
		// pane goes into the scroll pane.
		textPanePostInit();
		textPane.addHyperlinkListener( new HyperlinkListener()
		{
			public void hyperlinkUpdate( HyperlinkEvent evt )
			{
				textPaneHyperlinkUpdate( evt );
			}
		} );
		scrollPane.setViewportView( textPane );

		toolBar.setBorder( null );
		toolBar.setFloatable( false );

		backButton.setAction( backAction );
		backButton.setIcon( new ImageIcon( getClass().getResource(
				"/com/bellelor/wrt/swing/go-previous.png" ) ) );
		backButton.setText( "Back" );
		backButton.setToolTipText( "Return to About Tart" );
		backButton.setBorder( null );
		backButton.setHorizontalAlignment( SwingConstants.LEADING );
		backButton.setIconTextGap( 2 );
		toolBar.add( backButton );

		GroupLayout layout = new GroupLayout( this );
		setLayout( layout );
		layout.setHorizontalGroup( layout.createParallelGroup(
				GroupLayout.LEADING ).add( toolBar, GroupLayout.DEFAULT_SIZE,
				400, Short.MAX_VALUE ).add( scrollPane ) );
		layout.setVerticalGroup( layout.createParallelGroup(
				GroupLayout.LEADING ).add(
				layout.createSequentialGroup().add( toolBar,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE ).add(
						0, 0, 0 ).add(
						scrollPane, GroupLayout.DEFAULT_SIZE, 235,
						Short.MAX_VALUE ) ) );

	}

	/**
	 * Delegate a hyperlink update event to the method which opens links.
	 * @param evt Hyperlink update event.
	 */
	private void textPaneHyperlinkUpdate( HyperlinkEvent evt )
	{
		// Only clicks open links. Hover enter and exit events are ignored.
		if ( HyperlinkEvent.EventType.ACTIVATED.equals( evt.getEventType() ) )
			openLink( evt.getURL() );
	}

	/**
	 * Open a link in an appropriate viewer.
	 * @param url URL being opened.
	 */
	private void openLink( URL url )
	{
		// Bundled pages stay in this pane and other links go to the external viewer. A null URL
		// does nothing.
		if ( isLocal( url ) )
			openLocal( url );
		else if ( url != null )
		{
			ViewInBrowserAction opener = new ViewInBrowserAction( url );
			opener.actionPerformed( null );
			}
	}
	
	/**
	 * Return whether a URL is pre-bundled with the application.
	 * @param url URL to check.
	 * @return Whether the URL uses the file or jar protocol.
	 */
	private boolean isLocal( URL url )
	{
		if ( url == null )
			return false;
		// Compared case-insensitively. "jar" covers pages packaged with the application.
		String schema = url.getProtocol();
		return 
				schema != null 
				&& 
				( 
					"file".equalsIgnoreCase( schema ) 
					|| 
					"jar".equalsIgnoreCase( schema ) 
				);
	}
	
	/**
	 * Open a link in the embedded browser.
	 * @param url URL being opened. Must be a local URL.
	 */
	private void openLocal( URL url )
	{
		try
		{
			textPane.setPage( url );
			// Reached only if setPage did not throw. Reopening the page already at the end adds no
			// duplicate, which Back relies on.
			if ( urlHistory.size() < 1 || !url.equals( urlHistory.getLast() ) )
				urlHistory.addLast( url );
			// Back needs at least two entries: the current page and one before it.
			backAction.setEnabled( urlHistory.size() > 1 );
		}
		catch ( IOException ex )
		{
			// On failure the history and the Back state are left as they were.
			logger.log( Level.WARNING, "Cannot open local URL " + url, ex );
			Component comp = MessagePane.createExceptionMessagePane( url
					+ " cannot be opened.",
					"Please report this problem at http://www.vendor.example/", ex );
			JOptionPane.showMessageDialog( this, comp, "Alert - Tart",
					JOptionPane.ERROR_MESSAGE );
		}
	}
	
	/**
	 * Logger for this class. 
	 */
	private static final Logger logger = Logger.getLogger( AboutPanel.class
			.getName() );

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Action to go back to the previous page. 
	 */
	private BackAction backAction = new BackAction();
	
	public final class BackAction extends AbstractAction
	{
		public void actionPerformed( ActionEvent e )
		{
			// With history A, B, C this drops C and reopens B. B is already last, so openLocal
			// does not re-add it, and Back stays enabled.
			if ( urlHistory.size() > 1 )
				urlHistory.removeLast();
			if ( urlHistory.size() > 0 )
				openLocal( urlHistory.getLast() );
			setEnabled( urlHistory.size() > 1 );
		}
	}
	
	private JButton backButton;
	private JToolBar toolBar;
	private JScrollPane scrollPane;
	private JEditorPane textPane;

}
