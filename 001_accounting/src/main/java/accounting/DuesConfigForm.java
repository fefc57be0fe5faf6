package accounting;

import java.awt.BorderLayout;

/**
 * Configuración de cobros, de pagos o de remesas: su parte de la fila única de PARCYP. Cobros: la cuenta de caja,
 * el diario y los conceptos de los cobros por caja y por banco; pagos: la cuenta de caja, el diario y los conceptos
 * de los pagos por caja, por banco, con cheque y con pagaré; remesas: los subgrupos de las cuentas de efectos
 * impagados, de efectos descontados y de deudas por efectos descontados, y los conceptos de los apuntes.
 */
public class DuesConfigForm extends BaseFrame {

	public DuesConfigForm(AppContext app, AccountingParams params, String kind) {
		super(app);
		String[][] fields = switch (kind) {
			case "cobros" -> new String[][] {{"CUENTACAJA", "Cuenta de caja", "CUENTAS"}, {"CDIARIO", "Diario", "TDIARIOS"},
					{"CCONCAJ", "Concepto de cobros por caja", "CONCONT"}, {"CCONBAN", "Concepto de cobros por banco", "CONCONT"}};
			case "pagos" -> new String[][] {{"CUENTACAJA", "Cuenta de caja", "CUENTAS"}, {"PDIARIO", "Diario", "TDIARIOS"},
					{"PCONCAJ", "Concepto de pagos por caja", "CONCONT"}, {"PCONBAN", "Concepto de pagos por banco", "CONCONT"},
					{"PCONCHE", "Concepto de pagos con cheque", "CONCONT"}, {"PCONPAG", "Concepto de pagos con pagaré", "CONCONT"}};
			default -> new String[][] {{"RCUEFIMP", "Subgrupo de efectos impagados", "CUENTAS"},
					{"RCUEFDES", "Subgrupo de efectos descontados", "CUENTAS"}, {"RCUDEFDES", "Subgrupo de deudas por efectos descontados", "CUENTAS"},
					{"RCONEFE", "Concepto de los efectos", "CONCONT"}, {"RCONTOT", "Concepto del total", "CONCONT"},
					{"RCONEFPAG", "Concepto de efectos cobrados", "CONCONT"}, {"RCONEFIMP", "Concepto de efectos impagados", "CONCONT"}};
		};
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARCYP", "Configuración de " + kind);
		editor.addCodeField("CODIGO");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		for (String[] field : fields) {
			TextField code = field[2].equals("CUENTAS") ? new TextField(params.getAccountLength()) : new NumberField(3);
			TextField name = new TextField(30);
			name.setEnabled(false);
			editor.getRecord().bind(field[0], code);
			editor.addCodeLookup(code, name, field[2], field[1]);
			form.addRow(field[1] + ":", code, name);
		}
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
