package accounting;

/** Dato de un formulario que no es válido; el mensaje dice cuál y por qué. Sin comprobar, para lanzarse
 desde los validadores de lib.util. */
public class ValidationException extends RuntimeException {
	public ValidationException(String message) {
		super(message);
	}
}
