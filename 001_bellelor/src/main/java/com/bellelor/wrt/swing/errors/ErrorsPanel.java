/*
 * Shows diagnostics in a table on the left and their categories in an editable list on the right,
 * inside a split pane. Every added error goes into one shared ErrorTableModel, and each category's
 * table model is parented to it; messages that no category claims are added to the main category's
 * model. Selecting a category puts that category's model into the details table. A row click,
 * Enter or a model change publishes the row's error as the selectedError property, which the copy
 * and delete actions watch to enable themselves. Category and message changes go through the
 * Context, whose main and trash category changes are tracked by a property listener.
 */
package com.bellelor.wrt.swing.errors;

import com.bellelor.swing.list.editor.EditableList;
import com.bellelor.wrt.swing.Context;
import com.bellelor.wrt.swing.ResView;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.xml.sax.SAXParseException;

public class ErrorsPanel extends JPanel {
	/**
	 * The constructor calls protected hooks before the panel is fully built, so a subclass
	 * override runs before that subclass's own field initializers and must not rely on them.
	 */
	public ErrorsPanel() {
		// allTableModel and mainTableModel come from field initializers, which run before this
		// body, so the main model can be parented here; setContext at the end replaces both the
		// main and trash models with the ones the list model holds for the context's categories.
		mainTableModel.setParent(allTableModel);
		mainTableModel.setName("Main");
		trashTableModel = new ErrorCategoryTableModel();
		trashTableModel.setParent(allTableModel);
		trashTableModel.setName("Trash");
		categoriesListModel = new ErrorCategoryTableListModel();
		categoriesListCellRenderer = new ErrorCategoryListCellRenderer();
		categoriesListCellEditor = new ErrorCategoryListCellEditor();
		errorTableTransferHandler = new ErrorTableTransferHandler();
		errorSelectionListener = new ErrorSelectionListener();
		contextListener = new ContextListener();
		// Models must exist before initComponents, because the table, the list and the actions
		// built there read them.
		initModels();
		initComponents();
		// context is still null here, so setContext has no old listener to remove; the fresh
		// Context takes the non-null branch and loads its categories.
		setContext(new Context());
	}

	/**
	 * The error always lands in the shared model; only its message is routed further. A message
	 * that no category's model contains is added to the main model with addShowDescription, while
	 * a claimed message adds nothing to main.
	 */
	public void addError(final SourceError error) {
		allTableModel.addError(error);
		String message = error.getMessage();
		ErrorCategoryTableModel cat = categorize(message);
		if (cat == null) {
			mainTableModel.addShowDescription(message);
		}
	}

	/**
	 * A null result means the message is uncategorized; being protected, subclasses can route
	 * messages differently.
	 */
	protected ErrorCategoryTableModel categorize(final String message) {
		return categoriesListModel.getModelContaining(message);
	}

	public void clearErrors() {
		allTableModel.clear();
	}

	public void addError(final SAXParseException saxException) {
		SourceError error = new SourceError();
		error.setMessage(saxException.getLocalizedMessage());
		int lineNumber = saxException.getLineNumber();
		if (lineNumber != -1) {
			error.setLineNumber(new Integer(lineNumber));
			int charNumber = saxException.getColumnNumber();
			if (charNumber != -1) {
				error.setCharacterNumber(charNumber);
			}
		}
		addError(error);
	}

	/**
	 * Builds the widgets and wires their listeners. The details table first shows mainTableModel;
	 * the categories list is then given its model, renderer, fixed cell height and editor before
	 * its selection listener is attached.
	 */
	private void initComponents() {
		JSplitPane splitPane = new JSplitPane();
		detailsPanel = new JPanel();
		errorsLabel = new JLabel();
		detailsScrollPane = new JScrollPane();
		detailsTable = new JTable();
		deleteButton = new JButton();
		copyButton = new JButton();
		categoriesPanel = new JPanel();
		categoriesLabel = new JLabel();
		categoriesScrollPanel = new JScrollPane();
		categoriesList = new EditableList();
		addCategoryButton = new JButton();
		deleteCategoryButton = new JButton();
		splitPane.setBorder(null);
		// The divider starts 500 pixels in, and 66 percent of any later resize goes to the details
		// side.
		splitPane.setDividerLocation(500);
		splitPane.setResizeWeight(0.66);
		errorsLabel.setIcon(ERRORS_ICON_EMPTY);
		errorsLabel.setText("Diagnostics");
		detailsScrollPane.setBorder(null);
		detailsScrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		detailsScrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		detailsTable.setModel(mainTableModel);
		// With automatic column creation off, the column model made once here survives every later
		// setModel call in setErrorTableModel, so switching categories keeps the same columns,
		// widths and renderers.
		detailsTable.setAutoCreateColumnsFromModel(false);
		detailsTable.setColumnModel(createTableColumnModel());
		detailsTable.setDragEnabled(true);
		detailsTable.setShowVerticalLines(false);
		// Runs before the key and mouse listeners are added, and sizes columns from the column
		// model set just above.
		detailsTablePostInit();
		detailsTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				detailsTableKeyPressed(evt);
			}
		});
		detailsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				detailsTableMouseClicked(evt);
			}
		});
		detailsScrollPane.setViewportView(detailsTable);
		// The Delete text is set after the action because that action supplies no NAME of its own.
		deleteButton.setAction(CreateDeleteMessageAction());
		deleteButton.setText("Delete");
		copyButton.setAction(CreateCopyMessageAction());
		copyButton.setText("Copy");
		GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
		detailsPanel.setLayout(detailsPanelLayout);
		detailsPanelLayout.setHorizontalGroup(detailsPanelLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						GroupLayout.TRAILING, detailsScrollPane,
						GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
				.add(GroupLayout.TRAILING,
						detailsPanelLayout.createSequentialGroup().add(6, 6, 6)
								.add(errorsLabel).addPreferredGap(
										LayoutStyle.RELATED, 246,
										Short.MAX_VALUE).add(copyButton)
								.addPreferredGap(LayoutStyle.RELATED).add(
										deleteButton).addContainerGap()));
		detailsPanelLayout.setVerticalGroup(detailsPanelLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						detailsPanelLayout.createSequentialGroup()
								.addContainerGap().add(
										detailsPanelLayout.createParallelGroup(
												GroupLayout.BASELINE).add(
												copyButton).add(deleteButton)
												.add(errorsLabel)).add(0, 0, 0)
								.add(detailsScrollPane,
										GroupLayout.DEFAULT_SIZE, 304,
										Short.MAX_VALUE)));
		splitPane.setLeftComponent(detailsPanel);
		categoriesLabel.setText("Categories");
		categoriesScrollPanel
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		categoriesScrollPanel
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		categoriesList.setModel(categoriesListModel);
		categoriesList
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		categoriesList.setToolTipText("View errors in category");
		categoriesList.setCellRenderer(getCategoriesListCellRenderer());
		// Every row takes the editor's preferred height, so rendered cells and the cell being
		// edited are the same height.
		categoriesList.setFixedCellHeight(getCategoriesListCellHeight());
		categoriesList.setListCellEditor(new ErrorCategoryListCellEditor());
		// The initial selection of the main model happens before the panel's own selection
		// listener below is attached, so it does not call setErrorTableModel.
		categoriesListPostInit();
		categoriesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent evt) {
				categoriesListValueChanged(evt);
			}
		});
		categoriesScrollPanel.setViewportView(categoriesList);
		addCategoryButton.setText("+");
		addCategoryButton.setToolTipText("Add Category");
		addCategoryButton.setIconTextGap(0);
		addCategoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				addCategoryButtonActionPerformed(evt);
			}
		});
		deleteCategoryButton.setText("-");
		deleteCategoryButton.setToolTipText("Delete Category");
		deleteCategoryButton.setMaximumSize(null);
		deleteCategoryButton.setMinimumSize(null);
		deleteCategoryButton.setPreferredSize(null);
		deleteCategoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				deleteCategoryButtonActionPerformed(evt);
			}
		});
		GroupLayout categoriesPanelLayout = new GroupLayout(categoriesPanel);
		categoriesPanel.setLayout(categoriesPanelLayout);
		categoriesPanelLayout.setHorizontalGroup(categoriesPanelLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						categoriesPanelLayout
								.createSequentialGroup()
								.add(6, 6, 6)
								.add(categoriesLabel)
								.addPreferredGap(LayoutStyle.RELATED,
										GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE).add(
										addCategoryButton).addPreferredGap(
										LayoutStyle.RELATED).add(
										deleteCategoryButton,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap()).add(categoriesScrollPanel,
						GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE));
		categoriesPanelLayout.setVerticalGroup(categoriesPanelLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						categoriesPanelLayout.createSequentialGroup()
								.addContainerGap().add(
										categoriesPanelLayout
												.createParallelGroup(
														GroupLayout.BASELINE)
												.add(addCategoryButton).add(
														deleteCategoryButton,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.add(categoriesLabel)).add(0, 0, 0)
								.add(categoriesScrollPanel,
										GroupLayout.DEFAULT_SIZE, 304,
										Short.MAX_VALUE)));
		splitPane.setRightComponent(categoriesPanel);
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(splitPane,
				GroupLayout.DEFAULT_SIZE, 705, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(splitPane,
				GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE));
	}

	/**
	 * A click on empty space below the rows (rowAtPoint gives -1) clears the selection; either way
	 * the selected error is recomputed at once.
	 */
	private void detailsTableMouseClicked(final MouseEvent evt) {
		int row = detailsTable.rowAtPoint(evt.getPoint());
		if (row != -1) {
			detailsTable.getSelectionModel().setSelectionInterval(row, row);
		} else {
			detailsTable.getSelectionModel().clearSelection();
		}
		updateSelectedError();
	}

	/**
	 * Enter re-publishes the selected error even when the selection has not changed.
	 */
	private void detailsTableKeyPressed(final KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			updateSelectedError();
		}
	}

	private void deleteCategoryButtonActionPerformed(final ActionEvent evt) {
		deleteSelectedCategory();
	}

	/**
	 * Deletion is delegated to the context; nothing happens when no category is selected.
	 */
	private void deleteSelectedCategory() {
		ErrorCategory category = getSelectedCategory();
		if (category != null) {
			context.deleteCategory(category);
		}
	}

	/**
	 * Maps the list's selected index to a category through the list model; returns null when the
	 * list does not exist yet or nothing is selected.
	 */
	public ErrorCategory getSelectedCategory() {
		ErrorCategory selectedCategory = null;
		if (categoriesList != null) {
			int catIndex = categoriesList.getSelectedIndex();
			if (catIndex != -1) {
				selectedCategory = categoriesListModel.getCategory(catIndex);
			}
		}
		return selectedCategory;
	}

	/**
	 * The new category reaches categoriesListModel only through the context; if indexOf then
	 * returns -1, no edit is started.
	 */
	private void addCategoryButtonActionPerformed(final ActionEvent evt) {
		// first create a new category with a generated name
		String name = context.newCategoryName();
		ErrorCategory newCategory = new ErrorCategory(name);
		context.addCategory(newCategory);
		// start editing the new entry so that the user can rename it
		int index = categoriesListModel.indexOf(newCategory);
		if (index >= 0) {
			Rectangle bounds = categoriesList.getCellBounds(index,
					index);
			if (bounds != null) {
				categoriesList.scrollRectToVisible(bounds);
			}
			// Scrolling first keeps the in-place editor visible so the generated name can be typed
			// over right away.
			categoriesList.editCellAt(index, null);
		}
	}

	/**
	 * Intermediate events during an adjusting selection are ignored. When the selection is empty
	 * or not a table model, the main category is selected again, which fires this handler once
	 * more with the main model.
	 */
	private void categoriesListValueChanged(final ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			ErrorCategoryTableModel newModel = getSelectedErrorCategoryTableModel();
			if (newModel != null) {
				setErrorTableModel(newModel);
			} else {
				selectMainCategory();
			}
		}
	}

	/**
	 * Selects by value and scrolls to it; if mainTableModel is not an element of the list model,
	 * the selection is left unchanged.
	 */
	private void selectMainCategory() {
		categoriesList.setSelectedValue(
				mainTableModel, true);
	}

	private void initModels() {
		initErrorTableModels();
		initErrorCategoriesListModel();
	}

	protected void initErrorTableModels() {
		// hook for subclasses
	}

	/**
	 * Initial icon of the Diagnostics label; setErrorsIcon replaces it.
	 */
	private static Icon ERRORS_ICON_EMPTY = ResView.ERRORS_ICON_EMPTY;

	/**
	 * The column model comes from the shared model, so every category model shown in the table
	 * uses the same columns.
	 */
	protected TableColumnModel createTableColumnModel() {
		return allTableModel.createColumnModel();
	}

	/**
	 * Detaches the listener from the old context first, so a replaced context no longer reassigns
	 * the main and trash models. A null argument installs an empty Context and clears the list but
	 * leaves mainTableModel and trashTableModel as they were. A non-null one loads its categories,
	 * resolves the main and trash models through the list model, selects main, and only then
	 * registers the listener.
	 */
	public void setContext(final Context newContext) {
		if (context != null) {
			context.removePropertyChangeListener(contextListener);
		}
		if (newContext == null) {
			context = new Context();
		} else {
			context = newContext;
		}
		if (newContext != null) {
			categoriesListModel.setCategories(newContext.getCategories());
			mainTableModel = categoriesListModel.getTableModel(newContext
					.getMainErrorCategory());
			trashTableModel = categoriesListModel.getTableModel(newContext
					.getTrashErrorCategory());
			selectMainCategory();
			newContext.addPropertyChangeListener(contextListener);
		} else {
			categoriesListModel.clear();
		}
	}

	/**
	 * Overridable hook that parents the categories list model to the shared model.
	 */
	protected void initErrorCategoriesListModel() {
		categoriesListModel.setParent(allTableModel);
	}

	private static Logger logger = Logger.getLogger(ErrorsPanel.class.getName());

	/**
	 * Holds every added error regardless of category; clearErrors empties it.
	 */
	private ErrorTableModel allTableModel = new ErrorTableModel();
	/**
	 * Reassigned by setContext and by ContextListener; compared by identity in isCategoryDeletable
	 * and used as the fallback list selection.
	 */
	private ErrorCategoryTableModel mainTableModel = new ErrorCategoryTableModel();
	private ErrorCategoryTableModel trashTableModel;
	private ErrorCategoryTableListModel categoriesListModel;
	private ErrorCategoryListCellRenderer categoriesListCellRenderer;
	/**
	 * The one listener that follows whichever model the details table shows; setErrorTableModel
	 * moves it between models.
	 */
	private TableModelListener detailsModelListener;
	private ErrorCategoryListCellEditor categoriesListCellEditor;

	protected ListCellRenderer getCategoriesListCellRenderer() {
		return categoriesListCellRenderer;
	}

	protected ErrorCategoryListCellEditor getCategoriesListCellEditor() {
		return categoriesListCellEditor;
	}

	protected int getCategoriesListCellHeight() {
		return categoriesListCellEditor.getPreferredHeight();
	}

	/**
	 * Acts only when the model really changes. It updates the delete-category button, moves
	 * detailsModelListener from the old model to the new one, substitutes an empty model for null,
	 * and then recomputes the selected error against the new model.
	 */
	private void setErrorTableModel(final ErrorCategoryTableModel newModel) {
		if (newModel != detailsTable.getModel()) {
			deleteCategoryButton.setEnabled(isCategoryDeletable(newModel));
			detailsTable.getModel().removeTableModelListener(detailsModelListener);
			if (newModel != null) {
				detailsTable.setModel(newModel);
			} else {
				detailsTable.setModel(new ErrorCategoryTableModel());
			}
			detailsTable.getModel().addTableModelListener(detailsModelListener);
			updateSelectedError();
		}
	}

	/**
	 * Called once from initComponents, after the table's model and column model are set.
	 */
	private void detailsTablePostInit() {
		detailsTable.setTransferHandler(errorTableTransferHandler);
		ListSelectionModel selectionModel = detailsTable.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// String cells use detailsCellRenderer; other column classes keep the table's default
		// renderers.
		detailsTable.setDefaultRenderer(String.class, detailsCellRenderer);
		// Empty hook for subclasses, run after the selection mode is set and before the columns
		// are sized.
		addErrorSelectionListener();
		updateDetailsColumns();
		// This listener goes on the model current at this point; setErrorTableModel moves it to
		// each model it installs.
		detailsTable.getModel().addTableModelListener(detailsModelListener = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateSelectedError();
			}
		});
	}

	/**
	 * Selects the main model and puts a DropTarget on the list that routes drops to
	 * ErrorTypesDropTargetListener; the details table has drag enabled and its own transfer
	 * handler.
	 */
	protected void categoriesListPostInit() {
		categoriesList.setSelectedValue(
				mainTableModel, true);
		categoriesList.setDropTarget(new DropTarget(categoriesList,
				new ErrorTypesDropTargetListener()));
	}


	private ErrorTableCellRenderer detailsCellRenderer = new ErrorTableCellRenderer();
	
	/**
	 * Uses the column's own header renderer when set; otherwise falls back to the table's body
	 * renderer for that column, asked for at row -1.
	 */
	private TableCellRenderer getHeaderCellRenderer(final TableColumn column) {
		TableCellRenderer returns = column.getHeaderRenderer();
		if (returns == null) {
			returns = detailsTable.getCellRenderer(-1,
					column.getModelIndex());
			logger.fine("column(" + column.getIdentifier() + ") using default renderer " + returns);
		} else {
			logger.fine("column(" + column.getIdentifier() + ") using custom renderer " + returns);
		}
		return returns;
	}
	
	/**
	 * Preferred width of the header value as rendered, plus 8 pixels of padding; a header that
	 * measures 52 pixels yields 60.
	 */
	private int getDetailHeaderWidth(final TableColumn column) {
		TableCellRenderer headerRenderer = getHeaderCellRenderer(column);
		Component comp = headerRenderer
				.getTableCellRendererComponent(detailsTable, column
						.getHeaderValue(), false, false, -1, column
						.getModelIndex());
		return comp.getPreferredSize().width + 8;
	}

	/**
	 * Same fallback as the header version, but asks for row 0's renderer.
	 */
	private TableCellRenderer getDetailCellRenderer(final TableColumn column) {
		TableCellRenderer returns = column.getCellRenderer();
		if (returns == null) {
			returns = detailsTable.getCellRenderer(0,
					column.getModelIndex());
			logger.fine("column(" + column.getIdentifier() + ") using default renderer " + returns);
		} else {
			logger.fine("column(" + column.getIdentifier() + ") using custom renderer " + returns);
		}
		return returns;
	}
	
	/**
	 * Measures a sample value rather than real rows, so the width does not depend on which errors
	 * are present.
	 */
	private int getDetailCellWidth(final TableColumn column, final Object value) {
		TableCellRenderer renderer = getDetailCellRenderer(column);
		Component comp = renderer
				.getTableCellRendererComponent(detailsTable, 
						value, false, false, 0, column
						.getModelIndex());
		return comp.getPreferredSize().width;
	}
	
	/**
	 * Sizes the two numeric columns and the message column from rendered sample values. Each
	 * column sits in its own try block, so a missing identifier, for which JTable.getColumn
	 * throws, is logged at FINE and the other columns are still sized.
	 */
	private void updateDetailsColumns() {
		try {
			TableColumn lineColumn = detailsTable.getColumn(
					"lineNumber");
			logger.fine("lineColumn before width=" + 
					lineColumn.getPreferredWidth());
			// The column may shrink to nothing. The maximum fits a seven-digit sample and the
			// preferred width a four-digit one, neither below the header width. If digits render 7
			// pixels wide and the header measures 60, the maximum is max(49, 60) = 60 and the
			// preferred width max(28, 60) = 60.
			lineColumn.setMinWidth(0);
			int headerWidth = getDetailHeaderWidth(lineColumn);
			int maxWidth = getDetailCellWidth(lineColumn, new Integer(1234567));
			lineColumn.setMaxWidth(Math.max(maxWidth, headerWidth));
			lineColumn.setPreferredWidth(Math.max(
				getDetailCellWidth(lineColumn, new Integer(9876)), headerWidth));
			logger.fine("lineColumn after width=" + 
					lineColumn.getPreferredWidth());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Cannot size (lineNumber)", ex);
		}
		try {
			TableColumn charColumn = detailsTable.getColumn(
					"characterNumber");
			logger.fine("charColumn before width=" + 
					charColumn.getPreferredWidth());
			// Same sizing rule as the line column.
			charColumn.setMinWidth(0);
			int headerWidth = getDetailHeaderWidth(charColumn);
			int maxWidth = getDetailCellWidth(charColumn, 
					new Integer(1234567));
			charColumn.setMaxWidth(Math.max(maxWidth, headerWidth));
			charColumn.setPreferredWidth(Math.max(
				getDetailCellWidth(charColumn, new Integer(9876)), headerWidth));
			logger.fine("charColumn after width=" + 
					charColumn.getPreferredWidth());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Cannot size (characterNumber)", ex);
		}
		try {
			TableColumn messageColumn = detailsTable.getColumn(
					"message");
			logger.fine("messageColumn before width=" + 
					messageColumn.getPreferredWidth());
			// Unlike the numeric columns, the message column keeps its minimum width, has no upper
			// bound, and prefers the width of 32 capital M characters or the header, whichever is
			// larger.
			int headerWidth = getDetailHeaderWidth(messageColumn);
			messageColumn.setMaxWidth(Integer.MAX_VALUE);
			messageColumn.setPreferredWidth(Math.max(
				getDetailCellWidth(messageColumn, 
						"MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM"), headerWidth));
			logger.fine("messageColumn after width=" + 
					messageColumn.getPreferredWidth());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Cannot size (message)", ex);
		}
	}

	private EditableList categoriesList;

	private ErrorTableTransferHandler errorTableTransferHandler;

	private JLabel errorsLabel;

	private JTable detailsTable;

	private JButton deleteButton;

	private JButton copyButton;

	private JButton addCategoryButton;

	private JScrollPane detailsScrollPane;

	private JPanel detailsPanel;

	private JButton deleteCategoryButton;

	private JLabel categoriesLabel;

	private JPanel categoriesPanel;

	/**
	 * Last error published by setSelectedError; null while no row is selected.
	 */
	private SourceError selectedError;

	/**
	 * Property name that the copy and delete actions listen on.
	 */
	public static final String PROPERTY_SELECTED_ERROR = "selectedError";

	private ErrorSelectionListener errorSelectionListener;

	private JScrollPane categoriesScrollPanel;

	private ContextListener contextListener;

	private static final long serialVersionUID = 1L;

	/**
	 * Recomputes the selected error on any selection change it is registered for.
	 */
	public class ErrorSelectionListener implements ListSelectionListener {

		public void valueChanged(final ListSelectionEvent e) {
			updateSelectedError();
		}

	}

	private Context context;

	public JButton getAddCategoryButton() {
		return addCategoryButton;
	}

	/**
	 * Keeps mainTableModel and trashTableModel in step with the context; other property names are
	 * ignored. setContext registers it only on the current context.
	 */
	public class ContextListener implements PropertyChangeListener {

		public ContextListener() {
		}

		public void propertyChange(final PropertyChangeEvent evt) {
			String propertyName = evt.getPropertyName();
			// Looks the model up afresh through the list model for the context's current main
			// category.
			if ("mainErrorCategory".equals(propertyName)) {
				mainTableModel = categoriesListModel.getTableModel(context
						.getMainErrorCategory());
			} else if ("trashErrorCategory".equals(propertyName)) {
				trashTableModel = categoriesListModel.getTableModel(context
						.getTrashErrorCategory());
			}
		}

	}
	public void setErrorsIcon(Icon icon) {
		errorsLabel.setIcon(icon);
	}
	// /////START COPY MESSAGE ACTION
	public Action CreateCopyMessageAction() {
		return new CopyMessageAction();
	}

	/**
	 * Copies the selected error through the table's transfer handler.
	 */
	public final class CopyMessageAction extends MessageAction {

		private static final long serialVersionUID = 1L;

		public CopyMessageAction() {
			super();
			super.putValue(NAME, "Copy");
			super.putValue(Action.SHORT_DESCRIPTION, "Copy Diagnostic");
			super.putValue(Action.LONG_DESCRIPTION, "Copy Diagnostic");
		}

		public void actionPerformed(final ActionEvent e) {
			SourceError error = getSelectedError();
			if (error != null) {
				// TransferHandler's shared copy action works on the component that is the event's
				// source, so the source is switched from the button to detailsTable before
				// delegating.
				e.setSource(detailsTable);
				ErrorTableTransferHandler
						.getCopyAction().actionPerformed(e);
			}
		}

	}

	/**
	 * Base for actions that need a selected error: the enabled state is set on construction and
	 * again on every selectedError property change.
	 */
	protected abstract class MessageAction extends AbstractAction {

		public MessageAction() {
			super();
			refreshEnabled();
			ErrorsPanel.this.addPropertyChangeListener(PROPERTY_SELECTED_ERROR,
					new PropertyChangeListener() {

						public void propertyChange(
								final PropertyChangeEvent evt) {
							refreshEnabled();
						}
					});
		}

		private void refreshEnabled() {
			boolean newValue = getSelectedError() != null;
			setEnabled(newValue);
		}
	}

	// /////END COPY MESSAGE ACTION

	// ///// START DELETE MESSAGE ACTION

	public Action CreateDeleteMessageAction() {
		return new DeleteMessageAction();
	}

	/**
	 * Returns the list's selected element only when it is an ErrorCategoryTableModel; null
	 * otherwise, including before the list exists.
	 */
	private ErrorCategoryTableModel getSelectedErrorCategoryTableModel() {
		Object selected = categoriesList != null ? 
				categoriesList.getSelectedValue() : null;
		if (selected instanceof ErrorCategoryTableModel) {
			return (ErrorCategoryTableModel) selected;
		} else {
			return null;
		}
	}

	private void enableDeleteCategoryButton() {
		deleteCategoryButton
				.setEnabled(isCategoryDeletable(getSelectedErrorCategoryTableModel()));
	}

	/**
	 * Identity test: null, the main model and the trash model are never deletable.
	 */
	private boolean isCategoryDeletable(final ErrorCategoryTableModel newModel) {
		return (newModel != null && trashTableModel != newModel && mainTableModel != newModel);
	}

	/**
	 * Deletes the selected error's message from the selected category through the context. Its
	 * enabled state is refreshed on selectedError changes and on category selection changes, since
	 * either can change it.
	 */
	public class DeleteMessageAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public DeleteMessageAction() {
			super();
			super.putValue(Action.SHORT_DESCRIPTION, "Delete");
			super.putValue(Action.LONG_DESCRIPTION, "Delete diagnostic");
			refreshEnabled();
			ErrorsPanel.this.addPropertyChangeListener(PROPERTY_SELECTED_ERROR,
					new PropertyChangeListener() {

						public void propertyChange(
								final PropertyChangeEvent evt) {
							refreshEnabled();
						}
					});
			categoriesList.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(final ListSelectionEvent e) {
					refreshEnabled();
				}
			});
		}

		/**
		 * Both a selected error and a selected category are required; the message text, not the
		 * SourceError itself, identifies what is deleted.
		 */
		public void actionPerformed(final ActionEvent e) {
			SourceError error = getSelectedError();
			ErrorCategory category = getSelectedCategory();
			if (error != null && category != null) {
				context.deleteMessage(category, error.getMessage());
			}
		}

		/**
		 * enables the action when an error is selected in a category other
		 * than the trash category
		 */
		private void refreshEnabled() {
			boolean newValue = false;
			ErrorCategory category = getSelectedCategory();
			// The context is read only once a category is found selected. The first check runs
			// while the action is built in initComponents, when the list has no selection and
			// context is still null.
			if (category != null
					&& category != context.getTrashErrorCategory()) {
				newValue = getSelectedError() != null;
			}
			setEnabled(newValue);
		}
	}


	public SourceError getSelectedError() {
		return selectedError;
	}

	/**
	 * Passing null as the old value makes the change always notify, even when the same error or
	 * null is set again, so listeners re-evaluate after every update.
	 */
	protected void setSelectedError(final SourceError selectedError) {
		this.selectedError = selectedError;
		firePropertyChange(PROPERTY_SELECTED_ERROR, null, selectedError);
	}

	/**
	 * Reads the selected row against whatever model is installed and casts that model to
	 * ErrorTableModel to fetch the error; with no selection it publishes null.
	 */
	protected void updateSelectedError() {
		int row = detailsTable.getSelectedRow();
		if (row != -1) {
			ErrorTableModel data = (ErrorTableModel) detailsTable
					.getModel();
			setSelectedError(data.getError(row));
		} else {
			setSelectedError(null);
		}
	}
	/**
	 * Empty hook, called from detailsTablePostInit.
	 */
	protected void addErrorSelectionListener() {
		// hook for subclasses
	}
}
