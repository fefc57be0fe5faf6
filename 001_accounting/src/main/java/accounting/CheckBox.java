package accounting;

import javax.swing.JCheckBox;

import lib.util.CurrentSupplier;

/** Casilla de verificación enlazable a una columna lógica; su valor es un Boolean. */
public class CheckBox extends JCheckBox implements CurrentSupplier {

	public CheckBox(String text) {
		super(text);
	}

	@Override
	public Object getObject() {
		return isSelected();
	}

	@Override
	public void setObject(Object value) {
		setSelected(Boolean.TRUE.equals(value));
	}

	public void setChecked(boolean checked) {
		setSelected(checked);
	}
}
