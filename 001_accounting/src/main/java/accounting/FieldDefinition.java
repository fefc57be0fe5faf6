package accounting;

/** Columna opcional de un registro: su campo con una casilla que indica si tiene valor. */
public class FieldDefinition {
	final String column;
	final OptionalFieldPanel panel;

	public FieldDefinition(String column, String label, TextField editor) {
		this.column = column;
		panel = new OptionalFieldPanel(label, editor);
	}

	/** Enlaza la columna del registro con el campo opcional. */
	public void bind(Record record) {
		record.put(column, new CheckBoxBinding(panel, this));
	}
}
