package accounting;

import java.util.Date;

/**
 * Textos de la aplicación: el título de la ventana principal, el "Acerca de..." (toString) y la fecha del día
 * en que se abrió el programa, con la que se firma la declaración responsable.
 */
public class Messages {

	public static final Date currentDate = new Date();

	/** Texto de la aplicación para la clave: los textos del programa están en castellano, la clave es el texto. */
	public static String get(String key) {
		return key;
	}

	@Override
	public String toString() {
		return "Contabilidad Cont4\nVersión " + ResponsibleDeclarationType.VERSION;
	}
}
