package accounting;

import java.awt.Component;

import javax.swing.JScrollPane;

/** Panel con barras de desplazamiento que avanzan una línea de formulario por paso. */
public class ScrollPane extends JScrollPane {

	public ScrollPane(Component view) {
		super(view);
		setUnitIncrements();
	}

	public ScrollPane(int verticalPolicy, int horizontalPolicy) {
		super(verticalPolicy, horizontalPolicy);
		setUnitIncrements();
	}

	private void setUnitIncrements() {
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
	}
}
