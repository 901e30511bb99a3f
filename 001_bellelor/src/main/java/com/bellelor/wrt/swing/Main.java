package com.bellelor.wrt.swing;

import com.bellelor.io.CopyAction;
import com.bellelor.net.ContentType;
import com.bellelor.net.MutableFileNameMap;
import com.bellelor.net.URLFactory;
import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.sax.CompoundContentHandler;
import com.bellelor.sax.ControlFilter;
import com.bellelor.sax.ErrorCollector;
import com.bellelor.sax.SAXParseExceptionComparator;
import com.bellelor.swing.ToFrontWindowAction;
import com.bellelor.swing.charset.CharsetListModel;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.swing.list.MutableElementListModel;
import com.bellelor.wrt.validator.MarkupValidator;
import com.bellelor.wrt.validator.WebLink;
import com.bellelor.wrt.validator.XmlEvaluator;
import com.bellelor.wrt.validator.html.LinkHandler;
import com.sun.syndication.io.XmlReader;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Main extends JFrame {

	private static Logger LOGGER = Logger.getLogger(Main.class.getName());
	
	private Context context;
	
	/**
	 * Initialize new form using new, no-arg context.
	 */
	public Main() {
		this(new Context());
	}
	
	/**
	 * Initialize new form with context.
	 * @param context process context, may be null
	 */
	public Main(Context context) {
		// detectedContentType is the mutable first entry of the content type model. It starts from
		// the detected label and is rewritten by refreshContentTypeView once a load reports a
		// content type.
		detectedContentType.append(formatDetectedContentType(detectedLabel));
		contentTypeModel = new MutableElementListModel(new Object[] {detectedContentType,"application/xml","text/css","text/html" });
		charsetListModel = new CharsetListModel(true);
		verifersModel = new DefaultComboBoxModel(getVerifiers());
		cssVersionDefault = MarkupValidator.CSS_VERSION_DEFAULT;
		cssVersionModel = new DefaultComboBoxModel(getCssVersions());
		saveAction = createSaveAction();
		saveAsAction = createSaveAsAction();
		openAction = createOpenAction();
		checkSettingsActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setCheckSettingsModified(true);
				enableCheckButton();
			}
		};
		refreshAction = new RefreshAction();
		closeAction = new CloseAction();
		windowListener = new WindowListener();
		undoService = new UndoService();
		// os.name is compared case-insensitively on its prefix only, so "Mac OS X" matches. A
		// missing property falls back to a value that never matches.
		osx = System.getProperty("os.name", "Unknown OS").regionMatches(true, 0, OS_NAME_OSX, 0, OS_NAME_OSX.length());
		preferencesChangeListener = new PreferencesChangeListener();
		// setContext must run before initComponents. The charset model already exists, so the
		// context's charset default is selected now. cssVersionComboBox and resView are still
		// null, so only the CSS default property is stored. initComponents then selects that CSS
		// default in its combo box, and resViewPostInit hands the context to the view.
		setContext(context);
		initComponents();
		// Both the control panel and the location field accept copy drops of files, URLs or text,
		// and each drop loads a location.
		DropTarget dropTarget = new DropTarget(controlPanel, DnDConstants.ACTION_COPY, new DropHandler());
		controlPanel.setDropTarget(dropTarget);
		dropTarget = new DropTarget(uriTextField, DnDConstants.ACTION_COPY, new DropHandler());
		uriTextField.setDropTarget(dropTarget);
		uriTextField.setEnabled(true);
		addSelectedResourceListener();
		enableCheckButton();
		addSourceModifiedMonitor();
		initActionMap();
		addWindowListener(windowListener);
	}
	
	/**
	 * Clearing the context removes this window's preferences listener.
	 */
	public void close() {
		setContext(null);
	}
	
	protected void initActionMap() {
		ActionMap actions = ((JComponent)getContentPane()).getActionMap();
		// The action is keyed by its NAME value, "Refresh".
		actions.put(refreshAction.getValue(Action.NAME), refreshAction);
	}
	
	private String loadFileTitle = "Open";
	
	protected File chooseLoadFile() {
		return FileChooser.selectExistingFile(this, null, "Open File - Tart");
	}
	
	/**
	 * Choose file to load and load it.
	 * If a file is chosen, loadURI is called with the URI String and File.
	 */
	protected void openFile() {
		File file = chooseLoadFile();
		if (file!=null) loadURI(file.toURI().toString(), file);
	}
	
	
	private String saveFileTitle = "Save As";
	
	/**
	 * Choose file to save to.
	 * @return true when a file is chosen, file property holds the chosen file
	 */
	protected boolean chooseSaveFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		String title = saveFileTitle; 
		if (title!=null) chooser.setDialogTitle(title);
		// Preselects the current file. The file property changes only when the user approves.
		if (file!=null) chooser.setSelectedFile(file);
		int opt = chooser.showSaveDialog(this);
		if (opt==JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			return true;
		}
		return false;
	}
	
	/**
	 * Choose destination file and save the contents of this form. 
	 */
	public void saveAs() {
		if (chooseSaveFile()) save();
	}
	
	/**
	 * Save contents of this form to its file property.
	 * If the file property is not a null and when the file exists, it is backed up before writing.
	 * If the destination cannot be written to, the contents are restored from the backup.
	 * For save as behavior, call chooseSaveFile before (and save if file chosen).
	 * @return true when form contents are written to file.
	 */
	public boolean save() {
		boolean result = true;
		// With no file yet, the user is asked for one. Cancelling leaves file null, which returns
		// false below.
		if (file==null) {
			// get save location
			result = false;
			chooseSaveFile();
		}
		if (file!=null) {
			try {
				File abs = file.getCanonicalFile();
				boolean exists = abs.exists();
				File bak = null;
				CopyAction copier = new CopyAction();
				if (exists) {
					// make backup to restore from if dest can't be written to.
					bak = new File(abs.getParentFile(),abs.getName()+"\u007E");
					try {
						copier.copy(abs, bak);
					} catch (IOException ioe) {
						showError("Save Failed - Tart","Cannot backup " + abs.getPath() + "\n\nto "+ bak, ioe);
						return false;
					}
				}
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(abs,false);
					write(output);
					output.close();
					result = true;
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, "Cannot write " + abs.getCanonicalPath(), ioe);
					// A restore happens only when the destination existed and was opened. If
					// FileOutputStream could not open it, the file was never truncated and needs
					// no restore.
					if (exists && output!=null) {
						// attempt to restore destination file
						try {
							output.close();
						} catch (Exception ignored) {
							LOGGER.log(Level.WARNING, "Cannot close output", ignored);
						}
						output = null;
						try {
							copier.copy(bak, abs);
						} catch (Exception fatal) {
							showError("Save Failed - Tart",abs.getPath() + " cannot be written or restored" + "\n\n" + "You can restore the contents from "+ bak.getPath(), ioe);
							return false;
						}
					}
					showError("Save Failed - Tart","Cannot save " + abs.getPath(), ioe);
					return false;
				}
			} catch (Exception ex) {
				showError("Save Failed - Tart",file.getPath() + " cannot be saved.",ex);
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Create writer to be used to save the form contents. The writer is wrapped in a buffered writer.
	 * @param stream destination stream
	 * @return writer, not null
	 * @throws UnsupportedEncodingException when encoding is not valid
	 */
	protected Writer createWriter(OutputStream stream) throws UnsupportedEncodingException {
		// A null encoding writes in the platform default charset. Otherwise the saved file keeps
		// the charset the source was read or overridden with.
		String encoding = getEncoding();
		Writer returns = null;
		if (encoding!=null) {
			returns = new OutputStreamWriter(stream, encoding);
		} else {
			returns = new OutputStreamWriter(stream);
		}
		return new BufferedWriter(returns);
	}
	
	/**
	 * Write source to output.
	 * @param output stream, not null
	 * @throws IOException when I/O error occurs
	 */
	protected void write(OutputStream output) throws IOException {
		Writer writer = createWriter(output);
		try {
			resView.write(writer);
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Cannot close writer", ex);
			}
		}
	}
	
	/**
	 * Add listener to view for selecting a web link.
	 * When the reference is selected the resource is loaded into a new page.
	 */
	private void addSelectedResourceListener() {
		resView.addPropertyChangeListener("selectedReference", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Object selectedRef = resView.getSelectedReference();
				if (selectedRef!=null) {
					String uri;
					try {
						// A reference that is not a WebLink throws ClassCastException, caught
						// below, and its toString is opened instead. A link whose URL cannot be
						// built falls back to its raw href. Every selection opens a new window.
						WebLink ref = (WebLink) selectedRef;
						try {
							uri = ref.getURL().toString();
						} catch (MalformedURLException mue) {
							LOGGER.log(Level.FINE, "Unrecognized reference selected " + ref, mue);
							uri = ref.getHref();
						}
					} catch (RuntimeException re) {
						LOGGER.log(Level.FINE, "Cannot open selected reference", re);
						if (selectedRef==null) {
							LOGGER.fine("Selected reference is null");
							return;
						}
						uri = selectedRef.toString();
					}
					openNewWindow(uri);
				}
			}
		});
	}
	
	private static int UNTITLED_COUNT = 0;
	
	private static String getDefaultTitle() {
		// One static counter serves all windows in this JVM: "Untitled 1", "Untitled 2", and so
		// on. It is never decremented.
		UNTITLED_COUNT++;
		return "Untitled " + UNTITLED_COUNT;
	}
	
	private void initComponents() {
		controlPanel = new JPanel();
		cssVersionComboBox = new JComboBox();
		cssVersionLabel = new JLabel();
		JLabel charsetLabel = new JLabel();
		charsetComboBox = new JComboBox();
		JLabel contentTypeLabel = new JLabel();
		contentTypeComboBox = new JComboBox();
		schemaLabel = new JLabel();
		schemaComboBox = new JComboBox();
		locationLabel = new JLabel();
		uriTextField = new JTextField();
		stopButton = new JButton();
		checkOrLoadButton = new JButton();
		refreshButton = new JButton();
		resView = new ResView();
		statusText = new JTextField();
		menuBar = new JMenuBar();
		fileMenu = new JMenu();
		newMenuItem = new JMenuItem();
		openMenuItem = new JMenuItem();
		saveMenuItem = new JMenuItem();
		saveAsMenuItem = new JMenuItem();
		closeMenuItem = new JMenuItem();
		editMenu = new JMenu();
		undoMenuItem = new JMenuItem();
		redoMenuItem = new JMenuItem();
		viewMenu = new JMenu();
		refreshMenuItem = new JMenuItem();
		windowMenu = new JMenu();
		raiseAllMenuItem = new JMenuItem();

		// Closing is left to WindowListener, which asks about unsaved changes first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle(getDefaultTitle());
		setName("tart");

		cssVersionComboBox.setModel(cssVersionModel);
		cssVersionComboBox.setSelectedItem(getCssVersionDefault());

		cssVersionComboBox.setToolTipText("Select CSS Version ");
		cssVersionComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkSettingsModified(evt);
			}
		});

		cssVersionLabel.setLabelFor(cssVersionComboBox);
		cssVersionLabel.setText("CSS");

		charsetLabel.setLabelFor(charsetComboBox);
		charsetLabel.setText("Charset");

		charsetComboBox.setModel(charsetListModel);
		charsetListModel.selectCharsetByName(getCharsetDefault());
		charsetComboBox.addActionListener(checkSettingsActionListener);

		contentTypeLabel.setLabelFor(contentTypeComboBox);
		contentTypeLabel.setText("Content Type");

		contentTypeComboBox.setModel(contentTypeModel);
		contentTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkSettingsModified(evt);
			}
		});

		schemaLabel.setLabelFor(schemaComboBox);
		schemaLabel.setText("DTD/Schema");

		schemaComboBox.setModel(verifersModel);
		schemaComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkSettingsModified(evt);
			}
		});

		locationLabel.setText("Location");

		uriTextField.setToolTipText("Enter source location");
		// Dragging out of the field is off. The field is a drop target for locations instead.
		uriTextField.setDragEnabled(false);
		uriTextField.setName("uri");
		uriTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				uriTextFieldActionPerformed(evt);
			}
		});
		uriTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent evt) {
				uriTextFieldFocusGained(evt);
			}
		});

		stopButton.setIcon(new ImageIcon(getClass().getResource("/com/bellelor/wrt/swing/process-stop.png")));
		stopButton.setToolTipText("Stop loading and/or checking");
		stopButton.setEnabled(false);
		stopButton.setHorizontalTextPosition(SwingConstants.CENTER);
		stopButton.setIconTextGap(0);
		stopButton.setVerticalAlignment(SwingConstants.TOP);
		stopButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				stopButtonActionPerformed(evt);
			}
		});

		checkOrLoadButton.setAction(refreshAction);
		// The explicit icon replaces the action's icon. Null text hides the action's name, so only
		// the icon shows while enablement still follows refreshAction.
		checkOrLoadButton.setIcon(new ImageIcon(
				getClass().getResource("/com/bellelor/wrt/swing/view-refresh.png")));
		checkOrLoadButton.setHorizontalTextPosition(SwingConstants.CENTER);
		checkOrLoadButton.setIconTextGap(0);
		checkOrLoadButton.setVerticalAlignment(SwingConstants.TOP);
		checkOrLoadButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		checkOrLoadButton.setText(null);

		refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/bellelor/wrt/swing/get.png")));
		refreshButton.setToolTipText("Load location");
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refreshButtonActionPerformed(evt);
			}
		});

		GroupLayout controlPanelLayout = new GroupLayout(controlPanel);
		controlPanel.setLayout(controlPanelLayout);
		controlPanelLayout.setHorizontalGroup(
				controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(controlPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
								.add(GroupLayout.TRAILING, locationLabel)
								.add(GroupLayout.TRAILING, charsetLabel, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
								.add(GroupLayout.TRAILING, cssVersionLabel))
								.addPreferredGap(LayoutStyle.RELATED)
								.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(GroupLayout.TRAILING, controlPanelLayout.createSequentialGroup()
												.add(uriTextField, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(refreshButton)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(checkOrLoadButton)
												.addPreferredGap(LayoutStyle.RELATED)
												.add(stopButton))
												.add(controlPanelLayout.createSequentialGroup()
														.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
																.add(cssVersionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																.add(charsetComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addPreferredGap(LayoutStyle.RELATED)
																.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
																		.add(GroupLayout.TRAILING, contentTypeLabel)
																		.add(GroupLayout.TRAILING, schemaLabel))
																		.addPreferredGap(LayoutStyle.RELATED)
																		.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
																				.add(contentTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																				.add(schemaComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
																				.addContainerGap())
				);
		controlPanelLayout.setVerticalGroup(
				controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(controlPanelLayout.createSequentialGroup()
						.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(controlPanelLayout.createSequentialGroup()
										.add(15, 15, 15)
										.add(controlPanelLayout.createParallelGroup(GroupLayout.LEADING)
												.add(GroupLayout.TRAILING, refreshButton)
												.add(GroupLayout.TRAILING, checkOrLoadButton)
												.add(GroupLayout.TRAILING, stopButton))
												.addPreferredGap(LayoutStyle.RELATED)
												.add(controlPanelLayout.createParallelGroup(GroupLayout.BASELINE)
														.add(charsetComboBox, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.add(charsetLabel)
														.add(contentTypeLabel)
														.add(contentTypeComboBox, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addPreferredGap(LayoutStyle.RELATED)
														.add(controlPanelLayout.createParallelGroup(GroupLayout.BASELINE)
																.add(cssVersionComboBox, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																.add(cssVersionLabel)
																.add(schemaLabel)
																.add(schemaComboBox, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
																.add(controlPanelLayout.createSequentialGroup()
																		.add(22, 22, 22)
																		.add(uriTextField,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
																		.add(controlPanelLayout.createSequentialGroup()
																				.add(25, 25, 25)
																				.add(locationLabel)))
																				.addContainerGap())
				);

		resViewPostInit();
		statusText.setEditable(false);
		statusText.setForeground(SystemColor.textInactiveText);
		statusText.setText("Status");
		statusText.setToolTipText("Status");
		statusText.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		statusText.setMargin(new Insets(6, 6, 6, 6));
		statusText.setOpaque(false);

		fileMenu.setText("File");
		newMenuItem.setAccelerator(getMenuShortcutKeystroke(KeyEvent.VK_N));
		newMenuItem.setText("New");
		newMenuItem.setToolTipText("Open new window");
		newMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				newMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(newMenuItem);

		openMenuItem.setAction(openAction);
		openMenuItem.setText("Open");
		openMenuItem.setToolTipText("Open a file");
		fileMenu.add(openMenuItem);

		saveMenuItem.setAction(saveAction);
		saveMenuItem.setAccelerator(getMenuShortcutKeystroke(KeyEvent.VK_S));
		fileMenu.add(saveMenuItem);

		saveAsMenuItem.setAction(saveAsAction);
		saveAsMenuItem.setAccelerator(getMenuShortcutKeystroke(KeyEvent.VK_S,true,false));
		saveAsMenuItem.setText("Save As");
		saveAsMenuItem.setToolTipText("Save to selected file");
		fileMenu.add(saveAsMenuItem);

		closeMenuItem.setAction(closeAction);
		closeMenuItem.setText("Close");
		closeMenuItem.setToolTipText("Close Window");
		fileMenu.add(closeMenuItem);

		menuBar.add(fileMenu);

		editMenu.setText("Edit");
		undoMenuItem.setAction(undoService.getUndoAction());
		undoMenuItem.setAccelerator(getMenuShortcutKeystroke(KeyEvent.VK_Z));
		undoMenuItem.setText("Undo");
		undoMenuItem.setToolTipText("Undo last edit");
		configureMenuItem(undoMenuItem);
		editMenu.add(undoMenuItem);

		redoMenuItem.setAction(undoService.getRedoAction());
		redoMenuItem.setAccelerator(getMenuShortcutKeystroke(KeyEvent.VK_Z,true,false));
		redoMenuItem.setText("Redo");
		redoMenuItem.setToolTipText("Redo last undone edit");
		configureMenuItem(redoMenuItem);
		editMenu.add(redoMenuItem);

		menuBar.add(editMenu);

		viewMenu.setText("View");

		refreshMenuItem.setAction(refreshAction);
		refreshMenuItem.setText("Recheck");
		viewMenu.add(refreshMenuItem);

		menuBar.add(viewMenu);

		windowMenu.setText("Window");
		windowMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent evt) {
				windowMenuMenuSelected(evt);
			}
			public void menuDeselected(MenuEvent evt) {
			}
			public void menuCanceled(MenuEvent evt) {
			}
		});

		raiseAllMenuItem.setText("Bring All to Front");
		raiseAllMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				raiseAllMenuItemActionPerformed(evt);
			}
		});

		windowMenu.add(raiseAllMenuItem);

		menuBar.add(windowMenu);

		setJMenuBar(menuBar);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(controlPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
						.add(GroupLayout.TRAILING, layout.createSequentialGroup()
								.add(layout.createParallelGroup(GroupLayout.TRAILING)
										.add(GroupLayout.LEADING, resView, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE)
										.add(statusText, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE))
										.add(0, 0, 0))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(resView, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(statusText,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
				);

		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centers a 660 × 574 window. On a 1280 × 800 screen the origin is (310, 113).
		setBounds((screenSize.width-660)/2, (screenSize.height-574)/2, 660, 574);
	}

	private void raiseAllMenuItemActionPerformed(ActionEvent evt) {
		if (context!=null) {
			Iterator<Window> iter = context.windows();
			while(iter.hasNext()) {
				Window w = iter.next();
				w.toFront();
			}
		}
	}

	private void windowMenuMenuSelected(MenuEvent evt) {
		LOGGER.finer("windowMenuSelected");
		updateWindowsMenu();
	}
	
	/**
	 * Number of windows menu items that are not used for forward/back to specific window.
	 */
	private int staticWindowItems = 1;
	
	/**
	 * Add separator, if needed, and menu items for all main instances.
	 * 
	 */
	private void updateWindowsMenu() {
		int position = staticWindowItems;
		int windowCount = (context == null) ? 0 : context.getWindowCount();
		if (windowCount > 0) {
			// staticWindowItems counts the fixed entries ahead of the window list, here only the
			// raise-all item. The separator goes at that index and is added only while nothing
			// follows the fixed entries.
			if (windowMenu.getMenuComponentCount() == position) {
				// add separator
				windowMenu.addSeparator();
			}
			position++;
			Iterator<Window> iter = context.windows();
			while (iter.hasNext()) {
				Window w = iter.next();
				if (isPrimaryWindow(w)) {
					// look for item in menu
					boolean isFound = false;
					// Entries after the separator mirror the frames in context order. Entries that
					// do not match the current window are removed until one does. Example: entries
					// A, B, C with windows A, C: A is kept, B is removed while looking for C, and
					// C is kept. A window with no match gets a new entry appended, and the loop at
					// the end drops leftovers.
					while (!isFound && windowMenu.getMenuComponentCount() > position) {
						JMenuItem item = windowMenu.getItem(position);
						if (item!=null) {
							Action itemAction = item.getAction();
							if (itemAction != null && itemAction instanceof ToFrontWindowAction) {
								isFound = ((ToFrontWindowAction)itemAction).isForWindow(w);
							}
						}
						if(!isFound) {
							windowMenu.remove(position);
						}
					}
					final String label = ((Frame)w).getTitle();
					JMenuItem wItem;
					if (!isFound) {
						ToFrontWindowAction wAction = new ToFrontWindowAction(w,label);
						wItem = new JMenuItem(wAction);
						windowMenu.add(wItem);
					} else {
						wItem = windowMenu.getItem(position);
					}
					// set title in case source URI was not known when created or has changed.
					wItem.setText(label);
					position++;
				}
			}
		}
		// remove excess menu items
		while(windowMenu.getMenuComponentCount() > position) {
			windowMenu.remove(position);
		}
	}
	
	/**
	 * Is specified window a main window of the this program?
	 * @param window possible main window instance, null ignored
	 * @return true when window is a main window controlled by this class.
	 */
	private boolean isPrimaryWindow(Window window) {
		// Any Frame in the context qualifies, not only instances of this class. The label is read
		// from Frame.getTitle, which relies on this check.
		return window!=null && window instanceof Frame;
	}
	
	private void checkSettingsModified(ActionEvent evt) {
		setCheckSettingsModified(true);
		enableCheckButton();
	}

	private void newMenuItemActionPerformed(ActionEvent evt) {
		Main window = createMain();
		window.setVisible(true);
	}
	
	private void stopButtonActionPerformed(ActionEvent evt) {
		stopParser();
		stopLoading();
	}
	
	private void uriTextFieldFocusGained(FocusEvent evt) {
		uriTextField.selectAll();
	}
	
	private void uriTextFieldActionPerformed(ActionEvent evt) {
		loadIfSafe();
	}

	/**
	 * Gets URI from the entry field.
	 * @return text as-is from the entry field, may be null
	 */
	public String getURI() {
		return uriTextField.getText();
	}

	/**
	 * Load source depending upon modified state.
	 * When modified, loads only when user confirms.
	 * A location other than the loaded URL leaves the file behind; urlChanged sets the file of a
	 * file URL.
	 */
	public void loadIfSafe() {
		if(!resView.isModified() || confirmReload()) {
			if(url==null || !url.toExternalForm().equals(getURI())) file = null;
			startLoading();
		}
	}
	
	/**
	 * Start process of loading the source and parsing it.
	 * This method reloads the source irrespective of its modified state.
	 */
	public void startLoading() {
		if (SwingUtilities.isEventDispatchThread()) {
			// The refresh button's enabled state doubles as the "not loading" flag (see
			// isLoading), so a request made while a load runs is ignored. Calls made off the event
			// thread are re-posted to it.
			if (refreshButton.isEnabled()) {
				setStatus("Loading " + getURI());
				resView.clear();
				undoService.clear();
				refreshAction.setEnabled(false);
				refreshButton.setEnabled(false);
				uriTextField.setEnabled(false);
				stopButton.setEnabled(true);
				resView.setErrorsIcon(ResView.ERRORS_ICON_LOADING);
				setTitle(getURI());
				loader = new LoadRunnable();
				Thread t = new Thread(loader);
				// A daemon thread, so a stalled connection does not keep the JVM alive after the
				// windows are gone.
				t.setDaemon(true);
				t.start();
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					startLoading();
				}
			});
		}
	}
	
	/** Is load in progress? */
	protected boolean isLoading() {
		return ! refreshButton.isEnabled();
	}
	
	/** When not null, a load is running. */
	private LoadRunnable loader;
	
	
	/**
	 * Stop current loading process, if any.
	 * Side-effect - enable refresh action.
	 */
	public void stopLoading() {
		if (SwingUtilities.isEventDispatchThread()) {
			setStatus("");
			if (isLoading() && loader!=null) {
				loader.cancel();
				loader = null;
			}
			refreshButton.setEnabled(true);
			refreshAction.setEnabled(true);
			stopButton.setEnabled(false);
			uriTextField.setEnabled(true);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stopLoading();
				}
			});
		}
	}
	
	/**
	 * Is load in in stopped state?
	 * @return true when not loading or checking.
	 */
	private boolean isStopped() { return ! stopButton.isEnabled(); }
	
	private void refreshButtonActionPerformed(ActionEvent evt) {
		loadIfSafe();
	}

	private Comparator parseExceptionComparator = new SAXParseExceptionComparator();

	/**
	 * Main entry point.
	 * Set system look and feel. The event thread is required to initialize AWT.
	 * @param args command line arguments, ignored.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Look and Feel cannot be set", ex);
		}
		// This must be set before the first frame exists to take effect.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		// Installs the extension map so .css and .xml files get a content type when loaded through
		// file URLs.
		MutableFileNameMap fileNameMap = new MutableFileNameMap();
		fileNameMap.install();
		fileNameMap.setContentTypeForExtension("css", "text/css");
		fileNameMap.setContentTypeForExtension("xml", "application/xml");
		try {
			// The first window is built on the event thread. Construction failures are only
			// logged.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					new Main().setVisible(true);
				}
			});
		} catch (InvocationTargetException ex) {
			LOGGER.log(Level.SEVERE, "Cannot show window", ex);
		} catch (InterruptedException ex) {
			LOGGER.log(Level.SEVERE, "Interrupted", ex);
		}
	}
	
	protected boolean isHTML(String contentType) {
		return ContentType.isHtml(contentType);
	}
	
	protected boolean isXML(String contentType) {
		return ContentType.isXml(contentType);
	}
	
	/**
	 * Is the content type in the text/* family of mime types?
	 * @param contentType content type
	 * @return true when content type in text/* family of mime types.
	 */
	protected boolean isText(String contentType) {
		if (contentType!=null) {
			String t = contentType.toLowerCase();
			return t.startsWith("text/") || isXML(t);
		}
		return false;
	}
	
	protected boolean isCss(String contentType) {
		return ContentType.isCss(contentType);
	}
	
	/**
	 * Start checking the source. Call this method when the loaded or edited source is to be tested.
	 * Side-effects:
	 * <ul>
	 * <li>Invalidate {@link #checkSettingsModified} - no further modifications to the check settings</li>
	 * <li>Enable stop button</li>
	 * <li>Display diagnostic</li>
	 * <li>Initialize with no link references</li>
	 * </ul>
	 */
	protected void checkSource() {
		setCheckSettingsModified(false);
		stopButton.setEnabled(true);
		resView.setErrorsIcon(ResView.ERRORS_ICON_LOADING);
		setDiagnostic("Checking");
		resView.setLinks(new WebLink[0]);
		Thread tester = new Thread(new TestRunnable());
		tester.setDaemon(true);
		tester.start();
	}
	
	/**
	 * Format the content type for presentation.
	 * Override this method to provide additional descriptive information.
	 * @param contentType content type as determined by a loading process.
	 * @return content type for presentation
	 */
	protected String formatContentType(String contentType) {
		if (contentType!=null) {
			contentType = ContentType.stripParameters(contentType);
			return contentType.trim();
		}
		return "unknown";
	}
	
	/**
	 * Display an informational message.
	 * @param message message to display
	 */
	private void setDiagnostic(String message) {
		// Plain messages are shown in the error list as a parse exception with no line or column
		// (-1).
		org.xml.sax.SAXParseException[] exceptions = new org.xml.sax.SAXParseException[] { new SAXParseException(message,null,getURI(),-1,-1) };
		resView.setErrors(exceptions);
	}
	
	private String noErrors = "No errors.";
	
	/**
	 * Update analysis results.
	 * @param errors parse exceptions, wrapped if necessary
	 * @param references references, wrapped if necessary
	 */
	protected void updateAnalysis(final SAXParseException[] errors, final WebLink[] references) {
		if (SwingUtilities.isEventDispatchThread()) {
			// Null or empty means success, shown as "No errors." with the no-errors icon.
			if (errors == null || errors.length == 0) {
				setDiagnostic(noErrors);
				resView.setErrorsIcon(ResView.ERRORS_ICON_NO_ERRORS);
			} else {
				resView.setErrors(errors);
				resView.setErrorsIcon(ResView.ERRORS_ICON_HAS_ERRORS);
			}
			resView.setLinks(references);
			enableCheckButton();
			stopButton.setEnabled(false);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateAnalysis(errors,references);
				}
			});
		}
	}
	
	/**
	 * Is the XML strict option ON so that xml entity declaration is always required?
	 * @return true when the XML strict option is ON, otherwise false.
	 *         By default, the xml strict option is OFF.
	 * @see #isAutoXmlOptionOn()
	 */
	public boolean isXmlOptionOn() {
		return false;
	}

	/**
	 * Is the XML strict option OFF so that xml entity declaration is never required?
	 * @return true when the XML strict option is OFF, otherwise false.
	 *         By default, the xml strict option is OFF.
	 * @see #isAutoXmlOptionOn()
	 */
	public boolean isNotXmlOptionOn() {
		return false;
	}
	
	/**
	 * Default to auto match xml option.
	 * When true, the DOCTYPE is checked for matching xml.
	 */
	public boolean isAutoXmlOptionOn() {
		return true;
	}
	
	/**
	 * Append text already in UNICODE to the current source being loaded.
	 * @param text text to append to the current source 
	 */
	public void appendSource(String text) {
		resView.appendSource(text);
	}
	
	/**
	 * Get source reader using current characters.
	 * @return reader for current source, not null.
	 */
	protected Reader getSourceReader() {
		return new StringReader(getSourceText());
	}
	
	/**
	 * Gets the text of the source buffer.
	 * Use this method to retrieve the current content source buffer during checking.
	 * @return content source text, may be null.
	 */
	protected String getSourceText() {
		return resView.getSource();
	}
	
	/**
	 * When not null, parsing is in progress.
	 * A null value indicates that parsing is stopped.
	 * @see #isParsing()
	 */
	private ControlFilter parserController = null;
	
	/**
	 * Is parsing in progress?
	 * @return true when parser is actively parsing
	 */
	protected boolean isParsing() { return parserController != null; }
	
	/**
	 * Stop parser or do nothing when not parsing.
	 * @see #isParsing()
	 */
	public void stopParser() {
		if(parserController!=null) parserController.stop();
	}
	
	/**
	 * Current URL in use for the current parsing location.
	 * It is set by openConnection and used by xml parser to resolve relative references.
	 */
	private URL url = null;
	
	/**
	 * Default schema used when the loaded provided text is not an URL.
	 */
	private String defaultURLPrefix = "http://";
	
	protected URL string2URL(String urlString) throws MalformedURLException { 
		URLFactory urlFactory = URLFactory.getInstance();
		try {
			URL result = urlFactory.getSupportedURL(urlString);
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Converted "+ urlString + " to URL " + result);
			return result;
		} catch (MalformedURLException mue) {
			LOGGER.log(Level.FINER, "string2URL(" + urlString + ")", mue);
			if (URLFactory.getSchema(urlString) == null) {
				// a path of an existing file is loaded from that file
				File path = new File(urlString);
				if (path.exists()) return urlFactory.getSupportedURL(path.toURI().toString());
				// use default to convert to URL
				String prefixedUrl = defaultURLPrefix + urlString;
				try {
					return urlFactory.getSupportedURL(prefixedUrl);
				} catch (MalformedURLException mue2) {
					LOGGER.log(Level.FINE, "string2URL(" + prefixedUrl + ")", mue2);
					throw mue;
				}
			}
			throw mue;
		}
	}

	private String userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; support@vendor.example; http://www.vendor.example)";

	/**
	 * Connect to URI and update {@link #url} with the current working base URL.
	 * Redirects are followed until resolved or stopped.
	 * @return source connection, null when stopped before connecting.
	 */
	protected URLConnection openConnection() throws IOException {
		URLConnection connection = null;
		String uri = getURI();
		url = string2URL(uri);
		boolean resolved = false;
		// The loop ends once a response is not a redirect or the stop button is disabled. If the
		// stop button is already disabled, connection stays null.
		while(!isStopped() && !resolved) {
			connection = url.openConnection();
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(true);
			connection.setRequestProperty("User-Agent", userAgent);
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Opened "+url);
			resolved = true;
			if (!isStopped() && connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				// Redirects are followed here rather than by the connection, so url always holds
				// the final location. It is the base for relative references and is shown in the
				// location field by urlChanged. Each Location value is resolved against the
				// previous URL, so relative values work. getResponseCode is what sends the
				// request.
				httpConnection.setInstanceFollowRedirects(false);
				int responseCode = httpConnection.getResponseCode();
				if (ResponseCodeMessageFactory.isHttpResponseCodeRedirect(responseCode)) {
					String location = httpConnection.getHeaderField("Location");
					url = URLFactory.getInstance().getURL(url, location);
					resolved=false;
				}
			}
		}
		urlChanged();
		return connection;
	}
	
	/**
	 * Set URI text to current url.
	 * When current file is null, current URL resolves to a file, update file.
	 * @see #url
	 */
	protected void urlChanged() {
		if (!isStopped()) {
			if(SwingUtilities.isEventDispatchThread()) {
				uriTextField.setText(url.toExternalForm());
				if(file==null && "file".equalsIgnoreCase(url.getProtocol())) {
					try {
						file = new File(url.toURI());
						if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine(url.toString() + " is file " + file.toString());
					} catch (Exception ex) {
						if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, url.toString() + " cannot be converted to file",ex);
					}
				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						urlChanged();
					}
				});
			}
		}
	}
	
	/**
	 * Runs source loading and parsing.
	 * Loads source buffer and, if successful, runs the source tests.
	 */
	public final class LoadRunnable implements Runnable {
		
		/** Cancelled flag. Once cancelled, a load cannot be resumed. */
		private boolean cancelled = false;
		
		/** Cancel processing. */
		public void cancel() { cancelled = true; }
		
		/** Is the thread cancelled? @return true when cancelled. */
		public boolean isCancelled() { return cancelled; }
		
		public void run() {
			/** Target URI */
			final String uri = getURI();
			Reader reader = null;
			boolean loaded = true;
			try {
				resView.clearSource();
				URLConnection connection = openConnection();
				if (!isCancelled() && connection instanceof HttpURLConnection) {
					HttpURLConnection httpConnection = (HttpURLConnection) connection;
					// check for error code
					int responseCode = httpConnection.getResponseCode();
					// Any status other than 200 counts as a failed load. The error text goes into
					// the source view and the message into the analysis. Checking is then skipped,
					// and only stopLoading runs below.
					loaded = responseCode == HttpURLConnection.HTTP_OK;
					if(!loaded) {
						appendSource("Cannot open \"" + httpConnection.getURL().toExternalForm() + '\"' + '\n');
						appendSource(ResponseCodeMessageFactory.getDefaultMessage(responseCode));
						appendSource("\n" + "Server message" + " - " + httpConnection.getResponseMessage());
						handleHttpError(url.toExternalForm(), httpConnection);
					}
				}
				if (!isCancelled() && loaded) {
					// HTTP 200 or non-HTTP source
					if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Getting content type");
					String contentType = connection.getContentType();
					setContentType(contentType);
					contentType = getSelectedContentType();
					// create reader using source charset
					if (isText(contentType)) {
						Charset overrideCharset = getOverrideCharset();
						if (overrideCharset == null) {
							// With no charset override, XmlReader picks the encoding from the
							// connection. The chosen name is kept for saving and shown as the
							// detected charset.
							XmlReader xmlReader = new XmlReader(connection);
							reader = xmlReader;
							String encoding = xmlReader.getEncoding();
							setEncoding(encoding);
							setDetectedCharset(encoding);
						} else {
							if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Override charset " + overrideCharset.name());
							// An explicit override both decodes the incoming stream and becomes
							// the encoding used when saving.
							setEncoding(overrideCharset.name());
							reader = new InputStreamReader(connection.getInputStream(), overrideCharset);
							reader = new BufferedReader(reader);
						}
						// Write source to ResView Document via a Pipe, so both can process concurrently.
						PipedWriter outPipe = new PipedWriter();
						final PipedReader inPipe = new PipedReader(outPipe);
						// Start thread to read inPipe into resview.load method.
						Runnable sourceLoader = new Runnable() {
							public void run() {
								resView.load(inPipe, uri);
							}
						};
						Thread sourceLoaderThread = new Thread(sourceLoader);
						sourceLoaderThread.start();
						// char buffer to read and copy to outPipe
						char chars[] = new char[1024];
						int rc = reader.read(chars);
						while (!isCancelled() && rc > -1) {
							outPipe.write(chars, 0, rc);
							rc = reader.read(chars);
						}
						// Done copying to outPipe, wait for read from inPipe to complete
						outPipe.close();
						// Waits at most 30 seconds for the view to finish reading before the pipe
						// is closed and checking starts.
						sourceLoaderThread.join(30000);
						inPipe.close();
						loaded = true;
						LOGGER.fine("Read complete");
					} else {
						// Content that is not text still counts as loaded, so the check runs and
						// reports that this type is not tested.
						appendSource("Content type " + formatContentType(contentType) + " cannot be displayed.");
						loaded = true;
					}
				}
			} catch (IOException ex) {
				LOGGER.log(Level.FINE, "IOException loading " + uri, ex);
				loaded = false;
				handleLoadException(url != null ? url.toExternalForm() : uri ,ex);
			} catch (RuntimeException re) {
				LOGGER.log(Level.FINE, "RuntimeException loading " + uri, re);
				loaded = false;
				handleLoadException(url.toExternalForm(),re);
			} catch (InterruptedException ie) {
				LOGGER.log(Level.FINE, "Interrupted loading " + uri, ie);
				loaded = false;
				handleLoadException(url.toExternalForm(), ie);
			} finally {
				// Marks the freshly loaded text as unmodified, so the refresh action reloads
				// rather than checks it. Undo history is cleared below for the same reason:
				// loading is not an edit that can be undone.
				resView.setModified(false);
				if (reader!=null) {
					try {
						reader.close();
					} catch (Exception ex) {
						LOGGER.log(Level.FINE, "Error closing "+uri, ex);
					}
				}
			}
			undoService.clear();
			boolean shouldCheckSource = loaded;
			if (isCancelled()) {
				// do not parse on cancel.
				setStatus("Cancelled");
				SAXParseException[] exceptions = new SAXParseException[] {new SAXParseException("Cancelled",null,uri,-1,-1) };
				updateAnalysis(exceptions, new WebLink[0]);
			} else if (loaded) {
				TestRunnable tester = new TestRunnable();
				// The check runs on this loader thread, so it only starts after loading has ended.
				tester.run();
			} else {
				stopLoading();
			}
		}
		
		private void handleLoadException(String uri, Throwable ex) {
			Throwable re = ex;
			appendSource("Cannot load \"" + uri + "\"" + '\n' + '\n');
			String message = ex.getLocalizedMessage();
			appendSource(message + '\n');
			Exception exception;
			// SAXParseException only wraps an Exception, so other throwables are wrapped with the
			// original kept as cause.
			if (ex instanceof Exception) exception = (Exception)ex; else {
				exception = new Exception(ex.getLocalizedMessage());
				exception.initCause(ex);
			}
			SAXParseException[] exceptions = new SAXParseException[] { new SAXParseException(message,null,uri,-1,-1,exception) };
			updateAnalysis(exceptions, new WebLink[0]);
			setStatus(message);
		}
		
		private void handleHttpError(String uri, HttpURLConnection connection) { 
			try {
				String message = ResponseCodeMessageFactory.getDefaultMessage(connection.getResponseCode());
				Exception exception = new Exception(message);
				SAXParseException[] exceptions = new SAXParseException[] { new SAXParseException(message,null,uri,-1,-1,exception) };
				updateAnalysis(exceptions, new WebLink[0]);
				setStatus(message);
			} catch (IOException ioe) {
				handleLoadException(uri,ioe);
			}
		}
		
	};
	
	private String uriMessageFormat = "Cannot open \"{0}\" - {1}";
	
	protected String formatUriMessage(String uri, String message) {
		return MessageFormat.format(uriMessageFormat, uri, message);
	}
	
	/**
	 * Runs source tests.
	 * Tests source buffer and updates the analysis view.
	 */
	public final class TestRunnable implements Runnable {
		
		/** Cancelled flag. Once cancelled, it cannot be resumed. */
		private boolean cancelled = false;
		
		/** Cancel processing. */
		public void cancel() { cancelled = true; }
		
		/** Is the thread cancelled? @return true when cancelled. */
		public boolean isCancelled() { return cancelled; }
		
		public void run() {
			setStatus("Analyzing");
			URL runUrl;
			// With no loaded URL, a file URL named "Source" in the working directory serves as the
			// base for relative references.
			if (url != null) runUrl = url; else runUrl = getTempUrl();
			// The loaded URL, since the location field shows it only once the event thread gets to it.
			String runUri = url != null ? url.toExternalForm() : getURI();
			if (runUri==null) runUri = runUrl.toExternalForm();
			ErrorCollector eh = new ErrorCollector();
			WebLink[] refs = new WebLink[0];
			MarkupValidator xmlParser = new MarkupValidator();
			LinkHandler htmlHandler = new LinkHandler();
			htmlHandler.setErrorHandler(eh);
			com.bellelor.wrt.validator.atom.LinkHandler atomHandler = new com.bellelor.wrt.validator.atom.LinkHandler();
			atomHandler.setErrorHandler(eh);
			com.bellelor.wrt.validator.rss.LinkHandler rssHandler = new com.bellelor.wrt.validator.rss.LinkHandler();
			rssHandler.setErrorHandler(eh);
			// One SAX pass feeds the HTML, Atom and RSS link handlers, and all of them report to
			// the same collector.
			CompoundContentHandler contentHandler = new CompoundContentHandler();
			contentHandler.setErrorHandler(eh);
			contentHandler.addContentHandler(htmlHandler);
			contentHandler.addContentHandler(atomHandler);
			contentHandler.addContentHandler(rssHandler);
			// Kept in a field so stopParser can halt this parse from the event thread.
			parserController = new ControlFilter();
			parserController.setParent(xmlParser);
			parserController.setContentHandler(contentHandler);
			
			try {
				String contentType = getSelectedContentType();
				if (isXML(contentType) || isHTML(contentType)) {
					boolean htmlCompatible;
					// If the "not XML" option is on, parsing is HTML-compatible. In auto mode the
					// chosen DTD/schema or the text itself decides. Otherwise parsing is strict
					// XML.
					if(isNotXmlOptionOn()) {
						htmlCompatible = true;
					} else if (isAutoXmlOptionOn()) {
						XmlEvaluator eval = new XmlEvaluator();
						if (isSchemaOverridden()) {
							htmlCompatible = !eval.isXmlDoctype(getOverrideSchema());
						} else {
							htmlCompatible = !eval.isXml(getSourceText());
						}
					} else {
						htmlCompatible = false;
					}
					xmlParser.setFeature(MarkupValidator.FEATURE_HTML_COMPATIBLE, htmlCompatible);
					if (isSchemaOverridden()) {
						xmlParser.setDefaultSchemaOverride(getOverrideSchema());
					}
					xmlParser.setCssVersion(getSelectedCssVersion());
					parserController.setErrorHandler(eh);
					InputSource source = new InputSource();
					source.setSystemId(runUri);
					source.setEncoding(getEncoding());
					Reader reader = getSourceReader();
					source.setCharacterStream(reader);
					parserController.parse(source);
					reader.close();
					LOGGER.finer("Closed source");
				} else if (isCss(contentType)) {
					xmlParser.setErrorHandler(eh);
					String text = getSourceText();
					ByteArrayInputStream input = new ByteArrayInputStream(text.getBytes());
					xmlParser.parseStyleSheet(input,runUrl,runUri,null);
					input.close();
				} else {
					SAXParseException exception = new SAXParseException("No testing is performed on content type " + formatContentType(contentType),null,getURI(),-1,-1);
					eh.warning(exception);
				}
			} catch (IOException ex) {
				LOGGER.log(Level.FINE, "Source cannot be checked", ex);
				eh.addFatalError(ex, "Source cannot be checked: " + ex.getLocalizedMessage(),getURI());
			} catch (SAXParseException spe) {
				eh.addFatalError(spe);
			} catch (SAXException ex) {
				eh.addFatalError(ex, "Cannot parse " + ex.getLocalizedMessage(), getURI());
			} catch (Throwable thrown) {
				LOGGER.log(Level.SEVERE, "Unexpected error parsing " + getURI(), thrown);
				eh.addFatalError(thrown, "Tart error, please report to support@vendor.example - " + thrown.getLocalizedMessage(), getURI());
			} finally {
				// Links are collected in finally, so those found before a failure are still shown.
				ArrayList<WebLink> links = new ArrayList<WebLink>();
				links.addAll(Arrays.asList(xmlParser.getStyleSheetRefs()));
				links.addAll(htmlHandler.getLinks());
				links.addAll(atomHandler.getLinks());
				links.addAll(rssHandler.getLinks());
				refs = links.toArray(new WebLink[links.size()]);
			}
			updateAnalysis(getParseExceptions(eh), refs);
			// Restores button and field states once checking ends.
			stopLoading(); // stop button state and other checks (e.g., flag setting)
		}
	};
	
	private URL getTempUrl() {
		try {
			File f = new File("Source");
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Temp URL=" + f.toURL());
			return f.toURL(); 
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, "Cannot create temporary file URL",ex);
		}
		return getClass().getResource("Main.class");
	}
	
	private String fatalErrorMessage = "The document should be retested after the error above is corrected. It cannot be tested accurately beyond that point.";
	
	/**
	 * Gets parse exceptions from the collector. When a fatal error is found, a notice
	 * is inserted right after the first fatal error.
	 * @param collector collector of parse exceptions, not null
	 * @return array of parse exceptions, may be null.
	 */
	protected org.xml.sax.SAXParseException[] getParseExceptions(ErrorCollector collector) {
		org.xml.sax.SAXParseException[] result = collector.getParseExceptions(parseExceptionComparator);
		// Only the first fatal error gets the notice, inserted directly after it with the same
		// position. Example: [warning, fatal, error] becomes [warning, fatal, notice, error]. A
		// null result from the collector is returned unchanged.
		boolean done = result == null;
		for (int errorIndex=0; !done && errorIndex < result.length; errorIndex++) {
			org.xml.sax.SAXParseException exception = result[errorIndex];
			if (collector.isFatalError(exception)) {
				// insert notice after the fatal error
				LinkedList list = new LinkedList();
				list.addAll(Arrays.asList(result));
				SAXParseException fatal = new SAXParseException(fatalErrorMessage, exception.getPublicId(), exception.getSystemId(), exception.getLineNumber(), exception.getColumnNumber() );
				list.add(errorIndex+1, fatal);
				done = true;
				result = (org.xml.sax.SAXParseException[]) list.toArray(new org.xml.sax.SAXParseException[list.size()]);
			} 
		}
		return result;
	}

	private String detectedLabel = "detected";
	private JComboBox charsetComboBox;
	private JButton checkOrLoadButton;
	private JMenuItem closeMenuItem;
	private JComboBox contentTypeComboBox;
	private JPanel controlPanel;
	private JComboBox cssVersionComboBox;
	private JLabel cssVersionLabel;
	private JMenu editMenu;
	private JMenu fileMenu;
	private JLabel locationLabel;
	private JMenuBar menuBar;
	private JMenuItem newMenuItem;
	private JMenuItem openMenuItem;
	private JMenuItem raiseAllMenuItem;
	private JMenuItem redoMenuItem;
	private JButton refreshButton;
	private JMenuItem refreshMenuItem;
	private ResView resView;
	private JMenuItem saveAsMenuItem;
	private JMenuItem saveMenuItem;
	private JComboBox schemaComboBox;
	private JLabel schemaLabel;
	private JTextField statusText;
	private JButton stopButton;
	private JMenuItem undoMenuItem;
	private JTextField uriTextField;
	private JMenu viewMenu;
	private JMenu windowMenu;
	private String contentType;
	private String contentTypeUnknown = "Unknown";
	
	public String getContentType() { return contentType; }
	
	public void setContentType(String contentType) {
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Content Type=" + contentType);
		// A null-safe comparison. The view is refreshed only when the value actually changes.
		boolean equals = contentType != null ? contentType.equals(this.contentType) : this.contentType==null;
		this.contentType = contentType;
		if (!equals) refreshContentTypeView();
	}
	
	private StringBuffer detectedContentType = new StringBuffer();
	private MutableElementListModel contentTypeModel;
	private String encoding;
	private CharsetListModel charsetListModel;
	private DefaultComboBoxModel verifersModel;
	
	/**
	 * CSS version default, null means use MarkupValidator default.
	 */
	private String cssVersionDefault;
	private DefaultComboBoxModel cssVersionModel;
	
	/**
	 * When not null, this is the file the source has been derived from or saved to.
	 */
	private File file;
	
	/** Horizontal offset for new windows. */ 
	private int newWindowOffsetX = 24;
	
	/** Vertical offset for new windows. */ 
	private int newWindowOffsetY = 24;
	
	/**
	 * Save action.
	 */
	private Action saveAction;
	
	private Action saveAsAction;
	
	private Action openAction;
	
	/**
	 * Charset set by preferences.
	 */
	private String charsetDefault;
	
	/**
	 * When true, one or more of the settings that can trigger a recheck has been changed.
	 */
	private boolean checkSettingsModified;
	
	private ActionListener checkSettingsActionListener;
	
	/** Refresh action */
	private RefreshAction refreshAction;
	
	/** Close window. */
	private CloseAction closeAction;
	
	/**
	 * Has user confirmed a close? This flag is used to guard against possible recursion at
	 * any point where either user action or dispose action result in a window closing event.
	 */
	private boolean closeConfirmed;
	
	/** Window listener. */
	private transient WindowListener windowListener;
	
	protected UndoService undoService;
	
	protected String formatDetectedContentType(String contentType) {
		return "* "+formatContentType(contentType);
	}
	
	/**
	 * Refresh content type view based upon current contentType property value.
	 * If not in event thread, refresh is invoked in event thread.
	 * @see #contentType
	 */
	protected void refreshContentTypeView() {
		if (SwingUtilities.isEventDispatchThread()) {
			String value = formatDetectedContentType(contentType);
			// The buffer is edited in place rather than replaced, so the model keeps the same
			// element instance. A selected "detected" entry therefore stays selected and is still
			// recognized by identity in getSelectedContentType.
			if (detectedContentType.length()>0) detectedContentType.delete(0, detectedContentType.length());
			detectedContentType.append(value);
			contentTypeModel.elementsChanged(0, 0);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { refreshContentTypeView(); }
			});
		}
	}
	
	public String getSelectedContentType() {
		Object selected = contentTypeModel.getSelectedItem();
		// StringBuffer does not override equals, so this is an identity test. Only the buffer
		// instance at the head of the model means "detected", even if another entry has the same
		// text.
		if (detectedContentType.equals(selected)) return contentType;
		return (String) selected;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * Sets the encoding of the source text.
	 * A write option generally should preserve the charset of the source.
	 * @param encoding  encoding, may be null
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * The first entry is the detected label, meaning no override; the public ids follow.
	 */
	protected Object[] getVerifiers() {
		LinkedList result = new LinkedList();
		result.add(detectedLabel);
		result.addAll(Arrays.asList(MarkupValidator.getDefaultPublicIds()));
		return result.toArray();
	}
	
	/**
	 * Is DTD/schema override currently selected in the UI?
	 * @return true when override is selected.
	 */
	public boolean isSchemaOverridden() { 
		Object selectedSchema = schemaComboBox.getSelectedItem();
		// The detected label is the "no override" marker; a null selection also means no override.
		return selectedSchema!=null && !detectedLabel.equals(selectedSchema);
	}
	
	/**
	 * Get overridden schema from UI or null when not selected.
	 * @return override or null when none.
	 */
	public String getOverrideSchema() {
		Object selectedSchema = schemaComboBox.getSelectedItem();
		if (detectedLabel.equals(selectedSchema)) selectedSchema = null;
		return selectedSchema!=null ? selectedSchema.toString() : null;
	}
	
	protected String[] getCssVersions() {
		return MarkupValidator.getCssVersions();
	}
	
	/**
	 * Get the CSS version selected in the UI.
	 * @return selected version, not null
	 */
	public String getSelectedCssVersion() {
		Object result = cssVersionModel.getSelectedItem();
		if (result!=null && result instanceof String) return (String) result;
		LOGGER.fine("Unexpected css version "+ result);
		// A selection that is not a String falls back to the configured default, then to the
		// validator's default.
		return cssVersionDefault != null ? cssVersionDefault : MarkupValidator.CSS_VERSION_DEFAULT;
	}
	
	protected void setDetectedCharset(final String name) {
		if (SwingUtilities.isEventDispatchThread()) {
			charsetListModel.setDetectedName(encoding);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setDetectedCharset(name);
				}
			});
		}
	}
		
	/**
	 * Select detected charset for provided detected charset.
	 */
	private void selectDectectedCharset() {
		charsetListModel.selectDetectedCharset();
	}
	
	/**
	 * Gets charset selected in UI.
	 * The charset selected has redundant entry labeled "detected" that returns null.
	 * @return charset, may be null.
	 */
	private Charset getOverrideCharset() {
		return charsetListModel.getSelectedCharset();
	}
	
	/**
	 * Implement drop listener for target.
	 */
	public final class DropHandler implements DropTargetListener {
		
		/**
		 * If src drop actions supported by dtde are not all supported by this target,
		 * reject the event.
		 * @param dtde  drang event.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("dragEnter " + dtde);
			handleEvent(dtde);
		}
		
		/**
		 * Accept actions. For now copy is the only accepted action.
		 * @param dtde  drag event, may be null (produces false - not acceptable).
		 * @return  true when action acceptable.
		 */
		protected boolean acceptAction(DropTargetDragEvent dtde) {
			if (dtde!=null) return acceptAction(dtde.getSourceActions());
			return false;
		}
		
		/**
		 * Accept actions in triplet, see {@link java.awt.dnd.DnDConstants}.
		 * @param action  actions used to determine acceptance.
		 * @return  true when action acceptable, true when copy is the only accepted action.
		 */
		protected boolean acceptAction(int action) {
			int copy = DnDConstants.ACTION_COPY;
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine(new StringBuilder()
				.append("accept action=")
				.append(action)
				.append(" copy=")
				.append(copy)
				.toString());

			// Every copy bit must be among the source's actions. ACTION_COPY_OR_MOVE passes, while
			// ACTION_MOVE or ACTION_LINK alone is rejected.
			return (action & copy) == copy;
		}
		
		/**
		 * If src drop actions supported by dtde are not all supported by this target,
		 * reject the event.
		 * If flavors are not supported, rejection results.
		 * @param dtde  drang event.
		 */
		public void dragOver(DropTargetDragEvent dtde) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("dragOver " + dtde);
			handleEvent(dtde);
		}
		
		/**
		 * Accept flavors are supported.
		 * @param dtde  drag event.
		 */
		public void handleEvent(DropTargetDragEvent dtde) {
			// check for description of dragged objects
			boolean canPerform = acceptAction(dtde);
			if (canPerform) {
				canPerform = getFavoriteDataFlavor(dtde) != null;
				if (!canPerform && LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Cannot accept data " + dtde.getCurrentDataFlavors());
			} else {
				if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Cannot perform action " + (dtde!=null ? String.valueOf(dtde.getSourceActions()) : " unknown"));
			}
			if (canPerform) {
				// We can accept the data. update description.
				LOGGER.fine("Accepted");
				dtde.acceptDrag( DnDConstants.ACTION_COPY );
			} else {
				dtde.rejectDrag();
			}
		}
		
		/**
		 * If src drop actions supported by dtde are not all supported by this target,
		 * reject the event.
		 * If flavors are not supported, rejection results.
		 * @param dtde  drang event.
		 */
		public void dropActionChanged(DropTargetDragEvent dtde) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("dropActionChanged " + dtde);
			handleEvent(dtde);
		}
		
		public void dragExit(DropTargetEvent dte) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("drag exit "+dte);
		}
		
		/**
		 * Gets favorite (highest priority) data flavor of the event.
		 * @param dtde  drop event, may be null
		 * @return  favorite flavor, null when none is acceptable.
		 */
		protected DataFlavor getFavoriteDataFlavor(DropTargetDragEvent dtde) {
			if (dtde!=null) return selectFavorite(dtde.getCurrentDataFlavors());
			return null;
		}
		
		protected DataFlavor selectFavorite(DataFlavor[] flavors) {
			DataFlavor fileListFlavor = null;
			DataFlavor urlFlavor = null;
			DataFlavor stringFlavor = null;
			if (flavors != null && flavors.length > 0) {
				for (int flavorIndex=0; flavorIndex < flavors.length; flavorIndex++) {
					DataFlavor flavor = flavors[flavorIndex];
					if (flavor.isFlavorJavaFileListType()) {
						fileListFlavor = flavor;
					} else if (flavor.equals(DataFlavor.stringFlavor)) { // plain or whatever is good
						stringFlavor = flavor;
					} else if (flavor.getDefaultRepresentationClass().isAssignableFrom(URL.class)) {
						urlFlavor = flavor;
					}
				}
			}
			DataFlavor result = null;
			// The priority is file list, then URL, then string, whatever order the source offers
			// them in. Within one kind the last match wins. A null result makes handleEvent reject
			// the drag.
			if (fileListFlavor!=null) {
				result = fileListFlavor;
			} else if(urlFlavor!=null) {
				result = urlFlavor;
			} else {
				result = stringFlavor;
			}
			if (LOGGER.isLoggable(Level.FINER)) LOGGER.finer("Favorite " + result + " from " + (flavors!=null ? Arrays.asList(flavors).toString() : "none"));
			return result;
		}

		public void drop(DropTargetDropEvent dtde) {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("drop " + dtde);
			if (this.acceptAction(dtde.getSourceActions())) {
				DataFlavor favFlav = selectFavorite(dtde.getCurrentDataFlavors());
				if (favFlav!=null) {
					dtde.acceptDrop( DnDConstants.ACTION_COPY );
					dtde.dropComplete(this.importData(dtde.getTransferable()));
					return;
				}
			}
			// reject the drop
			dtde.rejectDrop();
		}

		private boolean importData(Transferable transferable) {
			try {
				File file = null;
				DataFlavor flav = selectFavorite(transferable.getTransferDataFlavors());
				Object data = null;
				if (flav.isFlavorJavaFileListType()) {
					// Only the first dropped file is loaded. The file is passed on so a later save
					// writes back to it.
					file = (File) ((List) transferable.getTransferData(flav)).get(0);
					data = file.toURL();
				} else if (flav.isFlavorSerializedObjectType()) {
					data = transferable.getTransferData(flav);
				} else {
					// Any other flavor is read as text to its end, and the whole text is used as
					// the location.
					java.io.Reader reader = flav.getReaderForText(transferable);
					StringBuffer text = new StringBuffer();
					char[] buffer = new char[64];
					int numRead = reader.read(buffer);
					while (numRead > 0) {
						text.append(buffer,0,numRead);
						numRead = reader.read(buffer);
					}
					reader.close();
					data = text;
				}
				if(data!=null) {
					loadURI(data.toString(),file);
					return true;
				}
				if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Drop transfer from " + transferable + " using flavor "+flav + " failed");
			} catch(Exception ex) {
				LOGGER.log(Level.FINE, "Cannot import "+transferable,ex);
			}
			return false;
		}
		
	}
	
	/**
	 * Reset source for the given URI, start testing and xslt verification.
	 * This method is properly called in event thread. Load starts at the next event.
	 * <p>The file must be specified when it is known, rather than just being present in the uri
	 * because the server might supply a file URI that is not complete.
	 * </p>
	 * @param uri URI as chosen by user
	 * @param file canonical file source or null
	 */
	public void loadURI(String uri, File file) {
		// An edited view is never replaced. The location opens in a new window on the next event,
		// keeping the unsaved text here. An unedited view reloads in place.
		boolean isNew = resView.isModified();
		if (isNew) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Main window = createMain();
					window.setVisible(true);
					window.loadURI(uri,file);
				}
			});
		} else {
			uriTextField.setText(uri);
			this.file = file;
			startLoading();
		}
	}
	
	/**
	 * Reset source for the given URI, start testing and xslt verification.
	 * This method is properly called in event thread. Load starts at the next event.
	 * @param uri URI as chosen by user
	 */
	public void loadURI(String  uri) {
		loadURI(uri,null);
	}
	
	/**
	 * Create new main form. 
	 * Offset upon currently displayed form.
	 * Set context to match this instance.
	 * @return new form, never null.
	 */
	protected Main createMain() {
		Main window = new Main();
		// The new window joins this window's context instead of the one its constructor created.
		// It then appears in every Window menu and follows preference changes. Only the size is
		// copied; placement is left to the platform.
		window.setContext(context);
		Rectangle bounds = getBounds();
		window.setSize((int)bounds.getWidth(),(int)bounds.getHeight());
		window.setLocationByPlatform(true);
		return window;
	}
	
	/**
	 * Open a new window and load the given location into it.
	 * @param urlString URL to open in new window.
	 */
	protected void openNewWindow(String urlString) {
		Main window = createMain();
		window.setVisible(true);
		window.loadURI(urlString);
	}
	
	private void showError(String title, String prefix, Exception ex) {
		JOptionPane.showMessageDialog(this, prefix + "\n\n" + ex.getLocalizedMessage(), title, JOptionPane.ERROR_MESSAGE);
	}
	
	protected KeyStroke getMenuShortcutKeystroke(int keyEvent) {
		return KeyStroke.getKeyStroke(keyEvent, getToolkit().getMenuShortcutKeyMask());
	}
	
	/**
	 * Modifiers are added to the platform menu key, e.g. Save As is menu key + Shift + S.
	 */
	protected KeyStroke getMenuShortcutKeystroke(int keyEvent, boolean shift, boolean alt) {
		int modifier = getToolkit().getMenuShortcutKeyMask();
		if (shift) modifier |= InputEvent.SHIFT_MASK;
		if (alt) modifier |= InputEvent.ALT_MASK;
		return KeyStroke.getKeyStroke(keyEvent, modifier);
	}
	
	private Action createSaveAction() { return new SaveAction(); }
	
	/**
	 * Save command.
	 */
	public final class SaveAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		public SaveAction() { super("Save");	}
		public void actionPerformed(ActionEvent e) { save(); }
	}
	
	public Action createSaveAsAction() { return new SaveAsAction(); }
	
	/**
	 * Save as command.
	 */
	public final class SaveAsAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		public SaveAsAction() { super(saveFileTitle); }
		public void actionPerformed(ActionEvent e) { saveAs(); }
		}
	
	public Action createOpenAction() { return new OpenAction(); }
	
	/**
	 * Open file command.
	 */
	public final class OpenAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public OpenAction() {
			super(loadFileTitle);
			putValue(ACCELERATOR_KEY,getMenuShortcutKeystroke(KeyEvent.VK_O));
		}
		
		public void actionPerformed(ActionEvent e) { openFile(); }
	}
	
	/**
	 * Set status line message.
	 * If not in event thread, set happens in event thread.
	 * @param status message for status. Null treated as empty string.
	 */
	public void setStatus(final String status) {
		if (SwingUtilities.isEventDispatchThread()) {
			statusText.setText(status);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { setStatus(status); }
			});
		}
	}
	
	/**
	 * Select the css version default value.
	 * The default property is set and the version is selected in the UI.
	 * @param version version selected.
	 * @see #setCssVersionDefault(String)
	 * @see #selectCharsetDefault(String)
	 */
	public void selectCssVersionDefault(String version) {
		setCssVersionDefault(version);
		if (cssVersionComboBox!=null) cssVersionComboBox.setSelectedItem(version);
	}
	
	public String getCssVersionDefault() { return cssVersionDefault; }
	
	public void setCssVersionDefault(String cssVersionDefault) { this.cssVersionDefault = cssVersionDefault; }
	
	public String getCharsetDefault() { return charsetDefault; }
	
	/**
	 * Set the default charset name, but do not set the charset model.
	 * @param charsetDefault
	 */
	public void setCharsetDefault(String charsetDefault) { this.charsetDefault = charsetDefault; }
	
	/**
	 * Select the charset as default.
	 * Both the default property and the model are changed.
	 * @param charset charset to select as default.
	 * @see #setCharsetDefault(String)
	 */
	private void selectCharsetDefault(String charset) {
		this.setCharsetDefault(charset);
		charsetListModel.selectCharsetByName(charset);
	}
	
	/**
	 * Enable check button depending upon current condition.
	 */
	protected void enableCheckButton() {
		// Enabled only when no load runs and either the text was edited or a check setting
		// changed. When enabled, Enter triggers the check button; otherwise Enter triggers the
		// load button. Right after a load, with nothing edited, the action is disabled and Enter
		// reloads.
		final boolean enabled = ! (isLoading() || !resView.isModified() && !isCheckSettingsModified());
		refreshAction.setEnabled(enabled);
		if(enabled) {
			getRootPane().setDefaultButton(checkOrLoadButton);
		} else {
			getRootPane().setDefaultButton(refreshButton);
		}
	}
	
	private void resViewPostInit() {
		resView.setContext(context);
		addUndoService();
	}
	
	/**
	 * Add property change listener to source view indicating whether the source has been modified.
	 * When not loading, the check button state is updated on each change.
	 */
	protected void addSourceModifiedMonitor() {
		// Ignored during a load, since filling the document fires these events; loading manages
		// the button states itself.
		resView.addPropertyChangeListener("MODIFIED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if(!isLoading()) {
					enableCheckButton();
				}
			}
		});
	}
	
	public boolean isCheckSettingsModified() { return checkSettingsModified; }
	
	public void setCheckSettingsModified(boolean checkSettingsModified) {
		this.checkSettingsModified = checkSettingsModified;
	}
	
	/**
	 * Confirm reloading source.
	 * The user is asked whether to save the changes first.
	 * @return true when the reload may proceed, otherwise false
	 * @see #confirmSave(String) confirm save
	 * @see #getSourceName() source name
	 */
	private boolean confirmReload() {
		return confirmSave("Do you want to save changes before loading " + getSourceName());
	}
	
	/**
	 * Confirm save with given message.
	 * Call this method when the source has been modified.
	 * @param message message to display for warning user to save.
	 * @return true when changes can be dumped, otherwise false.
	 * @see #save()
	 */
	private boolean confirmSave(String message) {
		String saveOption = "Save";
		String[] options = {saveOption,"Cancel","Don't Save"};
		int opt = JOptionPane.showOptionDialog(this,message,"Save Changes?",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,getOptionIcon(),options,saveOption);
		// With a custom options array the dialog returns the index of the chosen button, not its
		// meaning. Index 0 "Save" is YES_OPTION, index 1 "Cancel" is NO_OPTION and index 2 "Don't
		// Save" is CANCEL_OPTION. So "Cancel" refuses and "Don't Save" allows the change to go
		// ahead. Closing the dialog returns CLOSED_OPTION, which falls to the default and refuses.
		// Reordering the options array changes this mapping.
		switch (opt) {
			case JOptionPane.YES_OPTION: 
				return save();
			case JOptionPane.NO_OPTION:
				return false;
			case JOptionPane.CANCEL_OPTION:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Get source name the Main instance is handling.
	 * The source name is the canonical path if the file is not null.
	 * Otherwise the source name is {@link #getURI() URI entered by user}.
	 * @return name of source object.
	 */
	private String getSourceName() {
		try {
			return file != null ? file.getCanonicalPath() : getURI();
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Cannot make canonical path for " + file.getAbsolutePath(), ex);
			return file.getAbsolutePath();
		}
	}
	
	/**
	 * Get icon to display in the option pane or null.
	 * @return icon to use for channel save/dump, may be null.
	 */
	private Icon getOptionIcon() {
		return null;
	}
	
	/**
	 * Refresh Action.
	 * When the source has not been modified, the action is to load.
	 * When the source is modified, the action is to check.
	 */
	public final class RefreshAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;
		
		public RefreshAction() {
			setEnabled(false);
			putValue(Action.ACTION_COMMAND_KEY, "refresh");
			putValue(Action.NAME, "Refresh");
			putValue(Action.SHORT_DESCRIPTION, "Reload or recheck source");
			putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_R,getToolkit().getMenuShortcutKeyMask()));
		}
		
		public void actionPerformed(ActionEvent e) {
			// Edited text is checked as it stands; unedited text is reloaded from its location.
			// The action starts disabled until enableCheckButton runs.
			if (resView.isModified()) { 
				checkSource();
			} else {
				loadIfSafe();
			}
		}
		
	}
	
	/**
	 * CloseAction closes the window.
	 */
	public class CloseAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		protected CloseAction() {
			super();
			putValue(Action.LONG_DESCRIPTION, "Close Window");
			putValue(Action.SHORT_DESCRIPTION, "Close");
			putValue(Action.NAME, "Close");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
			putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_W,getToolkit().getMenuShortcutKeyMask()));
		}
		public void actionPerformed(ActionEvent e) {
			closeWindow();
		}
	}
	
	/**
	 * Is a close confirmed or is an unsaved resource unsaved?
	 * This flag property should be reset if the close operation is cancelled.
	 * @see #confirmSave(String)
	 * @see #confirmClose()
	 * @see #closeWindow()
	 */
	private boolean isCloseConfirmed() { return closeConfirmed; }
	
	/**
	 * Confirm close when thread is event dispatch.
	 * Confirm close is true when there is no unsaved resource
	 * or when the user confirms close.
	 * When not in the event dispatch thread, scheduled for dispatch.
	 * This method uses {@link #confirmSave} to confirm the close/save operation.
	 * @see #confirmSave(String)
	 * @see #closeConfirmed
	 * @see #isCloseConfirmed()
	 */
	private void confirmClose() {
		if (SwingUtilities.isEventDispatchThread()) {
			if(resView.isModified()) {
				closeConfirmed = confirmSave("Do you want to save changes before closing?");
			} else {
				closeConfirmed = true;
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { confirmClose(); }
			});
		}
	}
	
	/**
	 * Dispose of document and close window only when close confirmed.
	 * This method checks confirmed and dispose/resource management.
	 */
	private void closeWindow() {
		confirmClose();
		if (isCloseConfirmed()) {
			close();
			dispose();
		}
	}
	
	public class WindowListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent e) {
			// Reached from the frame's close button (DO_NOTHING_ON_CLOSE) and from closeWindow.
			// Calls made off the event thread are rescheduled onto it. close() detaches the
			// context before the frame is disposed.
			if (SwingUtilities.isEventDispatchThread()) {
				confirmClose();
				if (isCloseConfirmed()) {
					close();
					dispose();
				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { windowClosing(e); }
				});
			}
		}
	}
	
	protected void addUndoService() {
		resView.addUndoableEditListner(undoService.getUndoableEditListener());
	}
	
	private static String OS_NAME_OSX = "mac os x";
	private boolean osx;
	private static final long serialVersionUID = 1L;
	private PreferencesChangeListener preferencesChangeListener;
	
	/**
	 * Is host OS the mac osx?
	 * @return true when the os.name property starts with "mac os x", ignoring case.
	 */
	protected boolean isOSX() { return osx; }
	
	/**
	 * Configure the menu item for current look and feel.
	 * On Mac OS X, the menu item icon is removed.
	 * @param item item to configure, not null.
	 */
	protected void configureMenuItem(JMenuItem item) {
		if (isOSX()) {
			item.setIcon(null);
		}
	}
	
	public Context getContext() { return context; }
	
	public void setContext(Context context) {
		// The listener is removed from the old context first, so reassigning never leaves it
		// registered twice or on a context no longer held. A null context detaches the window: no
		// listener is added and no defaults are applied.
		removePreferencesListener();
		this.context = context;
		if (resView!=null) resView.setContext(context);
		if(context!=null) {
			context.addWindow(this);
			addPreferencesListener();
			selectCharsetDefault(context.getCharsetDefault());
			selectCssVersionDefault(context.getCssVersionDefault());
		}
	}
	
	private void addPreferencesListener() {
		if (context!=null) context.addPropertyChangeListener(preferencesChangeListener);
	}
	
	private void removePreferencesListener() {
		if (context!=null) context.removePropertyChangeListener(preferencesChangeListener);
	}
	
	public final class PreferencesChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// New values that are not Strings, null included, are ignored.
			if ("charsetDefault".equals(evt.getPropertyName())) {
				Object value = evt.getNewValue();
				if (value instanceof String) {
					selectCharsetDefault((String) value);
				}
			} else if ("cssVersionDefault".equals(evt.getPropertyName())) {
				Object value = evt.getNewValue();
				if (value instanceof String) {
					selectCssVersionDefault((String) value);
				}
			}
		}
	}
	
}
