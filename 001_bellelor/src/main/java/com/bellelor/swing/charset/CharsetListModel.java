package com.bellelor.swing.charset;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

/**
 * <code>{@link javax.swing.ComboBoxModel ComboBoxModel}</code> for 
 * {@link Charset Charset}s.
 */
public class CharsetListModel extends DefaultComboBoxModel
{
	private static Logger LOGGER = Logger.getLogger( CharsetListModel.class.getName() );

	public static final String DETECTED_LABEL = "* detected";
	
	public CharsetListModel()
	{
		super();
		// Field initializers run after super() and before this body, so detectedName already
		// exists even though it is declared further down.
		detectedName.append( DETECTED_LABEL );
		addAvailableCharsets();
	}

	/**
	 * Construct a <code>CharsetListModel</code>. 
	 * @param includeDetected Whether the model should include the 'detected'
	 *        charset option
	 */
	public CharsetListModel( boolean includeDetected )
	{
		super();
		detectedName.append( DETECTED_LABEL );
		if ( includeDetected )
			addDetected();
		addAvailableCharsets();
	}

	private void addDetected()
	{
		// Index 0 keeps the detected entry ahead of the charsets, which are appended afterwards in
		// name order.
		super.insertElementAt( detectedName, 0 );
	}

	/**
	 * Value indicating automatic detection.  This <code>StringBuffer</code> 
	 * value can be used both as a label in the list model (by reference), 
	 * as well as to set and get the visibility and name of the auto-detect 
	 * label. 
	 */
	private StringBuffer detectedName = new StringBuffer();

	/**
	 * Return whether the automatically-detected charset label is presently 
	 * selected in this model.
	 * @return Whether the detected label is selected.
	 */
	public boolean isDetectedSelected()
	{
		// StringBuffer does not override equals, so this is true only when the selected item is
		// this exact buffer instance, whatever its text.
		return detectedName.equals( getSelectedItem() );
	}

	/**
	 * Make the automatic charset detection selection the selected 
	 * item in the model.  Includes inserting the selection object in 
	 * the model if it is not already there.
	 */
	public void selectDetectedCharset()
	{
		// getIndexOf compares with equals, which for the buffer means identity, so a different
		// buffer with the same text is not found.
		int index = getIndexOf( detectedName );
		if ( index < 0 || index >= getSize() )
		{
			insertElementAt( detectedName, 0 );
			index = 0;
		}
		setSelectedItem( detectedName );
	}

	/**
	 * Select a charset by name.  Lookup a charset by name and select 
	 * it in the model.  If the charset cannot be found, log it.
	 * 
	 * @param name Charset name
	 */
	public void selectCharsetByName( String name )
	{
		// Compared against the constant label, not the buffer's current text.
		if ( CharsetListModel.DETECTED_LABEL.equals( name ) )
			selectDetectedCharset();
		else
		{
			try
			{
				// Charset.forName throws rather than returns for unknown or malformed names,
				// including null. Those cases end in the catch below and leave the selection
				// unchanged.
				Charset charset = Charset.forName( name );
				if ( charset != null )
					super.setSelectedItem( charset );
				else
					LOGGER.fine( "Unrecognized charset " + name );
			}
			catch ( Exception ex )
			{
				LOGGER.log( Level.FINE, "Charset (" + name + ") cannot be selected" );
			}
		}

	}
	
	/**
	 * Return the selected charset, or null if the selected item in the model 
	 * is not a charset.  
	 * @return Selected charset, or null.
	 */
	public Charset getSelectedCharset()
	{
		// Null here also means the detected entry is selected.
		Object returns = getSelectedItem();
		if ( returns instanceof Charset )
			return (Charset) returns;
		else
		{
			if ( LOGGER.isLoggable( Level.FINE ) )
				LOGGER.fine( "Selected item " + returns + " is not a charset" );
			return null;
		}
	}
	
	/**
	 * Set the name of the 
	 * automatically-detected charset placeholder & label.  The label will 
	 * become &quot;* <i>charset</i>&quot;, or just &quot;* &quot; if the 
	 * charset name is <code>null</code> or empty.
	 *  
	 * @param name Charset name to display in the label. 
	 */
	public void setDetectedName( String name )
	{
		// The buffer is edited in place so that the same object held by the list shows the new
		// text. For example, "UTF-8" gives "* UTF-8", and null or "" gives "* ".
		int currentLen = detectedName.length();
		if ( currentLen > 0 )
			detectedName.delete( 0, currentLen );
		detectedName.append( "* " );
		if ( name != null && name.length() > 0 )
			detectedName.append( name );
		int index = getIndexOf( detectedName );
		if ( index >= 0 && index <= getSize() )
		{
			// The list holds the buffer by reference and cannot see the edit, so views repaint
			// only because of this event.
			fireContentsChanged( this, index, index );
			if ( LOGGER.isLoggable( Level.FINE ) )
				LOGGER.fine( "Detected name set to " + name + " at index " + index );
		}
	}

	/**
	 * Insert available charsets as list index elements. 
	 */
	private void addAvailableCharsets()
	{
		// The map is sorted by canonical name, which fixes the order of the list.
		SortedMap charsets = Charset.availableCharsets();
		Iterator iterator = charsets.entrySet().iterator();
		while ( iterator.hasNext() )
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			Charset charset = (Charset) entry.getValue();
			addElement( charset );
		}
	}

}
