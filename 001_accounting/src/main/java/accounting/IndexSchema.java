package accounting;

/**
 * Esquema de un índice: sus columnas (nombre, posición en la fila de la tabla, tamaño máximo
 * guardado y orden), si es único y cuántas de las primeras columnas forman la clave.
 */
public final class IndexSchema {
	private final boolean unique;
	private final int keyColumnCount;
	private final Column[] columns;

	public IndexSchema(boolean unique, int keyColumnCount, Column... columns) {
		assert keyColumnCount <= columns.length;
		this.unique = unique;
		this.keyColumnCount = keyColumnCount;
		this.columns = columns;
	}

	public int columnCount() {
		return columns.length;
	}

	public int keyColumnCount() {
		return keyColumnCount;
	}

	public boolean isUnique() {
		return unique;
	}

	public Column getColumn(int i) {
		return columns[i];
	}

	public String columnName(int i) {
		return columns[i].name;
	}

	public int columnPosition(int i) {
		return columns[i].position;
	}

	public int columnSize(int i) {
		return columns[i].size;
	}

	/** Una columna del índice. */
	public static final class Column {
		final String name;
		final int position, size;
		final boolean ascending;

		public Column(String name, int position, int size, boolean ascending) {
			this.name = name;
			this.position = position;
			this.size = size;
			this.ascending = ascending;
		}

		public boolean isAscending() {
			return ascending;
		}
	}
}
