package accounting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import lib.util.CurrentSupplier;

/**
 * Diálogo modal de datos: campos con valores por defecto, obligatorios y búsquedas, y un botón de aceptar
 * que comprueba los campos, realiza la acción del diálogo ({@link #execute()}), la confirma en la base de
 * datos y cierra el diálogo.
 */
public class DialogBase extends BaseDialog implements FieldOwner {

	private final ConnectionManager app;
	private final FieldSet fields;
	private final ToolButton acceptButton = new ToolButton(Icons.ACCEPT);

	/** Diálogo de la ventana indicada (o de una ventana interna de la aplicación). */
	public DialogBase(Component owner, String title) {
		super(owner, title, true);
		app = owner instanceof ConnectionManager cm ? cm
				: (ConnectionManager) SwingUtilities.getAncestorOfClass(ConnectionManager.class, owner);
		fields = new FieldSet(app);
		PreferencesDialog.bindButton(acceptButton, "Aceptar", e -> accept());
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(acceptButton);
		setToolBar(bar);
		getContentPane().add(bar, BorderLayout.NORTH);
	}

	public Connection getConnection() {
		return app.getConnection();
	}

	public PrintStream getLog() {
		return app.getLogStream();
	}

	@Override
	public void showError(Throwable error) {
		app.showError(error);
	}

	public FieldSet getFields() {
		return fields;
	}

	public void showAcceptButton(boolean show) {
		acceptButton.setVisible(show);
	}

	/** Limpia los campos y muestra el diálogo. */
	public void open() {
		try {
			reset();
		} catch (AssertionError | Exception e) {
			showError(e);
			return;
		}
		showDialog();
	}

	/** Muestra el diálogo con los valores que tengan los campos. */
	public void confirm() {
		showDialog();
	}

	public void reset() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		prepareFields();
	}

	/** Pone los valores por defecto de los campos. */
	public void prepareFields() {
		fields.reset();
	}

	@Override
	public void accept() {
		try {
			confirmSave();
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	/** Comprueba los campos, realiza la acción del diálogo, la confirma y termina. */
	public void confirmSave() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		fields.validate();
		app.runTask(this::execute);
		afterSave();
		finish();
	}

	/** La acción del diálogo; por defecto ninguna. */
	public void execute() throws SQLException {
	}

	/** Confirma en la base de datos lo hecho por la acción. */
	public void afterSave() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		getConnection().commit();
	}

	/** Cierra el diálogo dándolo por aceptado. */
	public void finish() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		super.accept();
	}

	// ---- Campos ------------------------------------------------------------------------------------

	public void setFlag(CurrentSupplier field, boolean value) {
		fields.setDefault(field, value);
	}

	public void setRequired(CurrentSupplier field, String caption) {
		fields.require(field, caption);
	}

	public void requireField(CurrentSupplier field, String caption) {
		fields.require(field, caption);
	}

	/** Las columnas indicadas del registro son obligatorias; el mensaje nombra el registro. */
	public void requireFields(String columns, Record record, String name, boolean required) {
		if (required) {
			for (String column : columns.split(","))
				fields.require(record.getField(column), column + " de " + name);
		}
	}

	public void linkSeries(CurrentSupplier series, CurrentSupplier name, String table, String caption) {
		fields.addCodeLookup(series, name, table, caption);
	}

	/** Con la tecla de búsqueda en el campo de la columna se elige el registro en la lista indicada. */
	public void addSearchView(String column, Record record, String listName) {
		fields.addSearch(column, record, listName);
	}
}
