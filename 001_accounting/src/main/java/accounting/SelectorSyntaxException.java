/*
 * Unchecked parse error; the constructor prefixes every message with fixed Spanish text.
 */
package accounting;

public final class SelectorSyntaxException extends RuntimeException {

	public SelectorSyntaxException( final String message ) {
		super( "Error sintáctico: " + message );
	}

}
