package accounting;

import javax.swing.JPanel;

/**
 * Mantenimiento de las cuentas (CUENTAS): código, nombre e imputación, con la lista de las cuentas debajo. El nivel y
 * la cuenta en que acumula los pone al guardar CUENTAS_REGISTRAR (AccountRegistration), que comprueba el código y no
 * borra las cuentas con apuntes o con subcuentas.
 */
public class AccountsForm extends BaseFrame {

	public AccountsForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "CUENTAS", "Cuentas");
		TextField code = new TextField(10), level = new NumberField(2), parent = new TextField(10);
		TextField imputation = new TextField(10), imputationName = new TextField(40);
		level.setEnabled(false);
		parent.setEnabled(false);
		imputationName.setEnabled(false);
		FormPanel2 form = editor.addCodeAndName(code, new TextField(40), new JPanel());
		editor.setRequired(code, "Código");
		editor.setFormName("CUENTAS_REGISTRAR");
		editor.getRecord().bind("NIVEL", level);
		editor.getRecord().bind("CACUM", parent);
		editor.getRecord().bind("IMPUTACION", imputation);
		editor.addLookup(imputation, imputationName, "IMPUTACIONES", "Imputación");
		editor.useIndex("CODIGO", "CUENTAS");
		form.addRow("Nivel:", level, "  Acumula en:", parent);
		form.addRow("Imputación:", imputation, imputationName);
		editor.setBrowseEnabled(true);
	}

	/** Todas las cuentas. */
	public static ListDefinition list(AppContext context, AccountingParams params) {
		ListDefinition list = new ListDefinition(context, "Cuentas", "CUENTAS", -10, 40);
		list.addNumberColumn("NIVEL", "Nivel", 2, "NIVEL,CODIGO");
		return list;
	}

	/** Las cuentas de movimiento, las que llevan apuntes. */
	public static ListDefinition movementList(AppContext context, AccountingParams params) {
		ListDefinition list = new ListDefinition(context, "Cuentas de movimiento", "CUENTAS", -params.getMovementLevel(), 40);
		list.getColumns().setFilter("NIVEL=" + params.getMovementLevel());
		return list;
	}

	/** Las cuentas de cuatro cifras (los subgrupos). */
	public static ListDefinition level4List(AppContext context) {
		ListDefinition list = new ListDefinition(context, "Cuentas de nivel 4", "CUENTAS", -4, 40);
		list.getColumns().setFilter("NIVEL=4");
		return list;
	}
}
