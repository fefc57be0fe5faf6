package accounting;

/** El árbol B+ de un índice no es coherente (una entrada no está donde debería). */
public final class CorruptIndexException extends RuntimeException {

	public CorruptIndexException() {
		super("Índice corrupto");
	}
}
