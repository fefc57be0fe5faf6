package accounting;

import javax.swing.BorderFactory;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/** Borde de una sección de formulario: una línea grabada, con título si se indica, y margen interior. */
public class SectionBorder extends CompoundBorder {

	public SectionBorder() {
		super(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), BorderFactory.createEtchedBorder()), new EmptyBorder(4, 4, 4, 4));
	}

	public SectionBorder(String title) {
		super(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), BorderFactory.createTitledBorder(title)), new EmptyBorder(2, 4, 4, 4));
	}
}
