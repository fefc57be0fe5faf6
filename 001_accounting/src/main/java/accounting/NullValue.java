package accounting;

/**
 * Marca de valor que ordena detrás de todos los demás (null ordena delante).
 * Rellena las columnas descendentes que faltan en una clave de búsqueda de un índice.
 */
public final class NullValue {
	public static final NullValue INSTANCE = new NullValue();

	private NullValue() {
	}

	@Override
	public String toString() {
		return "NULL";
	}
}
