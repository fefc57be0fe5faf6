package accounting;

import java.awt.BorderLayout;

import javax.swing.JToolBar;

/**
 * Memoria de PYMES: la ventana con los textos de las notas que el usuario puede cambiar (normas de registro y
 * valoración, MemoriaNotas), que imprime la memoria (informe MemoriaPymes) con esos textos y los datos que da el
 * servidor. El botón de deshacer vuelve a los textos iniciales.
 */
public class SmeMemoryAction extends BaseAction {

	final FormsHost host;
	final MemoriaNotas notes;
	private final String reportCode;

	public SmeMemoryAction(AppContext app, AccountingParams params) {
		this(app, "Memoria de PYMES", "MemoriaPymes");
	}

	/** La memoria del informe indicado, con el título de su ventana. */
	protected SmeMemoryAction(AppContext app, String title, String reportCode) {
		super(app, title);
		this.reportCode = reportCode;
		host = new FormsHost(app, title);
		host.report = (ReportDocument) app.getReport(reportCode);
		notes = new MemoriaNotas(host);
		ToolButton print = new ToolButton(Icons.PRINT);
		print.setToolTipText("Imprimir");
		print.setActionListener(e -> print());
		ToolButton undo = new ToolButton(Icons.UNDO);
		undo.setToolTipText("Textos iniciales");
		undo.setActionListener(e -> notes.fields.values().forEach(MemoField::resetText));
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(print);
		bar.add(undo);
		host.getContentPane().add(bar, BorderLayout.NORTH);
		host.getContentPane().add(notes.panel, BorderLayout.CENTER);
	}

	@Override
	public void confirm() {
		host.open();
	}

	/** Imprime la memoria con los textos de la ventana, cada uno con su clave. */
	void print() {
		Record texts = new Record();
		notes.fields.forEach((key, field) -> texts.put(key, field.getText()));
		try {
			getApp().runReport(reportCode, texts);
		} catch (AssertionError | Exception e) {
			host.showError(e);
		}
	}
}
