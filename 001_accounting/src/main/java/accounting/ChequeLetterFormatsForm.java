/*
 * Builds the editor window for cheque and promissory-note letter formats in FORTALONCARTA: a code
 * and name pair, plus a subject line and a multi-line letter text bound to the ASUNTO and TEXTO
 * columns of the editor record, with list() describing a listing of the same table.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Formatos de cartas de cheques y pagarés (FORTALONCARTA): código, nombre, asunto y texto de la carta. */
public class ChequeLetterFormatsForm extends BaseFrame {

	public ChequeLetterFormatsForm(AppContext app) {
		super(app);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "FORTALONCARTA", "Formatos de cartas de cheques y pagarés");
		TextField subject = new TextField(60);
		TextArea text = new TextArea(10, 60);
		FormPanel2 form = new FormPanel2();
		form.addRow("Asunto:", subject);
		form.addRow("Texto:");
		// The form stays at its preferred height at the top, and the scrolled text area in the
		// centre takes any extra space when the resizable window grows.
		JPanel center = new JPanel(new BorderLayout());
		center.add(form, BorderLayout.NORTH);
		center.add(new JScrollPane(text), BorderLayout.CENTER);
		editor.addCodeAndName(new NumberField(3), new TextField(40), center);
		editor.getRecord().put("ASUNTO", subject);
		editor.getRecord().put("TEXTO", text);
	}

	/**
	 * The widths 3 and 40 match the code and name fields built in the constructor.
	 */
	public static ListDefinition list(AppContext app) {
		return new ListDefinition(app, "Formatos de cartas de cheques y pagarés", "FORTALONCARTA", 3, 40);
	}
}
