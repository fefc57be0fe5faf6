package accounting;

/** La clave que se quiere quitar de un índice no está en él. */
public final class KeyNotFoundException extends RuntimeException {

	public KeyNotFoundException() {
		super("Clave no encontrada en el índice");
	}
}
