/*
 * Subclass of the standard list selection model that logs each selection call at FINER and then
 * delegates to the superclass. The lead, anchor and interval setters read the old anchor or lead
 * first, call the superclass, and, if the requested indexes equal the old ones, fire a value
 * change themselves. That extra event goes out only while FINE logging is enabled, so listener
 * behaviour depends on the logging level.
 */
package com.bellelor.swing.list;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListSelectionModel;

/**
 * {@link DefaultListSelectionModel} that logs selection changes and, when 
 * fine logging is enabled, fires a change even if an index is set to its 
 * current value.
 */
public class AlwaysChangeSelectionModel extends DefaultListSelectionModel
{

	private static Logger LOGGER = Logger
			.getLogger( AlwaysChangeSelectionModel.class.getName() );

	public AlwaysChangeSelectionModel()
	{
		super();

	}

	/*
	 * @see javax.swing.DefaultListSelectionModel#setLeadSelectionIndex(int)
	 */
	@Override
	public void setLeadSelectionIndex( int leadIndex )
	{
		// Read before the superclass call, which replaces the lead index.
		int old = getLeadSelectionIndex();
		if (LOGGER.isLoggable( Level.FINER )) 
			LOGGER.finer( "lead set - was " + old + " now " + leadIndex );
		super.setLeadSelectionIndex( leadIndex );
		// Only an unchanged index gets the extra event here; a different index is left to the
		// superclass to report.
		if ( leadIndex == old )
		{
			if ( LOGGER.isLoggable( Level.FINE ) ) 
			{
				LOGGER.fine( "firing change" );
				fireValueChanged(old, leadIndex); 
			}
		}
	}

	/*
	 * @see javax.swing.DefaultListSelectionModel#setAnchorSelectionIndex(int)
	 */
	@Override
	public void setAnchorSelectionIndex( int anchorIndex )
	{
		// Captured before delegation so the comparison sees the previous anchor.
		int old = getAnchorSelectionIndex();
		super.setAnchorSelectionIndex( anchorIndex );
		if (LOGGER.isLoggable( Level.FINER ))
			LOGGER.finer( "anchor set - was " + old + ", now " + anchorIndex );
		if ( anchorIndex == old )
		{
			if ( LOGGER.isLoggable( Level.FINE ) ) 
			{
				LOGGER.fine( "firing change" );
				fireValueChanged( old, anchorIndex ); 
			}
		}
	}

	/*
	 * @see javax.swing.DefaultListSelectionModel#moveLeadSelectionIndex(int)
	 */
	@Override
	public void moveLeadSelectionIndex( int leadIndex )
	{
		int old = getLeadSelectionIndex();
		if (LOGGER.isLoggable( Level.FINER )) 
			LOGGER.finer( "lead moved - was " + old + " now " + leadIndex );
		// Same pattern as the lead setter, but through the move operation.
		super.moveLeadSelectionIndex( leadIndex );
		if ( leadIndex == old )
		{
			if ( LOGGER.isLoggable( Level.FINE ) ) 
			{
				LOGGER.fine( "firing change" );
				fireValueChanged( old, leadIndex ); 
			}
		}
	}

	@Override
	public void setSelectionInterval( int index0, int index1 )
	{
		int old0 = getAnchorSelectionIndex();
		int old1 = getLeadSelectionIndex();
		if (LOGGER.isLoggable( Level.FINER ))
			LOGGER.finer( "selection interval set " + index0 + ", " + index1 );
		super.setSelectionInterval( index0, index1 );
		// Both ends must match the old anchor and lead respectively.
		if ( index0 == old0 && index1 == old1 )
		{
			if ( LOGGER.isLoggable( Level.FINE ) ) 
			{
				LOGGER.fine( "firing change" );
				// Takes the span across both orders of the ends; with index0 5 and index1 2 (old
				// anchor 5, lead 2) the event covers 2 to 5.
				int min = Math.min( Math.min( old0, old1 ) , Math.min( index0, index1 ) );
				int max = Math.max( Math.max( old0, old1 ) , Math.max( index0, index1 ) );
				fireValueChanged( min, max ); 
			}
		}
	}

	@Override
	public void removeSelectionInterval( int index0, int index1 )
	{
		if (LOGGER.isLoggable( Level.FINER ))
			LOGGER.finer( "deselect " + index0 + ", " + index1 );
		// Deselection is only logged and delegated, with no extra event.
		super.removeSelectionInterval( index0, index1 );
	}

	@Override
	public void addSelectionInterval( int index0, int index1 )
	{
		if (LOGGER.isLoggable( Level.FINER ))
			LOGGER.finer( "select " + index0 + ", " + index1 );
		super.addSelectionInterval( index0, index1 );
	}

}
