package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ChangeHandler;
import lib.util.CurrentSupplier;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;

/**
 * Editor de un registro con formulario completo (cobros, registros de IVA): el registro, su lista de filas
 * bajo el formulario y los importes en moneda, que se pueden ver en euros con el cambio del registro.
 */
public class FormBase extends PanelBase {
	/** Cambio de la moneda del registro a euros (columna CAMBIO). */
	protected final ObjectHolder exchangeRate = new ObjectHolder(BigDecimal.ONE);
	/** Moneda del sujeto del registro. */
	protected final ObjectHolder currency = new ObjectHolder();
	/** Nombre de la moneda del sujeto, que trae su enlace con MONEDAS. */
	protected final ObjectHolder currencyName = new ObjectHolder();
	/** Muestra los importes en euros en lugar de en la moneda del registro. */
	protected final CheckBox currencyToggle = new CheckBox("Importes en euros");
	/** Nombre del código principal del registro (la serie), que se muestra junto a él. */
	protected final TextField nameField = new TextField(30);
	private final JPanel header = new JPanel(new BorderLayout());
	private final StatusLabel2 status = new StatusLabel2();
	private boolean keepOpen;
	private XArray extraValues = new XArray();
	private String selectKeys;
	private Record selectFields;
	private String selectProcedure;
	private final int listRows;
	private ListConfig list;

	/** @param listRows filas visibles de la lista; withCurrency, con la casilla de importes en euros. */
	public FormBase(BaseFrame owner, String tableName, String title, int listRows, boolean withCurrency) {
		super(owner, tableName, title);
		this.listRows = listRows;
		// With a rate of 1 the amounts show unchanged until the record brings its own rate.
		setDefault(exchangeRate, BigDecimal.ONE);
		if (withCurrency)
			header.add(currencyToggle, BorderLayout.EAST);
		header.add(status, BorderLayout.WEST);
		getPanel().add(header, BorderLayout.NORTH);
		owner.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
				try {
					// Errors from beforeClose are shown to the user instead of leaving the Swing
					// closing event.
					beforeClose();
				}
				catch (Exception ex) {
					owner.showError(ex);
				}
			}
		});
	}

	// ---- configuración

	/** Con keepOpen, la ventana sigue abierta tras guardar; si no, se cierra. */
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public void setOrderFields(String csv) {
		setSortFields(csv);
	}

	/** Búsqueda de las columnas clave en la tabla; la lista de la tabla busca por mainColumn en el registro. */
	public void addLookup(String keys, Record fields, String table, String mainColumn, String label) {
		addLookup(keys, fields, table, label);
		List<String> names = split(keys);
		// Only the last key column gets the search link to the table's list.
		addSearchLink(names.get(names.size() - 1), fields, table, mainColumn);
	}

	/** El foco pasa del primer campo al segundo. */
	public void linkFields(CurrentSupplier from, CurrentSupplier to) {
		// Both suppliers must be JComponents, or the casts fail.
		UiUtil.setFocusChain((JComponent)from, (JComponent)to);
	}

	public void addValueAction(CurrentSupplier field, ChangeHandler action) {
		onFieldChange(field, action);
	}

	public void addFieldAction(CurrentSupplier field, ChangeHandler action) {
		onFieldChange(field, action);
	}

	public void addAmountListener(CurrentSupplier field, ChangeHandler action) {
		onFieldChange(field, action);
	}

	public void addFieldListener(String column, ChangeHandler action) {
		onFieldChange(getRecord().getField(column), action);
	}

	/** Acción sobre el registro antes de guardarlo. */
	public void addRecordAction(ChangeHandler action) {
		addValidation(action::changed);
	}

	public void setAmountDefault(CurrentSupplier field, Object value) {
		setDefault(field, value);
	}

	public void setFieldDefault(String column, Object value) {
		setColumnDefault(column, value);
	}

	public void setFirstFocus(JComponent field) {
		owner.setFocusComponents(field);
	}

	/**
	 * La fila mostrada se completa con el procedimiento del servidor indicado: CALL procedimiento (valores
	 * de keys), cuya fila lleva las columnas de fields y las que lea loadRow.
	 */
	public void setSelectQuery(String keys, Record fields, String procedure) {
		selectKeys = keys;
		selectFields = fields;
		selectProcedure = procedure;
	}

	/** Datos de estado que acompañan a la fila al guardarla en el formulario del servidor. */
	public XArray getState() {
		return (XArray)extraData();
	}

	public void setState(XArray state) {
		setExtraData(state);
	}

	public XArray getExtraValues() {
		return extraValues;
	}

	// ---- ventana

	public void activate() {
		owner.toFront();
	}

	public BaseFrame getWindow() {
		return owner;
	}

	public BaseFrame getFrame() {
		return owner;
	}

	public AppContext getApp() {
		return owner.getApp();
	}

	public String getFormName() {
		return title;
	}

	/** Nombre del registro en los mensajes de los datos que faltan. */
	public String recordName() {
		return title;
	}

	/** Estado de la fila mostrada: nueva, modificada o guardada. */
	public JComponent getStatusPanel() {
		return status;
	}

	/** El campo que identifica al sujeto del registro. */
	public JComponent getSubjectComponent() {
		return nameField;
	}

	// ---- fila

	public void clearField(String column) {
		getRecord().set(column, null);
	}

	/** Da la fila mostrada por guardada tal como está. */
	public void markClean() {
		// A new row has no original to update; only its status text is set.
		if (!isNew())
			getOriginal().copyFrom(getRecord());
		status.setText(isNew() ? "Nuevo" : " ");
	}

	/** La fila ha cambiado en la base de datos desde que se leyó (otro usuario la tiene). */
	public boolean isLocked() {
		try {
			// A new row is never locked. Only ValidationException from checkConsistency counts as
			// locked; other exceptions go to the caller.
			if (!isNew())
				checkConsistency();
			return false;
		}
		catch (ValidationException ex) {
			return true;
		}
	}

	public void reload() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		load();
	}

	// ---- pasos de las operaciones, que las subclases amplían

	public void beforeLoad() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
	}

	public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
	}

	public void beforeDelete() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
	}

	/** Al cerrar la ventana. */
	public void beforeClose() throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
	}

	/** Tras mostrar una fila nueva, vacía. */
	public void afterShow() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		status.setText(isNew() ? "Nuevo" : " ");
	}

	/** Pone al día los campos que dependen de los leídos. */
	public void refreshForm() {
		// Every refresh starts with empty extra values; subclasses that override it fill them
		// after this.
		extraValues = new XArray();
	}

	/** Recalcula lo que depende de los importes al cambiar alguno. */
	public void recalcOnChange() {
	}

	/** Lee las columnas de la fila del procedimiento de selección. */
	protected void loadRow(ResultSet rs, String parameters) throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		for (String name : selectFields.names())
			if (rs.findColumn(name) > 0)
				selectFields.set(name, rs.getObject(name));
	}

	@Override
	void aboutToLoad() throws Exception {
		beforeLoad();
	}

	@Override
	void shown() {
		super.shown();
		try {
			if (selectProcedure != null) {
				List<String> keys = split(selectKeys);
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < keys.size(); i++)
					marks.append(i == 0 ? "?" : ",?");
				try (PreparedStatement st = getConnection().prepareStatement("CALL " + selectProcedure + " (" + marks + ")")) {
					for (int i = 0; i < keys.size(); i++)
						st.setObject(i + 1, getRecord().get(keys.get(i)));
					ResultSet rs = st.executeQuery();
					// Only the first row returned is read; with no row the shown values stay as
					// they are.
					if (rs.next())
						loadRow(rs, selectProcedure);
				}
			}
			refreshForm();
			status.setText(" ");
		}
		catch (Exception ex) {
			// shown declares no checked exceptions, so they are rethrown unchanged by sneakyThrow.
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	@Override
	public void afterClear() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		refreshForm();
		// Dependent fields are refreshed before afterShow sets the status text.
		afterShow();
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		beforeSave();
		super.save();
		// The window closes only after super.save returns without an exception, and only if
		// keepOpen is off.
		if (!keepOpen)
			owner.close();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		beforeDelete();
		super.delete();
	}

	/** El botón de menú: el menú de opciones del formulario. */
	public void showMenu() throws IOException, SQLException {
		showContextMenu();
	}

	/** El campo dependiente solo se puede rellenar cuando la fuente tiene valor. */
	public void addDependency(CurrentSupplier source, CurrentSupplier dependent) {
		// The enabled state changes only when the source changes; it is not set here for the
		// current value.
		ChangeHandler update = () -> ((JComponent)dependent).setEnabled(source.getObject() != null);
		onFieldChange(source, update);
	}

	/** El campo vacío toma el valor de la fuente cuando esta cambia. */
	public void setDefaultFrom(CurrentSupplier field, CurrentSupplier source) {
		onFieldChange(source, () -> {
			// A value already in the field is kept; only an empty field is filled.
			if (field.getObject() == null)
				field.setObject(source.getObject());
		});
	}

	/** La fila mostrada tiene cambios sin guardar. */
	public boolean isEditing() {
		// A new row never counts as editing, however much it has been filled in.
		return !isNew() && !getRecord().equals(getOriginal());
	}

	public AppContext getDesktop() {
		return owner.getApp();
	}

	/** Ejecuta la tarea sobre la base de datos con el cursor de espera; sus errores llegan al que llama. */
	public void runDatabaseAction(ThrowingRunnable task) throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			owner.getApp().runTask(task);
		}
		catch (DbException ex) {
			// DbException goes to the caller unchanged, although the signature does not declare
			// it.
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** El botón de menú de la barra abre el menú de opciones del formulario. */
	@Override
	public void extraAction() throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException {
		try {
			showMenu();
		}
		catch (SQLException | IOException ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Menú de opciones del formulario: las subclases que lo tienen lo redefinen. */
	public void showContextMenu() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
	}

	/** Lista de las filas de la tabla. */
	public ListConfig getTable() {
		if (list == null)
			list = new ListConfig(listRows, this::getConnection, tableName, String.join(",", getKeyFields()), 0, true);
		return list;
	}

	/** Panel de la cabecera del formulario. */
	public JPanel getHeaderPanel() {
		return header;
	}
}
