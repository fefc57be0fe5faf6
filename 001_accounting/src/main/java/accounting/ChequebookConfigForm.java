package accounting;

import java.awt.BorderLayout;

/**
 * Configuración de talonarios (PARTALON): las cuentas de los cheques y pagarés emitidos (contrapartida de su emisión,
 * que se salda al cargarlos en el banco) y los formatos de impresión de cheques y de sus cartas.
 */
public class ChequebookConfigForm extends BaseFrame {

	public ChequebookConfigForm(AppContext app, AccountingParams session) {
		super(app);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARTALON", "Configuración de talonarios");
		editor.addCodeField("CODIGO");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		Object[][] fields = { { "CUENTACHE", "Cuenta de cheques:", new TextField(session.getAccountLength()), "CUENTAS" },
			{ "CUENTAPAG", "Cuenta de pagarés:", new TextField(session.getAccountLength()), "CUENTAS" },
			{ "FORTALONARIO", "Formato de cheques:", new NumberField(3), "FORTALONARIO" },
			{ "FORTALONCARTA", "Formato de cartas:", new NumberField(3), "FORTALONCARTA" } };
		for (Object[] f : fields) {
			TextField code = (TextField) f[2], name = new TextField(30);
			editor.getRecord().put((String) f[0], code);
			editor.addCodeLookup(code, name, (String) f[3], ((String) f[1]).replace(":", ""));
			name.setEnabled(false);
			form.addRow((String) f[1], code, name);
		}
		editor.getPanel().add(form, BorderLayout.CENTER);
	}
}
