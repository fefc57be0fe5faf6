package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Resumen de un registro de IVA: la pestaña de los documentos adjuntos, que rellena su módulo. */
public class SummaryPanel extends JPanel {
	private final JPanel documents = new JPanel(new BorderLayout());

	public SummaryPanel() {
		super(new BorderLayout());
		add(documents, BorderLayout.CENTER);
	}

	public JComponent getDocumentsPanel() {
		return documents;
	}
}
