package com.bellelor.wrt.swing;

import com.bellelor.swing.charset.CharsetListModel;
import com.bellelor.wrt.validator.MarkupValidator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Preferences for file interpretation. 
 *
 */
public class FilePreferences extends JPanel
{

	/**
	 * Construct a <tt>FilePreferences</tt>.
	 */
	public FilePreferences()
	{
		super();
		// The model was built with the detected entry, so this selects that entry as the initial
		// state.
		charsetListModel.selectDetectedCharset();
		// Must exist before initComponents, which installs it in the combo box.
		cssVersionModel = new DefaultComboBoxModel<>(
				MarkupValidator.getCssVersions() );
		// The model keeps this value as the selection even if it is not one of the listed
		// versions.
		cssVersionModel.setSelectedItem( MarkupValidator.CSS_VERSION_DEFAULT );
		initComponents();
	}
	
	/**
	 * Logger for FilePreferences.
	 */
	private Logger logger = Logger.getLogger( FilePreferences.class.getName() );

	/**
	 * Initialize the components of the form.
	 */
	private void initComponents()
	{
		charsetLabel = new JLabel();
		charsetComboBox = new JComboBox();
		cssVersionLabel = new JLabel();
		cssVersionComboBox = new JComboBox();

		charsetLabel.setLabelFor( charsetComboBox );
		charsetLabel.setText( "Default Encoding" );

		charsetComboBox.setModel( charsetListModel );

		cssVersionLabel.setLabelFor( cssVersionComboBox );
		cssVersionLabel.setText( "CSS Version" );

		cssVersionComboBox.setModel( cssVersionModel );

		GroupLayout layout = new GroupLayout( this );
		setLayout( layout );
		layout.setHorizontalGroup( layout.createParallelGroup(
				GroupLayout.LEADING ).add(
				layout.createSequentialGroup().add(
				layout.createParallelGroup( GroupLayout.TRAILING ).add(
				cssVersionLabel ).add( charsetLabel ) ).addPreferredGap(
				LayoutStyle.RELATED ).add(
				layout.createParallelGroup( GroupLayout.LEADING ).add(
				charsetComboBox, GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).add(
				cssVersionComboBox, GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) ) ) );
		layout.setVerticalGroup( layout.createParallelGroup(
				GroupLayout.LEADING ).add(
				layout.createSequentialGroup().add(
				layout.createParallelGroup( GroupLayout.BASELINE ).add(
				charsetComboBox, GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).add(
				charsetLabel ) ).addPreferredGap( LayoutStyle.RELATED ).add(
				layout.createParallelGroup( GroupLayout.BASELINE ).add(
				cssVersionComboBox, GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).add(
				cssVersionLabel ) ) ) );
	}
	

	/**
	 * Combo box model used for charsetComboBox.
	 */
	private CharsetListModel charsetListModel = 
		new CharsetListModel( true );
	
	/**
	 * Combo box model for selecting the CSS version.
	 */
	private DefaultComboBoxModel cssVersionModel;

	/**
	 * Make a list of the schema names available for selection.
	 * @return Schema names, including &quot;detected&quot; used as the zeroth
	 * element of the array.
	 */
	protected Object[] getSchemaNames()
	{
		LinkedList returns = new LinkedList();
		// The detected label is always element 0, ahead of the public IDs.
		returns.add( SCHEMA_DETECTED_LABEL );
		returns.addAll( Arrays.asList( MarkupValidator.getDefaultPublicIds() ) );
		return returns.toArray();
	}
	
	/**
	 * Detected schema label.
	 */
	public static final String SCHEMA_DETECTED_LABEL = "detected";

	/**
	 * Return the CSS version preference from the selected item of 
	 * the CSS version combo box.
	 * @return CSS version preference.
	 */
	public String getDefaultCssVersion()
	{
		// Gives "null" when nothing is selected.
		return String.valueOf( cssVersionComboBox.getSelectedItem() );
	}

	/**
	 * Set the CSS version preference by selecting it in 
	 * the CSS version combo box.
	 * @param version CSS version preference.
	 */
	public void setDefaultCssVersion( String version )
	{
		// A non-editable combo box ignores a value that is not in its list and keeps the current
		// selection.
		cssVersionComboBox.setSelectedItem( version );
	}
	
	public String getDefaultCharset()
	{
		// A Charset gives its name. The detected entry gives the buffer's current text, such as "*
		// detected".
		return String.valueOf( charsetComboBox.getSelectedItem() );
	}
	
	public void setDefaultCharset( String charset )
	{
		// Unknown names are logged at FINE and leave the selection unchanged.
		charsetListModel.selectCharsetByName( charset );
	}

	private JComboBox charsetComboBox;
	private JLabel charsetLabel;
	private JComboBox cssVersionComboBox;
	private JLabel cssVersionLabel;

}
