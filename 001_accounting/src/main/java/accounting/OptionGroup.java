package accounting;

/** Grupo de botones de radio, en fila o en columna, con el valor de la opción marcada. */
public class OptionGroup extends ComboField {

	public OptionGroup(boolean vertical) {
		super(null, true, vertical);
	}

	public void clearOptions() {
		clear();
	}
}
