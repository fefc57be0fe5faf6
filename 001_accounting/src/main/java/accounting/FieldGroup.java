/*
 * Checks a form's key fields against a database table and clears and disables the fields that
 * depend on them. Each text key field gets a validator that, when called with true, looks the key
 * up with DbQueries.exists unless the key values still match a snapshot of the last accepted ones.
 * On a match the snapshot is updated and the owner's other linked groups are validated. On no
 * match the dependent fields are cleared. The owner's validatingLinked flag is shared by all
 * groups, so a group revalidated this way does not start the linked pass again.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.TextUtil;
import lib.util.CurrentSupplier;

class FieldGroup {
	final String[] fieldNames;
	private final String[] disabledNames;
	final String tableName;
	private final String notFoundMessage;
	final Record values;
	private final Record snapshot;
	final int position;
	final FormPanel owner;

	FieldGroup(final FormPanel owner, final String[] fields, final Record recValues, final String tabla, final String mensaje) {
		this.owner = owner;
		fieldNames = fields;
		// These are the fields cleared when the lookup fails or the key is empty, and they are
		// disabled below.
		disabledNames = TextUtil.splitCsv(recValues.fieldsDependingOn(fields));
		values = recValues;
		tableName = tabla;
		notFoundMessage = mensaje;
		// This equals the number of groups the owner held when this one was built.
		position = owner.fieldGroups.size();
		snapshot = new Record();
		for (final String field : fieldNames)
			snapshot.addField(field);
		for (int index = 0; index < fieldNames.length; ++index) {
			// Only the last key field raises the not-found error. With fields {a, b}, a failed
			// lookup from a returns true silently, but from b it throws.
			final boolean last = index + 1 == fieldNames.length;
			final CurrentSupplier element = values.getField(fieldNames[index]);
			if (element instanceof TextField) {
				final TextField textfield = (TextField) element;
				textfield.setValidationEnabled(true);
				textfield.setValidator(focusGained -> {
					try {
						// Because of short-circuiting, validate() runs only when the argument is
						// true.
						if (focusGained && validate() == false && last && notFoundMessage != null)
							throw new SQLException("No se ha encontrado: " + notFoundMessage);
					} catch (Exception ex) {
						owner.showError(ex);
						return false;
					}
					return true;
				});
			}
		}
		for (final String name : disabledNames) {
			final CurrentSupplier element = values.getField(name);
			// Only fields that are JComponents can be disabled; any other dependent field stays
			// enabled.
			if (element instanceof JComponent)
				((JComponent) element).setEnabled(false);
		}
	}

	private boolean hasValue() {
		for (final String field : fieldNames)
			if (values.hasValue(field))
				return true;
		return false;
	}

	private void clearFields() {
		for (final String name : disabledNames)
			values.set(name, null);
		// Saving here makes the cleared state the baseline, so the same key values are not looked
		// up again.
		saveSnapshot();
	}

	final void saveSnapshot() {
		snapshot.copyFrom(values);
	}

	private boolean isModified() {
		// When every key field is empty, nothing is queried; the dependents are just cleared.
		if (hasValue() == false) {
			clearFields();
			return false;
		} else
			return values.sameValues(snapshot, fieldNames) == false;
	}

	private boolean validate() throws DbException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		if (isModified() == false)
			return true;
		if (DbQueries.exists(owner.getSession(), tableName, fieldNames, values)) {
			snapshot.copyFrom(values);
			refreshLinked();
			return true;
		} else {
			clearFields();
			return false;
		}
	}

	private void refreshLinked() throws DbException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		if (owner.linkedGroups == null || owner.validatingLinked) // si no hay grupos enlazados, o no se permite la reentrada, salir
			return; // se hace para evitar la recursion infinita
		try {
			owner.validatingLinked = true;
			for (final FieldGroup group : owner.linkedGroups)
				if (group != this)
					group.validate();
			owner.insertNewLineInput(false);
		} finally {
			owner.validatingLinked = false;
		}
	}
}
