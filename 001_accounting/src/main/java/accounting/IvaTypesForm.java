/*
 * Frame for VAT types that keeps the accounting settings, takes the account length from their
 * movement level and hands itself to VatTypesForm; list builds a lookup over IVATIPOS showing
 * code, percentage and equivalence surcharge.
 */
package accounting;

public class IvaTypesForm extends BaseFrame {

	private AccountingParams settings;
	int accountLength;			

	public IvaTypesForm (AppContext context, AccountingParams settings) {
		super (context);
		setFrameIcon (Icons.VAT);
		this.settings = settings;
		accountLength = this.settings.getMovementLevel();
		new VatTypesForm (this);
	}

	public static LookupDialog list (AppContext context) {
		LookupDialog dialog = new LookupDialog (
			context,
			"Tipos de IVA",
			"IVATIPOS",
			"CODIGO");
		dialog.addColumn ("CODIGO", " Código ", 4, "CODIGO");
		dialog.addColumn ("PORCENT", " Porcentaje ", 2, -1);
		dialog.addColumn ("REQUIV", " Recargo equiv. ", 2, -1);
		return dialog;
	}
}
