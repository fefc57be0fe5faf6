package accounting;

/** Lista de búsqueda de una tabla por su clave, con las columnas que se le añaden. */
public class LookupDialog extends ListDefinition {

	public LookupDialog(ConnectionManager context, String title, String table, String key) {
		super(context, title, table, key);
	}

	/** @param prefix primeras columnas de la clave fijadas por el campo. */
	public LookupDialog(ConnectionManager context, String title, String table, String key, int prefix, boolean readOnly) {
		super(context, title, null, table, key, prefix, readOnly);
	}

	public void addColumn(String name, String title, int width, String sortKeys) {
		getColumns().addColumn(name, title, width, sortKeys);
	}

	/** Columna de importes de width enteros y decimals decimales (< 0, los que tenga). */
	public void addColumn(String name, String title, int width, int decimals) {
		getColumns().addNumberColumn(name, title, width, Math.max(decimals, 0));
	}

	public void addCodeColumn(String name, String title, int width, String sortKeys) {
		getColumns().addCodeColumn(name, title, width, sortKeys);
	}
}
