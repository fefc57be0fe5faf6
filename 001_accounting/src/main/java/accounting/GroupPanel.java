package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Muestra un panel con el ancho (o el alto) del mayor entre él y otro, para alinear paneles vecinos. */
public class GroupPanel extends JPanel {
	private final JComponent other;
	private final boolean width;

	public GroupPanel(JComponent shown, JComponent other, boolean width) {
		super(new BorderLayout());
		this.other = other;
		this.width = width;
		add(shown);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		Dimension size2 = other.getPreferredSize();
		if (width)
			size.width = Math.max(size.width, size2.width);
		else
			size.height = Math.max(size.height, size2.height);
		return size;
	}
}
