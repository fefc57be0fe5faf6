package accounting;

/** Fila de una tabla que se va a escribir: sus valores por posición de columna. */
public final class RowWriter {
	private final Object[] values;

	public RowWriter(Object... values) {
		this.values = values;
	}

	public Object getValue(int position) {
		return values[position];
	}
}
