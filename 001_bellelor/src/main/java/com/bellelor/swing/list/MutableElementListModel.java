package com.bellelor.swing.list;

import javax.swing.DefaultComboBoxModel;

/**
 * A {@link DefaultComboBoxModel} that allows elements to be mutated and 
 * an event to be fired when indicated.
 */
public class MutableElementListModel extends DefaultComboBoxModel
{
	
	public MutableElementListModel()
	{
		super();
	}

	/**
	 * @param elements Initial elements of the model.
	 */
	public MutableElementListModel(Object[] elements)
	{
		super( elements );
	}
	
	/**
	 * Notify that the content of elements (from start index to end 
	 * index inclusive) have been modified.
	 * 
	 * @param start first index to be notified.
	 * @param end last index to be notified.
	 */
	public void elementsChanged( int start, int end )
	{
		// Call this after changing element objects in place. The model keeps references and cannot
		// detect such edits. Both bounds are inclusive.
		fireContentsChanged( this, start, end );
	}

}
