package accounting;

/** Configuración de remesas: las cuentas y conceptos de sus asientos en PARCYP (ver DuesConfigForm). */
public class RemittanceConfigForm extends DuesConfigForm {

	public RemittanceConfigForm(AppContext app, AccountingParams params) {
		super(app, params, "remesas");
	}
}
