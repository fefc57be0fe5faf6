package accounting;

/**
 * Membretes (MEMBRETES) de las facturas y cartas: el nombre que se imprime en negrita junto al logotipo (MEMBRETN)
 * y las líneas de texto de debajo (MEMBRETR), como los lee InvoiceDataQuery.
 */
public class LetterheadsForm extends BaseFrame {
	public LetterheadsForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "MEMBRETES", "Membretes");
		TextField heading = new TextField(50);
		TextArea lines = new TextArea(5, 50);
		FormPanel2 form = editor.addCodeAndName(new NumberField(2, false), new TextField(40), lines);
		editor.getRecord().bind("MEMBRETN", heading);
		editor.getRecord().bind("MEMBRETR", lines);
		form.addRow("Membrete:", heading);
		form.addRow("Texto:");
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Membretes", "MEMBRETES", 2, 40);
	}
}
