/*
 * Collects an issue date, a receipt format, an optional client and a due-date range in a dialog,
 * then calls RECIBOS_GENERAR once and reports the number it returns. The input fields belong to
 * the action and are bound by the inner dialog, which the constructor builds after all of them
 * exist.
 */
package accounting;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Generación de recibos: uno por cada cobro pendiente sin recibo, de un cliente o de todos, con vencimiento entre
 * dos fechas, con la fecha de expedición y el formato indicados (CALL RECIBOS_GENERAR, ReceiptGenerator).
 */
public class ReceiptsAction extends BaseAction {

	final TextField client, clientName = new TextField(35), format = new NumberField(2), formatName = new TextField(30);
	final DateField startDate = new DateField(), endDate = new DateField(), date = new DateField();

	public ReceiptsAction(AppContext app, AccountingParams params) {
		super(app, "Generación de recibos");
		// The client field's width comes from the accounting params, so it is created here, before
		// new Dialog binds it; building the dialog first would bind a null field.
		client = new NumberField(params.getAdjustedLevel());
		new Dialog(params);
	}

	private class Dialog extends ActionDialog {

		Dialog(AccountingParams params) {
			super(ReceiptsAction.this);
			Record record = getRecord();
			PendingCollectionsReport.bindClient(this, client, clientName);
			record.bind("FECHAINI", startDate);
			record.bind("FECHAFIN", endDate);
			record.bind("FECHA", date);
			record.bind("FORMATO", format);
			addCodeLookup(format, formatName, "FORRECIBOS", "Formato");
			setRequired("FECHAINI", "Vencimiento inicial");
			setRequired("FECHAFIN", "Vencimiento final");
			setRequired("FECHA", "Fecha de expedición");
			// The default due-date range runs from the params' period date 0 to period date 13.
			setDefault(startDate, params.periodDate(0));
			setDefault(endDate, params.periodDate(13));
			setDefault(date, XDate.CURRENT);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Cliente:", client, clientName);
			panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
			panel.addRow("Fecha de expedición:", date);
			panel.addRow("Formato:", format, formatName);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			// Arguments are passed in the procedure's parameter order: issue date, format, client,
			// first and last due date. The first value of the returned result is shown as the
			// count.
			Object count = CollectionsRunAction.call(getConnection(), "CALL RECIBOS_GENERAR (?,?,?,?,?)", date.getValue(), format.getObject(),
					client.getObject(), startDate.getValue(), endDate.getValue()).get(0);
			// If the call throws, this line is not reached and the dialog stays open with its
			// values.
			close();
			Dialogs.show(this, getTitle(), "Recibos generados: " + count, "Aceptar", Dialogs.INFORMATION);
		}
	}
}
