package accounting;

/** Diálogo de una exportación de documentos: los campos que seleccionan los registros a exportar. */
public class ExportForm extends ActionDialog {

	final ExportReport owner;

	public ExportForm(ExportReport owner) {
		super(owner);
		this.owner = owner;
	}

	/** Exporta los documentos de los registros seleccionados. */
	@Override
	public void performAction() {
		owner.export();
	}

	/** Serie (código y nombre) de la tabla de series indicada. */
	public void addSeries(TextField code, TextField name, String table, String caption) {
		addCodeLookup(code, name, table, caption);
	}

	public void addContactLookup(String keys, Record record, String table, String caption) {
		addLookup(keys, record, table, caption);
	}

	/** La tecla de búsqueda en el campo de la columna elige el registro en la lista; el campo puede ser obligatorio. */
	public void addCodeLookup(String column, Record record, String listName, boolean required) {
		getFields().addSearch(column, record, listName);
		if (required)
			getFields().require(record.getField(column), column);
	}
}
