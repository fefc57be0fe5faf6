/*
 * Lets a text field in a record be filled from a list lookup. The listener runs the named list's
 * fetch for that field, and copies the fetched record into the values when an update was requested
 * and a record came back. Any error goes to the owner's showError. An ActionFocusListener is
 * attached to the field at construction.
 */
package accounting;

import java.awt.event.ActionListener;

class ActionBinder {
	private final String fieldName;
	private final Record values;
	private final ListDefinition fetcher;
	private final boolean replace;
	final ActionListener listener;
	final FormPanel owner;

	ActionBinder(FormPanel owner, final String fieldName, final Record values, final String name, final boolean replace) {
		this.owner = owner;
		this.fieldName = fieldName;
		this.values = values;
		fetcher = owner.getListDefinition(name);
		this.replace = replace;
		listener = event -> {
			try {
				apply();
			} catch (AssertionError | Exception ex) {
				owner.showError(ex);
			}
		};
		final TextField field = (TextField) values.getField(fieldName);
		field.addFocusListener(new ActionFocusListener(this, owner));
	}

	private void apply() {
		fetcher.fetch(fieldName, values, replace);
		if (fetcher.updateRequested() == false) // si no se ha pedido actualizacion
			return; // volver
		final Record record = fetcher.getRecord(); // tomar registro
		if (record == null) // si no hay registro
			return; // volver
		values.copyFrom(record); // rellenar registro de datos
		((TextField) values.getField(fieldName)).validateValue(true);
	}
}
