package com.bellelor.wrt.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.xml.sax.SAXParseException;

/**
 * Renders a single error message, prefixed by its location for parse 
 * errors.
 *
 */
public class ErrorListCellRenderer extends DefaultListCellRenderer
{

	public ErrorListCellRenderer()
	{
		super();
	}

	/**
	 * Format the location in the parse error output.
	 * @param publicId Public ID of the document containing the error.
	 * @param systemId System ID of the document containing the error.
	 * @param line Line in the document
	 * @param col Column in the document.
	 * @return Location text, or an empty string if the line is unknown.
	 */
	protected String format( String publicId, String systemId, int line, int col )
	{
		StringBuffer returns = new StringBuffer();
		// SAX reports -1 for an unknown line or column. The column is shown only when the line is
		// known, so line 12, column 5 gives "Line 12 Column 5 ".
		if ( line != -1 )
		{
			returns.append( "Line " ).append( line ).append( " " );
			if ( col != -1 )
				returns.append( "Column " ).append( col ).append( " " );
		}
		return returns.toString();
	}
	
	
	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus
			)
	{
		Object contents;
		if ( value instanceof SAXParseException )
		{
			SAXParseException exception = (SAXParseException) value;
			String location = 
				format( exception.getPublicId(), exception.getSystemId(), 
						exception.getLineNumber(), exception.getColumnNumber() );
			if ( location.length() > 0 )
			{
				contents = location 
						+ " " + exception.getLocalizedMessage();
			}
			else
				contents = exception.getLocalizedMessage();
		}
		else
			contents = value;
		// The substituted text goes through the default renderer, so selection and focus styling
		// still apply. Values that are not parse errors are shown unchanged.
		return super.getListCellRendererComponent(
				list,
				contents,
				index,
				isSelected,
				cellHasFocus
				);
	}

}
