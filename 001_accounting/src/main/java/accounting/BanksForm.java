package accounting;

import java.math.BigDecimal;

/**
 * Bancos: su contacto (ContactsForm.Editor; su cuenta contable es la que concilia BANCO_CONCILIAR) con los datos de
 * BANCOS: la cuenta (IBAN, BIC y el código de cuenta de entidad, sucursal, control y número) y el riesgo de las remesas,
 * el importe y los días, que lista BancosRiesgos.
 */
public class BanksForm extends BaseFrame {

	public BanksForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		ContactsForm.Editor editor = new ContactsForm.Editor(this, params, "BANCOS", "Bancos");
		TextField iban = new TextField(34, true), bic = new TextField(11, true), entity = new TextField(4), branch = new TextField(4),
			control = new TextField(2), number = new TextField(10);
		DecimalField risk = new DecimalField(10, 2);
		NumberField days = new NumberField(3);
		editor.addPartner("IBAN", iban, null);
		editor.addPartner("BIC", bic, null);
		editor.addPartner("ENTIDAD", entity, null);
		editor.addPartner("SUCURSAL", branch, null);
		editor.addPartner("DCONTROL", control, null);
		editor.addPartner("NCUENTA", number, null);
		editor.addPartner("RACTUAL", risk, BigDecimal.ZERO);
		editor.addPartner("RDIAS", days, 0);
		FormPanel2 form = editor.partnerForm;
		form.addRow("IBAN:", iban, " BIC:", bic);
		form.addRow("Cuenta:", entity, branch, control, number);
		form.addRow("Riesgo actual:", risk, " Días:", days);
		setTitle("Bancos");
	}

	/** Riesgo de los bancos: el importe y los días de cada uno. */
	public static ListDefinition list(AppContext context, AccountingParams params) {
		ListDefinition list = new ListDefinition(context, "Riesgos de los bancos", "BANCOS", "CODIGO");
		list.addNumberColumn("CODIGO", " Código ", params.getCodeLength(), "CODIGO");
		list.addJoin("TIPO,CODIGO", "TIPO,CODIGO", "CONTACTOS X");
		list.addColumn("X.NOMBREF", "Nombre", 40);
		list.getColumns().addNumberColumn("RACTUAL", "Riesgo actual", 12, 2);
		list.addNumberColumn("RDIAS", "Días", 4, "RDIAS,CODIGO");
		return list;
	}
}
