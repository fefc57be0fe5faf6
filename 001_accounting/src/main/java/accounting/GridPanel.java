package accounting;

/** Rejilla de filas de etiqueta y campos; cada fila puede acabar con un componente extra (un icono). */
public class GridPanel extends FormPanel2 {

	public void addRowWithExtra(String label, Object... items) {
		addRow(label, items);
	}

	/** Separación vertical entre dos grupos de filas. */
	public void addSeparator() {
		addSeparator(6);
	}

	public void endRow() {
		newRow();
	}
}
