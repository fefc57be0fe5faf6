package accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.CurrentSupplier;

/**
 * Parámetros de un proceso de depuración, en su diálogo: el ejercicio hasta el que se depura y los
 * criterios de selección de cada proceso, con sus búsquedas.
 */
public class FilterPanel extends JPanel {
	private final ActionDialog dialog;

	public FilterPanel(PurgeProcess owner) {
		super(new BorderLayout());
		dialog = owner.getDialog();
		// The panel puts itself in the centre of the dialog when built, so a second panel for the
		// same dialog takes that place from the first.
		dialog.getContentPane().add(this, BorderLayout.CENTER);
	}

	/** Campo del ejercicio hasta el que se depura, obligatorio. */
	public NumberField createYearField() {
		NumberField year = new NumberField(4, false);
		// The field goes into the dialog record under EJERCICIO, the same column name that
		// setRequired is given, so both names must match.
		dialog.getRecord().put("EJERCICIO", year);
		dialog.setRequired("EJERCICIO", "Ejercicio");
		return year;
	}

	/** Panel de la selección de registros, empezando por el ejercicio; se le añaden los demás criterios. */
	public FormPanel2 layoutFor(NumberField year) {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder("Selección de registros"));
		panel.addRow("Depurar hasta el ejercicio:", year);
		add(panel, BorderLayout.NORTH);
		return panel;
	}

	public void setDefaultValue(CurrentSupplier field, Object value) {
		dialog.setDefault(field, value);
	}

	public void addContactLookup(String keys, Record record, String table, String caption) {
		dialog.addLookup(keys, record, table, caption);
	}

	/** La tecla de búsqueda en el campo de la columna elige el registro en la lista; puede ser obligatorio. */
	public void addCodeLookup(String column, Record record, String listName, boolean required) {
		// The search is bound to the column's field in the given record; required only adds the
		// check that the same field has a value.
		dialog.getFields().addSearch(column, record, listName);
		if (required)
			dialog.getFields().require(record.getField(column), column);
	}

	void addLookup(String keys, Record record, String table, String caption) {
		dialog.addLookup(keys, record, table, caption);
	}
}
