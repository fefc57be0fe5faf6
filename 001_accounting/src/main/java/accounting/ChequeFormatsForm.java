package accounting;

/** Formatos de cheques y pagarés (FORTALONARIO): código, nombre y lugar de expedición que se imprime en ellos. */
public class ChequeFormatsForm extends BaseFrame {

	public ChequeFormatsForm(AppContext app) {
		super(app);
		PanelBaseAlt editor = new PanelBaseAlt(this, "FORTALONARIO", "Formatos de cheques y pagarés");
		TextField place = new TextField(30);
		FormPanel2 form = new FormPanel2();
		form.addRow("Lugar de expedición:", place);
		editor.addCodeAndName(new NumberField(3), new TextField(40), form);
		editor.getRecord().put("LOCALIDAD", place);
	}

	public static ListDefinition list(AppContext app) {
		return new ListDefinition(app, "Formatos de cheques y pagarés", "FORTALONARIO", 3, 40);
	}
}
