/*
 * Editing window for PAGOSPREV rows: the shared layout supplies code and name, with a form below
 * for due date and amount, both required. The static list method builds the matching browse list.
 */
package accounting;

/** Previsiones de pagos (PAGOSPREV): pagos previstos que aún no son pagos (alquileres, nóminas...), con vencimiento e importe. */
public class PaymentForecastsForm extends BaseFrame {

	public PaymentForecastsForm(AppContext app, AccountingParams session) {
		super(app);
		PanelBaseAlt editor = new PanelBaseAlt(this, "PAGOSPREV", "Previsiones de pagos");
		DateField dueDate = new DateField();
		AmountField amount = new AmountField(9, 2, true);
		FormPanel2 form = new FormPanel2();
		form.addRow("Vencimiento:", dueDate);
		form.addRow("Importe:", amount);
		editor.addCodeAndName(new NumberField(6), new TextField(40), form);
		editor.getRecord().put("FECHAVEN", dueDate);
		editor.getRecord().put("IMPORTE", amount);
		editor.setRequired(dueDate, "Vencimiento");
		editor.setRequired(amount, "Importe");
		// Sorted by due date first, with the code breaking ties between forecasts due on the same
		// day.
		editor.setSortFields("FECHAVEN,CODIGO");
	}

	public static ListDefinition list(AppContext app) {
		ListDefinition list = new ListDefinition(app, "Previsiones de pagos", "PAGOSPREV", 6, 40);
		list.addDateColumn("FECHAVEN", "Vencimiento", "FECHAVEN,CODIGO");
		list.getColumns().addNumberColumn("IMPORTE", "Importe", 9, 2);
		return list;
	}
}
