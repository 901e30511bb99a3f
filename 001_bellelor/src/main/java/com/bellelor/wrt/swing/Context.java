package com.bellelor.wrt.swing;

import com.bellelor.swing.list.GenericListModel;
import com.bellelor.wrt.swing.errors.ErrorCategory;
import com.bellelor.wrt.validator.MarkupValidator;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

/**
 * State of the user interface.
 * 
 *
 */
public class Context implements Serializable
{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a <tt>Context</tt>.
	 */
	public Context()
	{
		super();
		// mainErrorCategory comes from its field initializer. It is placed first and trash second.
		mainErrorCategory.setName( "Errors" );
		categories.add( mainErrorCategory );
		// Deserialization runs neither this constructor nor the field initializers, so the
		// transient fields are null on a deserialized instance.
		propertyChangeSupport = new PropertyChangeSupport( this );
		trashCategoryName = "Trash";
		trashErrorCategory = new ErrorCategory();
		trashErrorCategory.setName( trashCategoryName );
		categories.add( trashErrorCategory );
		newCategoryPrefix = "New Category";
		openWindows = new LinkedHashSet<Window>();
		windowListeners = new ArrayList<WindowListener>();
		windowTracker = new WindowTracker();
		cssVersionDefault = MarkupValidator.CSS_VERSION_DEFAULT;
		// Used when nothing else determines the encoding.
		charsetDefault = "UTF-8";
	}
	
	/**
	 * Categories into which error messages can be deposited.
	 */
	private transient GenericListModel<ErrorCategory> categories = new GenericListModel<ErrorCategory>();
	
	/**
	 * Return the list model of categories into which error messages can be 
	 * deposited.
	 * 
	 * @return Current error categories.
	 */
	public GenericListModel<ErrorCategory> getCategories()
	{
		return categories;
	}
	
	/**
	 * Set the entire set of categories into which error messages can be 
	 * deposited.
	 * @param categories New set of categories.
	 */
	public void setCategories( GenericListModel<ErrorCategory> categories )
	{
		// The model object returned by getCategories stays the same; only its contents are
		// replaced.
		this.categories.clear();
		this.categories.addAll( categories );
	}
	
	/**
	 * Add a category into which error messages can be deposited to the set of 
	 * available categories.
	 * @param category Category to add.
	 */
	public void addCategory( ErrorCategory category )
	{
		categories.add( category );
	}
	
	/**
	 * Remove a category into which error messages can be deposited from the 
	 * set of available categories. Any deleted messages will go to the trash 
	 * category. The trash and main categories are never removed.
	 * @param category Category to remove.
	 */
	public void deleteCategory( ErrorCategory category )
	{
		// The main and trash categories are never removed, and null is ignored.
		if ( category == null 
				|| category.equals( trashErrorCategory ) 
				|| category.equals( mainErrorCategory ) )
			return;
		// The category is removed first so that it does not count as still holding its own
		// messages. Each message then goes to trash only if no remaining category contains it.
		categories.remove( category );
		for ( String message : category )
			preserveMessage( message );
	}
	
	/**
	 * Look for a message in the set of categories. If not found, trash the 
	 * message.
	 * @param message Message to be trashed if not in current categories.
	 */
	protected void preserveMessage( String message )
	{
		boolean trashIt = true;
		Iterator<ErrorCategory> cats = categories.iterator();
		// Stops at the first category that holds the message.
		while ( trashIt && cats.hasNext() )
			trashIt = !( cats.next().contains( message ) );
		if ( trashIt )
		{
			// Trash can be null after setTrashErrorCategory(null). It is then recreated under the
			// stem name and appended to the categories.
			if ( trashErrorCategory == null )
			{
				trashErrorCategory = new ErrorCategory( trashCategoryName );
				categories.add( trashErrorCategory );
			}
			trashErrorCategory.add( message );
		}
	}
	
	/**
	 * Delete a single message from one of the error categories. If the message 
	 * does not exist in any of the categories, it is put into the trash. 
	 * @param category Category from which to delete the message.
	 * @param message Message to delete
	 */
	public void deleteMessage( ErrorCategory category, String message )
	{
		// category must not be null. Trash handling runs only if the message was actually present.
		if ( category.remove( message ) )
			preserveMessage( message );
	}
	
	/**
	 * Main category for errors.
	 */
	private ErrorCategory mainErrorCategory = new ErrorCategory();

	/**
	 * Helper for firing PropertyChangeEvents.
	 */
	private transient PropertyChangeSupport propertyChangeSupport;
	
	/**
	 * Name (path) of the mainErrorCategory property.
	 */
	public static final String PROPERTY_NAME_MAIN_ERROR_CATEGORY = "mainErrorCategory";
	
	/**
	 * Register a property change listener.
	 * @param l Listener to add.
	 */
	public void addPropertyChangeListener( PropertyChangeListener l )
	{
		propertyChangeSupport.addPropertyChangeListener( l );
	}
	
	/**
	 * Remove a property change listener.
	 * @param l Listener to remove.
	 */
	public void removePropertyChangeListener( PropertyChangeListener l )
	{
		propertyChangeSupport.removePropertyChangeListener( l );
	}
	
	/**
	 * Return the main error category.
	 * @return Main error category.
	 */
	public ErrorCategory getMainErrorCategory()
	{
		return mainErrorCategory;
	}

	/**
	 * Set the main error category.
	 * @param mainErrorCategory Main error category.
	 */
	public void setMainErrorCategory( ErrorCategory mainErrorCategory )
	{
		ErrorCategory oldMainErrorCategory = this.mainErrorCategory;
		this.mainErrorCategory = mainErrorCategory;
		// PropertyChangeSupport fires nothing when old and new are equal and non-null.
		propertyChangeSupport.firePropertyChange(
				PROPERTY_NAME_MAIN_ERROR_CATEGORY, oldMainErrorCategory,
				mainErrorCategory );
	}
	
	/**
	 * Notify any registered listeners that a property has changed.
	 * @param name Name of the property which changed.
	 * @param oldValue Previous value of the property.
	 * @param newValue New value of the property.
	 */
	protected void firePropertyChange(String name, String oldValue, String newValue)
	{
		propertyChangeSupport.firePropertyChange( name, oldValue, newValue );
	}
	
	/**
	 * Logger for this class. 
	 */
	private static final Logger logger = Logger.getLogger( Context.class
			.getName() );

	/**
	 * Stem of the trash category label.
	 */
	private String trashCategoryName;  
	
	/**
	 * Place to put deleted messages if they don't seem to exist in any of the 
	 * existing categories.
	 */
	private ErrorCategory trashErrorCategory;
	
	/**
	 * Prefix of the label for a new category.
	 */
	private String newCategoryPrefix;
	
	private transient LinkedHashSet<Window> openWindows;
	private transient ArrayList<WindowListener> windowListeners;

	private transient WindowTracker windowTracker;

	/**
	 * Return the trash error category.
	 * @return Trash error category.
	 */
	public ErrorCategory getTrashErrorCategory()
	{
		return trashErrorCategory;
	}

	/**
	 * Set the trash error category.
	 * @param trashErrorCategory Trash error category.
	 */
	public void setTrashErrorCategory( ErrorCategory trashErrorCategory )
	{
		ErrorCategory old = this.trashErrorCategory;
		this.trashErrorCategory = trashErrorCategory;
		// Only the field changes here. The categories list is not updated.
		propertyChangeSupport.firePropertyChange(
				PROPERTY_NAME_TRASH_ERROR_CATEGORY, old, trashErrorCategory );
	}
	
	/**
	 * Name (path) of the trashErrorCategory property.
	 */
	public static final String PROPERTY_NAME_TRASH_ERROR_CATEGORY = "trashErrorCategory";

	/**
	 * Make a new category name that is unique. If the name 
	 * {@code &quot;newCategoryPrefix&quot;} (the stem defined in the initial 
	 * construction) happens to match an existing category label, a number 
	 * will be appended to the new category label that is unique (as of the time
	 * of the request).
	 * 
	 * @return Newly-made category name.
	 */
	public String newCategoryName()
	{
		String returns = newCategoryPrefix;
		synchronized ( this )
		{
			// For example, with "New Category" and "New Category 2" taken, the result is "New
			// Category 3". The suffix never starts at 1. The name is unique only at the moment of
			// the call.
			HashSet<String> names = new HashSet<String>();
			Iterator<ErrorCategory> iterator = categories.iterator();
			while ( iterator.hasNext() )
				names.add( iterator.next().getName() );
			int count = 1;
			while( names.contains( returns ) )
			{
				count++;
				returns = newCategoryPrefix + " " + count;
			}
		}
		return returns;
	}

	public Iterator<Window> windows()
	{
		// Iterates in the order the windows were added.
		return openWindows.iterator();
	}

	/**
	 * Return the number of the open windows currently open in this 
	 * <code>Context</code>. 
	 *
	 * @see java.awt.Window
	 */
	public int getWindowCount()
	{
		return openWindows.size();
	}

	/**
	 * Add a window to the collection of windows open in this 
	 * <code>Context</code>. 
	 * @param window Window to add.
	 * @see java.awt.Window
	 */
	public void addWindow( Window window )
	{
		// The set keeps each window once, but the tracker is registered on every call.
		openWindows.add( window );
		window.addWindowListener( windowTracker );
	}

	/**
	 * Remove a window from the collection of windows open in this 
	 * <code>Context</code>. 
	 * @param window Window to remove.
	 * @see java.awt.Window
	 */
	public void removeWindow( Window window )
	{
		openWindows.remove( window );
		window.removeWindowListener( windowTracker );
	}

	/**
	 * Add a <tt>WindowListener</tt> to the window tracker. When one of the 
	 * {@link Window Window}s registered using {@link #addWindow(Window) 
	 * addWindow()} changes state, the event will be rebroadcast to this 
	 * listener. 
	 * @param windowListener Listener to add.
	 */
	public void addWindowListener( WindowListener windowListener )
	{
		windowListeners.add( windowListener );
	}
	 
	/**
	 * Remove a <tt>WindowListener</tt> from the window tracker, so that 
	 * events of the {@link Window Window}s registered using 
	 * {@link #addWindow(Window) addWindow()} are no longer rebroadcast to it. 
	 * @param windowListener Listener to remove.
	 */
	public void removeWindowListener( WindowListener windowListener )
	{
		windowListeners.remove( windowListener );
	}

	/**
	 * Tracker which rebroadcasts the events of the registered windows.
	 *
	 */
	public class WindowTracker implements WindowListener
	{

		/*
		 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
		 */
		public void windowClosed( WindowEvent e )
		{
			// The window is removed before forwarding, so listeners already see the reduced count.
			removeWindow( e.getWindow() );
			// Listeners must not add or remove window listeners from inside a callback. This
			// for-each over the ArrayList would then throw ConcurrentModificationException.
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowClosed( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
		 */
		public void windowActivated( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowActivated( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
		 */
		public void windowOpened( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowOpened( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
		 */
		public void windowClosing( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowClosing( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
		 */
		public void windowIconified( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowIconified( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
		 */
		public void windowDeiconified( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowDeiconified( e );
		}

		/*
		 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
		 */
		public void windowDeactivated( WindowEvent e )
		{
			for ( WindowListener windowListener : windowListeners )
				windowListener.windowDeactivated( e );
		}

	}

	/**
	 * Setting for CSS version used by default when not 
	 * specified by some other means.
	 */
	private String cssVersionDefault;
	
	/**
	 * Name (path) for the cssVersionDefault property.
	 */
	public static final String PROPERTY_NAME_CSS_VERSION_DEFAULT =
		"cssVersionDefault";

	/**
	 * Return the default CSS version to use when not specified 
	 * by some other means.  
	 * @return Default CSS version to use.
	 */
	public String getCssVersionDefault()
	{
		return cssVersionDefault;
	}

	/**
	 * Set the default CSS version to use when not specified 
	 * by some other means.  
	 * @param cssVersionDefault Default CSS version to use.
	 */
	public void setCssVersionDefault( String cssVersionDefault )
	{
		String old = this.cssVersionDefault;
		this.cssVersionDefault = cssVersionDefault;
		// Routed through the String overload. No event fires if the value is unchanged and
		// non-null.
		firePropertyChange( PROPERTY_NAME_CSS_VERSION_DEFAULT, old,
				cssVersionDefault );
	}

	/**
	 * Character encoding to use when other information is not 
	 * available for determining it.
	 */
	private String charsetDefault;
	
	/**
	 * Property name for the charsetDefault property.
	 */
	public static final String PROPERTY_NAME_CHARSET_DEFAULT = "charsetDefault";

	/**
	 * Return the default character set to use when no other information is 
	 * available to determine it.
	 * @return Default character set.
	 */
	public String getCharsetDefault()
	{
		return charsetDefault;
	}

	/**
	 * Set the default character set to use when no other information is 
	 * available to determine it.
	 * @param charsetDefault Default character set.
	 */
	public void setCharsetDefault( String charsetDefault )
	{
		String old = this.charsetDefault;
		this.charsetDefault = charsetDefault;
		firePropertyChange( PROPERTY_NAME_CHARSET_DEFAULT, old, charsetDefault );
	}

	
}
