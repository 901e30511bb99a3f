package com.bellelor.swing.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Listen for actions and print the event and current thread context. 
 *
 */
public class ActionListenerPrinter implements ActionListener
{

	public ActionListenerPrinter()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent e )
	{
		// Goes to standard error and shows whether the event arrived on the Swing event dispatch
		// thread.
		System.err.println( "actionPerformed(" + e + ") dispatchThread=" + SwingUtilities.isEventDispatchThread() );
	}

}
