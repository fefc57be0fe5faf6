package accounting;

import javax.swing.border.EmptyBorder;

/** Margen de un panel de campos sin línea alrededor. */
public class FormBorder extends EmptyBorder {

	public FormBorder() {
		super(4, 4, 4, 4);
	}
}
