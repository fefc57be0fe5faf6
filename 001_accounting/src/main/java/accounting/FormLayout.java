package accounting;

/** Panel de filas de etiqueta y campo con un espacio vertical final ajustable. */
public class FormLayout extends FormPanel2 {

	/** Deja un espacio de los píxeles indicados tras las filas añadidas. */
	public void setGap(int pixels) {
		addSpace(pixels);
	}
}
