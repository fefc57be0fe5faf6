package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JToolBar;

import lib.util.CurrentSupplier;
import lib.util.Validator;
import lib.util.XDate;

/**
 * Ventana de opciones de un informe: los campos de sus parámetros (un Record),
 * con valores por defecto, comprobaciones y búsquedas, y el botón que lo lanza.
 * Al abrirla se ponen los valores por defecto; al aceptar se comprueban y se
 * llama a perform(). Con cierre automático, la ventana se cierra después.
 */
public abstract class AppDialog extends BaseFrame implements FieldOwner {
	private final FieldSet fields;
	private final ToolButton runButton = new ToolButton(Icons.RUN);
	private boolean autoClose = true;

	public AppDialog(AppContext app, String title) {
		super(app, title);
		fields = new FieldSet(app);
		PreferencesDialog.bindButton(runButton, "Aceptar", e -> {
			try {
				accept();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
		});
		JToolBar buttons = new JToolBar();
		buttons.setFloatable(false);
		buttons.add(runButton);
		getContentPane().add(buttons, BorderLayout.NORTH);
	}

	/** Lanza el trabajo con los parámetros ya comprobados. */
	public abstract void perform() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException;

	public FieldSet getFields() {
		return fields;
	}

	public Record getParameters() {
		return fields.record;
	}

	/** Contexto de los paneles de datos de la ventana. */
	public AppContext getDataContext() {
		return getApp();
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/** Componente que recibe el foco al abrir la ventana. */
	public JComponent getInitialFocus() {
		return null;
	}

	@Override
	public void open() {
		fields.reset();
		super.open();
		if (getInitialFocus() != null)
			UiUtil.focusLater(getInitialFocus());
	}

	/** Comprueba los parámetros: obligatorios, validaciones y búsquedas. */
	public void checkParameters() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		fields.validate();
	}

	void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		checkParameters();
		perform();
		if (autoClose)
			close();
	}

	public void setDefaultValue(CurrentSupplier field, Object value) {
		setDefault(field, value);
	}

	public void setInitialDate(DateField field, XDate date) {
		setDefault(field, date);
	}

	public void addValidator(Validator validator) {
		fields.addValidator(validator);
	}

	public void linkLookup(CurrentSupplier code, CurrentSupplier name, String table, String caption) {
		addCodeLookup(code, name, table, caption);
	}

	public void addRecordLookup(String keys, Record record, String table, String caption) {
		addLookup(keys, record, table, caption);
	}

	/** Con la tecla de búsqueda en el campo de la columna se elige el registro en la lista indicada. */
	public void addQueryLookup(String column, Record record, String listName) {
		fields.addSearch(column, record, listName);
	}
}
