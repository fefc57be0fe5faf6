package accounting;

/**
 * Formatos de los recibos (FORRECIBOS): el membrete que encabeza el recibo, la localidad de expedición (por
 * defecto, la de la empresa) y el texto que se imprime al pie.
 */
public class ReceiptFormatsForm extends BaseFrame {

	public ReceiptFormatsForm(AppContext app, AccountingParams params) {
		super(app);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "FORRECIBOS", "Formatos de recibos");
		TextArea text = new TextArea(4, 40);
		FormPanel2 form = editor.addCodeAndName(new NumberField(2, false), new TextField(40), text);
		TextField letterhead = new NumberField(2), letterheadName = new TextField(30), place = new TextField(30);
		editor.getRecord().bind("MEMBRETE", letterhead);
		editor.getRecord().bind("LOCALIDAD", place);
		editor.getRecord().bind("TEXTO", text);
		editor.addCodeLookup(letterhead, letterheadName, "MEMBRETES", "Membrete");
		editor.setRequired(place, "Localidad");
		editor.setDefault(place, params.getCity());
		form.addRow("Membrete:", letterhead, letterheadName);
		form.addRow("Localidad:", place);
		form.addRow("Texto:");
	}

	public static ListDefinition list(AppContext app) {
		return new ListDefinition(app, "Formatos de recibos", "FORRECIBOS", 2, 40);
	}
}
