/*
 * Changes the entry lock date kept in PARCONT. The previous date comes from the config and cannot
 * be edited, while the new date is typed in. accept sorts the change into clearing, moving
 * forward, moving back or no change, and asks for confirmation where needed. performAction then
 * writes the date, commits and reloads the application.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;
import lombok.Lombok;
import lombok.SneakyThrows;

class LockEntriesDialog extends ActionDialog {

	// Módulo principal

	final LockEntriesModule parent;

	// Constructor

	LockEntriesDialog(LockEntriesModule parent) {
		super(parent);
		this.parent = parent;

		parent.previousLockField.setEnabled(false);
		Record rec = getRecord();
		rec.bind("FECHAANT", parent.previousLockField);
		rec.bind("FECHA", parent.newLockField);

		// Rejects the form when both dates are empty. Errors from reading the fields, and the
		// SQLException itself, are rethrown through Lombok.sneakyThrow so checked exceptions can
		// leave the lambda.
		addValidator(parent.newLockField, () -> {
			try {
				XDate newDate = parent.newLockField.getValue();
				if (parent.previousLockField.getValue() == null && newDate == null)
					throw new SQLException("No se ha indicado la fecha de bloqueo.");
			}
			catch (Throwable ex) {
				throw Lombok.sneakyThrow(ex);
			}
		});

		FormPanel2 fld = new FormPanel2();
		fld.setBorder(new EmptyBorder(5, 5, 5, 5));
		fld.addField("Fecha de bloqueo anterior:", parent.previousLockField);
		fld.addField("Fecha de bloqueo nueva:", parent.newLockField);
		fld.setColumns(2);
		fld.addText("Pulse", 2);
		fld.setIcon(Icons.POINTER);
		fld.addText("para realizar el bloqueo . . .");
		getContentPane().add(fld);

	}

	// Inicializa los valores por defecto.

	@Override
	public void resetFields() {
		parent.previousLockField.setValue(parent.config.getLockDate());
		parent.newLockField.setValue(null);
	}

	// Comprueba el cambio del bloqueo antes de guardarlo.

	@Override
	public void accept() throws IOException, SQLException {

		if (!Confirmer.confirm(this))
			return;

		XDate prevLock = parent.previousLockField.getValue();
		XDate newLock = parent.newLockField.getValue();
		// Setting a date where none existed, or moving it later, saves without asking; clearing it
		// or moving it earlier needs a yes first. For example, with 31/03 stored, 30/06 saves at
		// once and 28/02 asks.
		if (newLock == null) {		// limpiando la fecha de bloqueo
			if (Dialogs.ask(this, "Atención",
						"¿Desea anular el bloqueo de asientos?",
						"Sí", "No", Dialogs.QUESTION))
				super.accept();
		}
		else if (prevLock == null || newLock.compareTo(prevLock) > 0)
			super.accept();
		else if (newLock.compareTo(prevLock) < 0) {
			if (Dialogs.ask(this, "Atención",
						"¿Desea hacer retroceder la fecha de bloqueo del registro de IVA a '"
						+ newLock.getDMY() + "'?",
						"Sí", "No", Dialogs.QUESTION))
				super.accept();
		}
		else {
			// This branch is reached only when compareTo returns 0, so nothing is written and the
			// dialog just closes.
			if (newLock.compareTo(prevLock) != 0)
				throw new AssertionError();
			Dialogs.show(this, "Atención",
				"No se ha modificado la fecha de bloqueo.",
				"Aceptar", Dialogs.INFORMATION);
			close();
		}

	}

	// Guarda la nueva fecha de bloqueo.

	@Override
	@SneakyThrows
	public void performAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {

		try (PreparedStatement stmt = getConnection().prepareStatement(
							"UPDATE PARCONT SET FECHABLOQ=? WHERE CODIGO=1")) {

			stmt.setObject(1, parent.newLockField.getValue());
			stmt.executeUpdate();
			// The update is committed before getApp().reload() runs, so the reload happens after
			// the new date is stored.
			getConnection().commit();

		}

		getApp().reload();

	}

	@Override
	public void reload() {

		// Errors from refresh are shown in the dialog rather than thrown out of reload.
		super.reload();
		try {
			refresh();
		}
		catch (Exception ex) {
			showError(ex);
		}

	}

}
