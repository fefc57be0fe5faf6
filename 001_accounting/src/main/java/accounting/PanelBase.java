package accounting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lib.util.ChangeHandler;
import lib.util.ConstantValue;
import lib.util.CurrentSupplier;
import lib.util.Equality;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.Validator;

/**
 * Editor de las filas de una tabla en una ventana: los campos enlazados a las columnas de su registro, la
 * barra de herramientas para guardar, borrar, deshacer y recorrer las filas en el orden de sus campos de
 * ordenación, y la búsqueda por los campos de búsqueda. Las subclases redefinen save, delete, insertRecord,
 * updateRecord... para añadir o rechazar operaciones: el mensaje de la excepción que lanzan se muestra al
 * usuario.
 */
public class PanelBase implements FormValidator {
	final BaseFrame owner;
	final String tableName;
	final String title;
	private final FieldMap record = new FieldMap();
	/** Valores de la fila cargada; null mientras la fila es nueva. */
	private Record original;
	/** La fila tal como se leyó, para ver si otro la ha cambiado (original puede darse luego por limpia con cambios). */
	private Record loaded;
	/** Los campos tal como los dejó la última limpieza, con sus valores por defecto. */
	private Record filled;
	private final JPanel panel = new JPanel(new BorderLayout());
	private List<String> keyFields = new ArrayList<>();
	private List<String> sortFields = new ArrayList<>();
	private final List<String> searchFields = new ArrayList<>();
	private final Map<Object, String> required = new LinkedHashMap<>();
	private final List<ThrowingRunnable> validators = new ArrayList<>();
	private final Map<CurrentSupplier, Object> defaults = new LinkedHashMap<>();
	final List<Lookup> lookups = new ArrayList<>();
	final List<PanelBase> details = new ArrayList<>();
	PanelBase master;
	private final Record filter = new Record();
	private Record lastSearch;
	private boolean insertable = true;
	private boolean editable = true;
	private boolean deletable = true;
	private boolean searchable = true;

	public PanelBase(BaseFrame owner, String tableName, String title) {
		this.owner = owner;
		this.tableName = tableName;
		this.title = title;
		if (title != null && !title.isEmpty())
			owner.setTitle(title);
		// Only the first editor of a window adds the panel, the tool bar and the record locator;
		// later editors just join the list and share that bar.
		List<PanelBase> editors = editorsOf(owner);
		if (editors.isEmpty()) {
			owner.getContentPane().add(panel, BorderLayout.CENTER);
			installToolBar();
			owner.setRecordLocator(this::locateSafely);
		}
		editors.add(this);
	}

	@SuppressWarnings("unchecked")
	static List<PanelBase> editorsOf(BaseFrame owner) {
		// The editors of a window live in a client property of its root pane keyed by
		// PanelBase.class, created on first use.
		List<PanelBase> editors = (List<PanelBase>)owner.getRootPane().getClientProperty(PanelBase.class);
		if (editors == null)
			owner.getRootPane().putClientProperty(PanelBase.class, editors = new ArrayList<>());
		return editors;
	}

	/** La barra de la ventana actúa sobre el editor que tiene el foco (o el primero). */
	private void installToolBar() {
		RecordToolBar bar = new RecordToolBar();
		JMenuBar holder = new JMenuBar();
		holder.setLayout(new BorderLayout());
		holder.setBorder(null);
		holder.add(bar);
		owner.getRootPane().setJMenuBar(holder);
		bind(bar.saveButton, e -> {
			if (active().validate())
				active().save();
		});
		bind(bar.clearButton, e -> active().clear());
		bind(bar.deleteButton, e -> active().deleteCurrent());
		bind(bar.undoButton, e -> active().undo());
		bind(bar.firstButton, e -> active().first());
		bind(bar.previousButton, e -> active().previous());
		bind(bar.nextButton, e -> active().next());
		bind(bar.lastButton, e -> active().last());
		bind(bar.searchButton, e -> active().search());
		bind(bar.searchAgainButton, e -> active().searchAgain());
		bind(bar.printButton, e -> active().print());
		bind(bar.menuButton, e -> active().extraAction());
		bar.printButton.setEnabled(false);
		toolBar = bar;
	}

	private RecordToolBar toolBar;

	/** Activa el botón Imprimir de la barra de la ventana. */
	public void setPrintable(boolean printable) {
		// Only the first editor owns the tool bar.
		PanelBase first = editorsOf(owner).isEmpty() ? this : editorsOf(owner).get(0);
		first.toolBar.printButton.setEnabled(printable);
	}

	private interface Action {
		void run(Object event) throws Exception;
	}

	private void bind(ToolButton button, Action action) {
		button.addActionListener((ActionListener)e -> {
			try {
				action.run(e);
			}
			catch (Throwable ex) {
				owner.showError(ex);
			}
		});
	}

	private PanelBase active() {
		List<PanelBase> editors = editorsOf(owner);
		// The bar acts on the editor whose field holds the permanent focus. Otherwise it uses the
		// first editor, which always exists once one has been built.
		Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		for (PanelBase editor : editors)
			if (editor.owns(focus))
				return editor;
		return editors.get(0);
	}

	boolean owns(Component focus) {
		// Fields are numbered from 1.
		for (int i = 1; i <= record.size(); i++) {
			CurrentSupplier field = record.getField(record.getFieldName(i));
			if (focus != null && field instanceof Component && SwingUtilities.isDescendingFrom(focus, (Component)field))
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ configuración

	public Record getRecord() {
		return record;
	}

	public FieldMap getFieldMap() {
		return record;
	}

	public FieldMap fieldMap() {
		return record;
	}

	/** Los valores de la fila tal como se leyeron (vacía si la fila es nueva). */
	public Record getOriginal() {
		// A new row gets an empty record with the same column names, never null.
		if (original == null) {
			return new Record(record.names().toArray(new String[0]));
		}
		return original;
	}

	public Record getOriginalRecord() {
		return getOriginal();
	}

	public Record getSavedRecord() {
		return getOriginal();
	}

	public boolean isNew() {
		return original == null;
	}

	public boolean isNewRecord() {
		return isNew();
	}

	public JPanel getPanel() {
		return panel;
	}

	public JPanel getMainPanel() {
		return panel;
	}

	public JPanel getContentPanel() {
		return panel;
	}

	public JPanel getBody() {
		return panel;
	}

	public JPanel getBodyPanel() {
		return panel;
	}

	public BaseFrame getOwner() {
		return owner;
	}

	/** La ventana principal de la aplicación, para diálogos, informes y otros formularios. */
	public AppContext getParentWindow() {
		return owner.getApp();
	}

	public AppContext getMainFrame() {
		return getParentWindow();
	}

	public Connection getConnection() {
		return owner.getConnection();
	}

	/** Ejecuta la tarea sobre la base de datos con el cursor de espera; sus errores llegan al que llama. */
	public void runTask(ThrowingRunnable task) throws DbException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		owner.getApp().runTask(task);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTitle() {
		return title;
	}

	public void setKeyFields(String csv) {
		keyFields = split(csv);
	}

	public void setKey(String csv) {
		setKeyFields(csv);
	}

	public void setKeyField(String csv) {
		setKeyFields(csv);
	}

	public void setKeyColumns(String csv) {
		setKeyFields(csv);
	}

	List<String> getKeyFields() {
		// Without key fields set, the sort fields act as the key.
		return keyFields.isEmpty() ? sortFields : keyFields;
	}

	public void setSortFields(String csv) {
		sortFields = split(csv);
	}

	public void setSortField(String csv) {
		setSortFields(csv);
	}

	public void setSortOrder(String csv) {
		setSortFields(csv);
	}

	public void setOrder(String csv) {
		setSortFields(csv);
	}

	public void addSearchFields(String csv) {
		searchFields.addAll(split(csv));
	}

	List<String> getSearchFields() {
		// Without search fields, the key fields are searched.
		return searchFields.isEmpty() ? getKeyFields() : searchFields;
	}

	public void addSearchField(String csv) {
		addSearchFields(csv);
	}

	public void addIndexField(String csv) {
		addSearchFields(csv);
	}

	public void setListFields(String csv) {
		addSearchFields(csv);
	}

	/** Campo por el que se busca, con su nombre para los mensajes. */
	public void addSearchField(CurrentSupplier field, String label) {
		searchFields.add(columnOf(field));
		// This also makes the field required. putIfAbsent keeps a label that was already set.
		required.putIfAbsent(field, label);
	}

	public void setLookupField(CurrentSupplier field, String label) {
		addSearchField(field, label);
	}

	static List<String> split(String csv) {
		List<String> list = new ArrayList<>();
		// Names are trimmed and blank ones dropped: "A, ,B" gives A and B.
		for (String name : csv.split(","))
			if (!name.isBlank())
				list.add(name.trim());
		return list;
	}

	/** Nombre de la columna a la que está enlazado el campo. */
	public String columnOf(Object field) {
		String column = boundColumn(field);
		if (column == null)
			throw new IllegalArgumentException("Campo sin columna en " + tableName);
		return column;
	}

	String boundColumn(Object field) {
		// Fields are matched by identity, not equality.
		for (String name : record.names())
			if (record.getField(name) == field)
				return name;
		return null;
	}

	public String columnName(Object field) {
		return columnOf(field);
	}

	public String fieldName(Object field) {
		return columnOf(field);
	}

	/** Campo obligatorio: no se guarda la fila sin valor en él. */
	public void setRequired(Object fieldOrColumn, String label) {
		required.put(fieldOrColumn, label);
	}

	public void setRequired(String column) {
		required.put(column, column);
	}

	public void setLabel(Object field, String label) {
		setRequired(field, label);
	}

	@Override
	public void addValidator(Validator validator) {
		validators.add(validator::validate);
	}

	@Override
	public void addValidator(CurrentSupplier field, Validator validator) {
		addValidation(field, validator::validate);
	}

	/** Comprobación que puede lanzar SQLException con su mensaje. */
	public void addValidation(ThrowingRunnable validation) {
		validators.add(validation);
	}

	/** Comprobación de un campo: si falla, el campo recibe el foco. */
	public void addValidation(CurrentSupplier field, ThrowingRunnable validation) {
		validators.add(() -> {
			try {
				validation.run();
			}
			catch (Exception ex) {
				// Focus moves to the failing field before the error reaches the caller.
				if (field instanceof JComponent)
					((JComponent)field).requestFocusInWindow();
				throw ex;
			}
		});
	}

	/** Valor que toma el campo en una fila nueva. */
	public void setDefault(CurrentSupplier field, Object value) {
		defaults.put(field, value);
	}

	public void setDefaultValue(CurrentSupplier field, Object value) {
		setDefault(field, value);
	}

	public void setInitialValue(CurrentSupplier field, Object value) {
		setDefault(field, value);
	}

	public void setColumnDefault(String column, Object value) {
		setDefault(record.getField(column), value);
	}

	public void setFieldEnabled(Component field, boolean enabled) {
		field.setEnabled(enabled);
	}

	public void setInsertable(boolean insertable) {
		this.insertable = insertable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public void setDeleteEnabled(boolean deletable) {
		setDeletable(deletable);
	}

	public void setInsertEnabled(boolean insertable) {
		setInsertable(insertable);
	}

	public void setUpdateEnabled(boolean editable) {
		setEditable(editable);
	}

	/** Solo consulta: no se añaden, modifican ni borran filas. */
	public void setViewOnly(boolean viewOnly) {
		setInsertable(!viewOnly);
		setEditable(!viewOnly);
		setDeletable(!viewOnly);
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	/** Se puede buscar por cualquier campo con valor (un filtro), no solo por los de búsqueda. */
	public void setFilterable(boolean filterable) {
		this.filterable = filterable;
	}

	public void setSaveable(boolean saveable) {
		setEditable(saveable);
	}

	private boolean filterable;

	public boolean isReadOnly() {
		return !editable;
	}

	/** Filtro fijo de las filas: columnas con el valor que deben tener. */
	public Record getFilter() {
		return filter;
	}

	// ------------------------------------------------------------------ búsquedas y enlaces a otras tablas

	/**
	 * Enlace con otra tabla: las columnas de fields son las de esa tabla; al cambiar las columnas clave se
	 * leen las demás (nombres y datos que dependen del código).
	 */
	final class Lookup {
		final List<String> keys;
		final Record fields;
		final String table;
		final String label;
		/** Si la fila enlazada debe existir. */
		boolean required = true;
		/** Si, sin fila enlazada, los campos se quedan como están (otra tabla de la misma clave los da). */
		boolean optional;
		/** Clave de la última lectura: al comprobar la misma clave no se pisan los datos que el usuario ha cambiado. */
		private List<Object> lastKey;

		Lookup(String keys, Record fields, String table, String label) {
			this.keys = split(keys);
			this.fields = fields;
			this.table = table;
			this.label = label;
		}

		/** Lee la fila de la tabla enlazada; si no existe y falta, lanza el error con su nombre. */
		void refresh(boolean check) throws SQLException {
			List<String> others = fields.names();
			others.removeAll(keys);
			boolean empty = false;
			for (String key : keys)
				empty |= fields.isEmpty(key);
			// If any key is empty, the linked fields are emptied. If there is nothing beyond the
			// keys, nothing is read and existence is not checked.
			if (empty || others.isEmpty()) {
				if (empty)
					for (String name : others)
						fields.set(name, null);
				lastKey = null;
				return;
			}
			try (PreparedStatement st = getConnection().prepareStatement("SELECT " + String.join(",", others) + " FROM "
				+ table + " WHERE " + conditions(keys))) {
				int i = 1;
				for (String key : keys)
					st.setObject(i++, fields.get(key));
				ResultSet rs = st.executeQuery();
				boolean found = rs.next();
				// An optional lookup with no row leaves the fields and lastKey as they were, since
				// another table with the same key may fill them.
				if (!found && optional)
					return;
				List<Object> key = new ArrayList<>();
				for (String name : keys)
					key.add(fields.get(name));
				// When checking a key that was already read, the linked fields are not
				// overwritten, so values the user edited after reading them survive.
				if (!check || !key.equals(lastKey))
					for (String name : others)
						fields.set(name, found ? rs.getObject(name) : null);
				lastKey = key;
				// The error names the value of the last key column, the one the user types.
				if (!found && check && required)
					throw new ValidationException("No existe " + (label == null ? table : label) + ": "
						+ fields.get(keys.get(keys.size() - 1)));
			}
		}
	}

	public void addLookup(String keys, Record fields, String table, String label) {
		Lookup lookup = new Lookup(keys, fields, table, label);
		lookups.add(lookup);
		// The existence check is attached to the last key column, and only if its field is a
		// TextField. report says whether the error is shown; false rejects the value.
		CurrentSupplier last = fields.getField(lookup.keys.get(lookup.keys.size() - 1));
		if (last instanceof TextField)
			((TextField)last).addFocusCheck(report -> {
				try {
					lookup.refresh(true);
					return true;
				}
				catch (Exception ex) {
					if (report)
						owner.showError(ex);
					return false;
				}
			});
	}

	/**
	 * Datos de otra tabla que completan el registro si tiene la fila de la clave; si no, los campos no cambian
	 * (tablas alternativas con la misma clave, como PROVEEDORES y ACREEDORES por TIPO,CODIGO).
	 */
	public void addLookup(String keys, Record fields, String table) {
		addJoin(keys, fields, table);
		// This relies on addJoin adding its lookup at the end of lookups.
		lookups.get(lookups.size() - 1).optional = true;
	}

	/** El código del campo, si tiene valor, debe existir en la tabla (su nombre no se muestra). */
	public void linkTable(CurrentSupplier code, String table, String label) {
		addLookup(code, new lib.util.ObjectHolder(), table, label);
	}

	/** Datos de otra tabla enlazada por las columnas clave, que puede no tener la fila. */
	public void addJoin(String keys, Record fields, String table) {
		addLookup(keys, fields, table, null);
		lookups.get(lookups.size() - 1).required = false;
	}

	/** Código y nombre de otra tabla (columnas CODIGO y NOMBRE). */
	public void addLookup(CurrentSupplier code, CurrentSupplier name, String table, String label) {
		Record fields = new Record();
		fields.put("CODIGO", code);
		fields.put("NOMBRE", name);
		addLookup("CODIGO", fields, table, label);
	}

	public void setLookup(CurrentSupplier code, CurrentSupplier name, String table, String label) {
		addLookup(code, name, table, label);
	}

	public void bindLookup(CurrentSupplier code, CurrentSupplier name, String table, String label) {
		addLookup(code, name, table, label);
	}

	public void addCodeLookup(CurrentSupplier code, CurrentSupplier name, String table, String label) {
		addLookup(code, name, table, label);
	}

	/**
	 * Con la tecla de búsqueda en el campo de la columna se elige una fila en la lista indicada y sus
	 * columnas pasan a fields; con mainColumn, se muestra además la primera fila de este editor que tiene
	 * en esa columna el código elegido.
	 */
	public void addSearchView(String column, Record fields, String listName, String mainColumn) {
		JComponent field = (JComponent)fields.getField(column);
		field.getInputMap().put(PreferencesDialog.findKeyStroke(), "lista");
		field.getActionMap().put("lista", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					ListDefinition list = getParentWindow().getTable(listName);
					list.fetch(column, fields, true);
					if (!list.updateRequested())
						return;
					fields.copyFrom(list.getRecord());
					refreshLookups(false);
					// Only a new row jumps to the chosen code, so a row being edited is not
					// replaced. With a type column, TIPO from the list joins the key.
					if (mainColumn != null && isNew()) {
						Record key = new Record();
						if (typeColumn != null)
							key.put(typeColumn, fields.get("TIPO"));
						key.put(mainColumn, fields.get(column));
						locate(key);
					}
				}
				catch (Exception ex) {
					owner.showError(ex);
				}
			}
		});
	}

	private String typeColumn;

	/** Columna del tipo de contacto del registro: al elegir un contacto en su lista (TIPO,CODIGO) se busca también su tipo. */
	public void setTypeColumn(String column) {
		typeColumn = column;
	}

	public void addSearchView(String column, Record fields, String listName) {
		addSearchView(column, fields, listName, null);
	}

	public void addSearchLink(String column, Record fields, String listName, String mainColumn) {
		addSearchView(column, fields, listName, mainColumn);
	}

	public void addLookupTable(String column, Record fields, String listName) {
		addSearchView(column, fields, listName, null);
	}

	/** Las columnas de la clave se eligen en la lista indicada, que muestra su fila en el editor. */
	public void useIndex(String columns, String listName) {
		List<String> names = split(columns);
		// The list is opened from the last key column.
		addSearchView(names.get(names.size() - 1), record, listName, null);
	}

	/** Acción que se ejecuta cuando cambia el valor del campo (al salir de él y al mostrar otra fila). */
	public void onFieldChange(CurrentSupplier field, ChangeHandler handler) {
		changeHandlers.add(handler);
		// Handlers also run on every row shown, through shown(). The TextField check never rejects
		// the value.
		if (field instanceof TextField)
			((TextField)field).addFocusCheck(report -> {
				handler.changed();
				return true;
			});
		else if (field instanceof ComboField)
			((ComboField)field).addActionListener(e -> handler.changed());
	}

	public void onChange(CurrentSupplier field, ChangeHandler handler) {
		onFieldChange(field, handler);
	}

	private final List<ChangeHandler> changeHandlers = new ArrayList<>();

	private void refreshLookups(boolean check) throws SQLException {
		for (Lookup lookup : lookups)
			lookup.refresh(check);
	}

	// ------------------------------------------------------------------ SQL

	static String conditions(List<String> columns) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns)
			sb.append(sb.length() == 0 ? "" : " AND ").append(column).append("=?");
		return sb.toString();
	}

	/** Columnas con valor fijo: las ConstantValue del registro, el filtro y la clave del maestro. */
	Record fixedValues() {
		Record fixed = new Record();
		for (String name : record.names())
			if (record.getField(name) instanceof ConstantValue)
				fixed.put(name, record.get(name));
		// Filter values are put after the constants, so they win for the same column; the master
		// key is put last.
		for (String name : filter.names())
			fixed.put(name, filter.get(name));
		if (master != null) {
			List<String> masterKeys = master.getKeyFields();
			// Master key columns map to this panel's key columns by position, up to the shorter
			// list. Master TIPO,NUMERO and detail TIPO,NUMERO,LINEA fix detail TIPO and NUMERO.
			for (int i = 0; i < masterKeys.size() && i < getKeyFields().size(); i++)
				fixed.put(getKeyFields().get(i), master.record.get(masterKeys.get(i)));
		}
		return fixed;
	}

	private List<String> order() {
		// Key fields missing from the sort order are appended, so no two rows tie and stepping
		// cannot skip or repeat one. With sort FECHA and key NUMERO, the order is FECHA,NUMERO.
		List<String> order = new ArrayList<>(sortFields.isEmpty() ? getKeyFields() : sortFields);
		for (String key : getKeyFields())
			if (!order.contains(key))
				order.add(key);
		return order;
	}

	/**
	 * Lee la primera fila en el orden (o en el inverso) a partir de la actual, sin contarla, que cumpla
	 * las condiciones extra; devuelve si la ha encontrado.
	 */
	private boolean fetch(boolean forward, boolean fromCurrent, String extra, List<Object> extraValues) throws SQLException {
		try {
			aboutToLoad();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
		Record fixed = fixedValues();
		List<String> order = order();
		StringBuilder sql = new StringBuilder("SELECT ").append(record.getColumnList()).append(" FROM ").append(tableName);
		List<String> where = new ArrayList<>(fixed.names());
		String conditions = conditions(where);
		if (extra != null && !extra.isEmpty())
			conditions = conditions.isEmpty() ? extra : conditions + " AND " + extra;
		if (!conditions.isEmpty())
			sql.append(" WHERE ").append(conditions);
		StringBuilder by = new StringBuilder(), index = new StringBuilder();
		for (String column : order) {
			by.append(by.length() == 0 ? "" : ",").append(column).append(forward ? "" : " DESC");
			index.append(index.length() == 0 ? "" : ",").append(column).append(">?");
		}
		sql.append(" ORDER BY ").append(by);
		if (fromCurrent)
			sql.append(" INDEX ").append(index);
		// Parameters are bound in the same order as their marks in the SQL: the fixed columns,
		// then the extra values, then the position for the INDEX clause.
		try (PreparedStatement st = getConnection().prepareStatement(sql.toString())) {
			int i = 1;
			for (String name : where)
				st.setObject(i++, fixed.get(name));
			if (extraValues != null)
				for (Object value : extraValues)
					st.setObject(i++, value);
			// A new row has no original, so the values typed in the fields serve as the position
			// for next and previous.
			Record position = original == null ? record : original;
			if (fromCurrent)
				for (String column : order)
					st.setObject(i++, position.get(column));
			// Only the first row that is not skipped is used, so at most a couple of rows need to
			// be fetched.
			st.setFetchSize(2);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// The INDEX conditions can return the current row again, so rows equal to the
				// position in every ordered column are skipped, and the first different one is
				// loaded.
				if (fromCurrent && samePosition(rs, position, order))
					continue;
				loadRow(rs);
				return true;
			}
			return false;
		}
	}

	private static boolean samePosition(ResultSet rs, Record position, List<String> order) throws SQLException {
		for (String column : order)
			if (!Equality.areEqual(rs.getObject(column), position.get(column)))
				return false;
		return true;
	}

	private void loadRow(ResultSet rs) throws SQLException {
		// The first pass puts the key values in the fields so the lookups have something to read
		// by.
		for (String name : record.names())
			assign(name, rs.getObject(name));
		refreshLookups(false);
		// This second pass is needed because refreshLookups may overwrite fields the row itself
		// stores; the stored values must win over the linked tables.
		for (String name : record.names()) // lo guardado en la fila manda sobre lo que traen sus enlaces
			assign(name, rs.getObject(name));
		// original and loaded must be separate copies: loaded stays as read for checkConsistency,
		// whatever happens to original later.
		original = record.copy();
		loaded = record.copy();
		shown();
		afterLoad();
		// Details are refreshed last, so their fixed master key values come from the row just
		// loaded.
		for (PanelBase detail : details)
			detail.masterChanged();
	}

	/** Antes de leer una fila. */
	void aboutToLoad() throws Exception {
	}

	Object extraData() {
		return extraData;
	}

	/** La fila leída ya está en los campos. */
	void shown() {
		changeHandlers.forEach(ChangeHandler::changed);
		selectTab();
	}

	/** Muestra la pestaña que corresponde a la fila: las ventanas con pestañas lo redefinen. */
	public void selectTab() {
	}

	/**
	 * Comprueba, antes de modificarla o borrarla, que la fila de la base de datos sigue como se leyó;
	 * si otro usuario la ha cambiado, hay que volver a leerla.
	 */
	public void checkConsistency() {
		// The check works on a copy, so loaded is never changed. The row must still exist, and the
		// copy must still equal loaded afterwards.
		Record stored = loaded.copy();
		if (!DbQueries.exists(getConnection(), tableName, getKeyFields().toArray(new String[0]), stored)
			|| !stored.equals(loaded))
			throw new ValidationException("La fila de " + title + " ha cambiado desde que se leyó; vuelva a leerla.");
	}

	/** El maestro ha cambiado de fila: el detalle se vacía o muestra sus filas. */
	void masterChanged() {
		try {
			clearFields();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	// ------------------------------------------------------------------ operaciones

	public void first() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (!fetch(true, false, null, null))
			clear();
	}

	public void last() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (!fetch(false, false, null, null))
			clear();
	}

	public void next() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		// With no row shown, next starts at the first row and previous at the last.
		if (original == null)
			first();
		else
			fetch(true, true, null, null);
	}

	public void previous() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (original == null)
			last();
		else
			fetch(false, true, null, null);
	}

	/** Muestra la fila de la clave indicada; devuelve si existe. */
	public boolean locate(Record key) throws SQLException {
		List<String> names = key.names();
		List<Object> values = new ArrayList<>();
		for (String name : names)
			values.add(key.get(name));
		return fetch(true, false, conditions(names), values);
	}

	private void locateSafely(Record key) {
		try {
			locate(key);
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	public void showRecord(Record key) throws SQLException {
		locate(key);
	}

	/** Vuelve a leer la fila mostrada (o vacía los campos si no hay ninguna). */
	public void load() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (original == null)
			clear();
		else {
			Record key = new Record();
			for (String column : getKeyFields())
				key.put(column, original.get(column));
			// If the row is gone, the fields are cleared.
			if (!locate(key))
				clear();
		}
	}

	/**
	 * Busca la primera fila, en el orden, que coincide con los campos de búsqueda que tienen valor: los
	 * textos por su patrón (LIKE, ver DbQueries.toLikePattern), los demás por igualdad. En una fila nueva de un
	 * panel que no filtra por todos sus campos, el valor por defecto que el usuario ha dejado como estaba no
	 * cuenta, salvo que complete la clave de la que ha escrito parte, o que no haya escrito nada más.
	 */
	public void search() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (!searchable && !filterable)
			throw new DbException("No se puede buscar en " + title + ".");
		lastSearch = new Record();
		Record untouched = new Record();
		// In a new row of a panel that does not filter, a value still equal to what the last clear
		// left there is set aside as untouched instead of being searched for.
		for (String column : filterable ? record.names() : getSearchFields())
			if (record.hasValue(column))
				(!filterable && original == null && filled != null && Equality.areEqual(filled.get(column), record.get(column))
					? untouched : lastSearch).put(column, record.get(column));
		boolean nothingTyped = lastSearch.size() == 0;
		boolean keyTyped = lastSearch.names().stream().anyMatch(getKeyFields()::contains);
		// Untouched values come back only if nothing was typed, or if a key column was typed and
		// they are key columns too. With key TIPO,CODIGO, default TIPO 'C' and typed CODIGO, both
		// are searched. With only NOMBRE typed, TIPO is dropped.
		for (String column : untouched.names())
			if (nothingTyped || keyTyped && getKeyFields().contains(column))
				lastSearch.put(column, untouched.get(column));
		if (lastSearch.size() == 0)
			throw new DbException("Escriba en los campos de búsqueda lo que quiere buscar.");
		// The shown row stops being the position. If nothing is found, the panel stays as a new
		// row holding the typed values.
		original = null;
		if (!searchFrom(false))
			throw new DbException("No se ha encontrado ninguna fila.");
	}

	/** Siguiente fila que coincide con la última búsqueda. */
	public void searchAgain() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		// With no row shown, the search starts again from the beginning.
		if (lastSearch == null || !searchFrom(original != null))
			throw new DbException("No se ha encontrado ninguna fila más.");
	}

	private boolean searchFrom(boolean fromCurrent) throws SQLException {
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<>();
		for (String column : lastSearch.names()) {
			Object value = lastSearch.get(column);
			where.append(where.length() == 0 ? "" : " AND ").append(column).append(value instanceof String ? " LIKE ?" : "=?");
			// Text values are searched by pattern with LIKE; any other value must be equal.
			values.add(value instanceof String ? DbQueries.toLikePattern((String)value) : value);
		}
		return fetch(true, fromCurrent, where.toString(), values);
	}

	/** Vacía los campos para una fila nueva, con sus valores por defecto. */
	public void clear() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		clearFields();
	}

	/** Vacía los campos para una fila nueva con la misma clave (la que el usuario ha puesto para ella). */
	public void clearForm() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		Record kept = new Record();
		for (String column : getKeyFields())
			kept.put(column, record.get(column));
		clearFields();
		// The key is put back after clearing, since clearFields empties it and also clears the
		// details.
		for (String column : kept.names())
			record.set(column, kept.get(column));
	}

	void clearFields() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		Record fixed = fixedValues();
		for (String name : record.names())
			assign(name, fixed.contains(name) ? fixed.get(name) : null);
		// Defaults are set after the fixed values and go straight to the field. A default that is
		// itself a field takes that field's current value.
		for (Map.Entry<CurrentSupplier, Object> entry : defaults.entrySet())
			entry.getKey().setObject(entry.getValue() instanceof CurrentSupplier
				? ((CurrentSupplier)entry.getValue()).getObject() : entry.getValue());
		original = null;
		// Forgetting lastKey makes the next check re-read every linked row.
		lookups.forEach(lookup -> lookup.lastKey = null);
		afterClear();
		// The snapshot is taken after afterClear, so values it sets also count as untouched
		// defaults for search.
		filled = record.copy();
		for (PanelBase detail : details)
			detail.masterChanged();
	}

	/** Vuelve a los valores leídos de la fila (o vacía una fila nueva). */
	public void undo() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (original == null)
			clear();
		else {
			for (String name : record.names())
				assign(name, original.get(name));
			refreshLookups(false);
		}
	}

	/** Pone el valor en el campo de la columna; las constantes y los valores de solo lectura no cambian. */
	private void assign(String name, Object value) {
		CurrentSupplier field = record.getField(name);
		// Constant fields are never written; a field that rejects setObject is left as it is.
		if (!(field instanceof ConstantValue))
			try {
				field.setObject(value);
			}
			catch (UnsupportedOperationException ex) {
				// un valor calculado (el de otro campo) no se asigna
			}
	}

	/**
	 * Comprueba los campos: su texto, los obligatorios, los enlaces con otras tablas y los validadores. Con un
	 * formulario del servidor, él numera la clave que falta.
	 */
	public void validateFields() throws SQLException {
		for (String name : record.names()) {
			CurrentSupplier field = record.getField(name);
			// Reading each TextField's value first makes a badly written text fail before the
			// other checks.
			if (field instanceof TextField)
				((TextField)field).getObject();
		}
		Record fixed = fixedValues();
		for (String key : getKeyFields())
			if (formName == null && !fixed.contains(key) && record.isEmpty(key) && !required.containsKey(record.getField(key)))
				throw new ValidationException("Falta el dato: " + key);
		for (Map.Entry<Object, String> entry : required.entrySet()) {
			Object value = entry.getKey() instanceof String ? record.get((String)entry.getKey())
				: ((CurrentSupplier)entry.getKey()).getObject();
			// A blank string counts as missing.
			if (value == null || value instanceof String && ((String)value).isBlank())
				throw new ValidationException("Falta el dato: " + entry.getValue());
		}
		// Lookups are checked after the required fields and before the validators, which run in
		// the order they were added.
		refreshLookups(true);
		for (ThrowingRunnable validator : validators)
			try {
				validator.run();
			}
			catch (Exception ex) {
				throw lombok.Lombok.sneakyThrow(ex);
			}
	}

	/** Última comprobación (o confirmación) antes de guardar, que hace el botón de guardar: si devuelve false, no se guarda. */
	public boolean validate() throws SQLException {
		return true;
	}

	/** Guarda la fila: la inserta si es nueva o la modifica, y confirma los cambios. */
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		// Validation runs before the permission check, so a view-only panel still reports missing
		// data first.
		validateFields();
		// Whether this is an insert is decided only by the absence of an original row.
		boolean inserting = original == null;
		if (inserting ? !insertable : !editable)
			throw new DbException("No se pueden " + (inserting ? "añadir" : "modificar") + " filas en " + title + ".");
		runInTransaction(() -> {
			if (inserting)
				insert();
			else {
				// The consistency check runs inside the transaction, just before the UPDATE.
				checkConsistency();
				update();
			}
		});
		ModificationTracker.setModified(owner);
		Record key = new Record();
		for (String column : getKeyFields())
			key.put(column, record.get(column));
		// Reading the row back by its key makes original and loaded match the database, including
		// a key the server form returned into the record.
		locate(key);
	}

	/** Ejecuta la tarea y confirma; si falla, deshace los cambios en la base de datos. */
	public void runInTransaction(ThrowingRunnable task) throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
		runInTransaction(getConnection(), task);
	}

	/** Ejecuta la tarea en la conexión y confirma; si falla, deshace los cambios (también para los procesos). */
	public static void runInTransaction(Connection conn, ThrowingRunnable task) {
		try {
			// The caller's auto-commit mode is saved and always restored, even after a rollback.
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				task.run();
				conn.commit();
			}
			catch (Exception ex) {
				conn.rollback();
				throw ex;
			}
			finally {
				conn.setAutoCommit(autoCommit);
			}
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}


	public void insert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException {
		insertRecord();
	}

	public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException {
		updateRecord();
	}

	private String formName;
	private Object extraData;

	/**
	 * Las filas se guardan con el procedimiento del servidor indicado (un formulario FRM_..., BaseRegister), que
	 * recibe CALL nombre (operación INSERT/UPDATE/DELETE, tabla, columnas de la clave, nombres de las columnas,
	 * valores nuevos, valores leídos, datos extra) y aplica sus reglas; si devuelve una fila, sus columnas vuelven
	 * al registro (la clave numerada de una fila nueva).
	 */
	public void setFormName(String name) {
		formName = name;
	}

	public void setFormCode(String name) {
		setFormName(name);
	}

	public void setFormId(String name) {
		setFormName(name);
	}

	/** Datos que acompañan a la fila en la llamada al formulario del servidor. */
	public void setExtraData(Object data) {
		extraData = data;
	}

	private void callForm(String operation) throws SQLException {
		List<String> names = record.names();
		XArray values = new XArray(), old = new XArray();
		for (String name : names) {
			values.add(record.get(name));
			old.add(original == null ? null : original.get(name));
		}
		try (PreparedStatement st = getConnection().prepareStatement("CALL " + formName + " (?,?,?,?,?,?,?)")) {
			st.setObject(1, operation);
			st.setObject(2, tableName);
			st.setObject(3, String.join(",", getKeyFields()));
			st.setObject(4, new XArray(names));
			// DELETE sends no new values and INSERT no old ones. The seven marks must match the
			// form's parameters.
			st.setObject(5, operation.equals("DELETE") ? null : values);
			st.setObject(6, operation.equals("INSERT") ? null : old);
			st.setObject(7, extraData);
			try (ResultSet rs = st.executeQuery()) {
				// Only the first returned row is used, and only its columns that exist in the
				// record are copied back.
				if (rs.next())
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						if (record.contains(rs.getMetaData().getColumnLabel(i)))
							assign(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
			}
		}
	}

	/** INSERT de las columnas del registro. */
	public void insertRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
		try {
			if (formName != null) {
				callForm("INSERT");
				return;
			}
			Record fixed = fixedValues();
			List<String> names = record.names();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < names.size(); i++)
				marks.append(i == 0 ? "?" : ",?");
			try (PreparedStatement st = getConnection().prepareStatement("INSERT INTO " + tableName + " ("
				+ record.getColumnList() + ") VALUES (" + marks + ")")) {
				int i = 1;
				// Fixed values (constants, filter, master key) are inserted instead of whatever
				// the fields hold.
				for (String name : names)
					st.setObject(i++, fixed.contains(name) ? fixed.get(name) : record.get(name));
				st.executeUpdate();
			}
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** UPDATE de las columnas del registro en la fila de la clave leída. */
	public void updateRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
		try {
			if (formName != null) {
				callForm("UPDATE");
				return;
			}
			List<String> names = record.names();
			StringBuilder set = new StringBuilder();
			for (String name : names)
				set.append(set.length() == 0 ? "" : ",").append(name).append("=?");
			try (PreparedStatement st = getConnection().prepareStatement("UPDATE " + tableName + " SET " + set + " WHERE "
				+ conditions(getKeyFields()))) {
				int i = 1;
				for (String name : names)
					st.setObject(i++, record.get(name));
				// The WHERE clause uses the key as it was read, so a changed key is written to the
				// same row.
				for (String key : getKeyFields())
					st.setObject(i++, original.get(key));
				// No row updated means another user deleted the row.
				if (st.executeUpdate() == 0)
					throw new DbException("La fila ya no existe en " + title + ".");
			}
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Borra la fila mostrada y pasa a la siguiente. */
	private void deleteCurrent() throws Exception {
		if (original == null)
			throw new DbException("No hay ninguna fila que borrar.");
		// Nothing is deleted unless the user confirms.
		if (!Dialogs.confirm(owner, title, "¿Desea borrar la fila?", "Sí", "No", Dialogs.QUESTION))
			return;
		delete();
	}

	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		if (original == null)
			throw new DbException("No hay ninguna fila que borrar.");
		if (!deletable)
			throw new DbException("No se pueden borrar filas en " + title + ".");
		// The consistency check comes before the transaction, so a changed row is not deleted.
		checkConsistency();
		runInTransaction(this::deleteRecord);
		ModificationTracker.setModified(owner);
		// original still holds the deleted row, so it serves as the position to move on to the
		// next row. If there is none, the fields are cleared.
		if (!fetch(true, true, null, null))
			clear();
	}

	/** DELETE de la fila de la clave leída, tras borrar sus dependientes. */
	public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		// Dependents go first so they are gone before the row they depend on; from delete they are
		// in the same transaction.
		deleteDependents();
		if (formName != null) {
			callForm("DELETE");
			return;
		}
		try (PreparedStatement st = getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE "
			+ conditions(getKeyFields()))) {
			int i = 1;
			for (String key : getKeyFields())
				st.setObject(i++, original.get(key));
			st.executeUpdate();
		}
	}

	/** Borra las filas de otras tablas que dependen de la borrada. */
	public void deleteDependents() {
	}

	/** Se llama tras leer una fila. */
	public void afterLoad() {
	}

	/** Se llama tras vaciar los campos. */
	public void afterClear() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
	}

	/** Impresión de la fila (botón Imprimir, si la ventana es imprimible): las ventanas lo redefinen. */
	public void print() {
	}

	/** Doble clic en una fila de la lista: las listas que abren el documento de la fila lo redefinen. */
	public void refreshData() {
	}

	/** Acción del botón de menú: las ventanas que lo tienen lo redefinen. */
	public void extraAction() throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
	}

	public Session getSession() {
		return new Session();
	}

	/** Acceso a la base de datos del editor: sentencias y borrado de filas por clave. */
	public final class Session {
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			return getConnection().prepareStatement(sql);
		}

		/** Borra las filas de la tabla cuyas columnas valen lo que las de keys. */
		public void deleteRows(String table, Record keys) {
			try {
				try (PreparedStatement st = prepareStatement("DELETE FROM " + table + " WHERE " + conditions(keys.names()))) {
					for (int i = 1; i <= keys.size(); i++)
						st.setObject(i, keys.get(i));
					st.executeUpdate();
				}
			}
			catch (Exception ex) {
				throw lombok.Lombok.sneakyThrow(ex);
			}
		}
	}

	public void setFocusComponents(JComponent... components) {
		owner.setFocusComponents(components);
	}
}
