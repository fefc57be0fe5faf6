/*
 * Dialog that merges one client's pending collections within a due-date range into a new
 * collection. performAction collects the codes of the matching pending rows. It passes them with
 * the date, the group due date and the document to the grouping procedure, and reports the new
 * collection's code, which is the first value the call returns.
 */
package accounting;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Agrupación de cobros: los cobros pendientes de un cliente con vencimiento entre dos fechas se agrupan en uno
 * nuevo por su total, con el vencimiento y el documento indicados (CALL COBROS_AGRUPAR, CollectionGrouping).
 */
public class CollectionsGroupAction extends BaseAction {

	final TextField client, clientName = new TextField(35), document = new TextField(20);
	final DateField startDate = new DateField(), endDate = new DateField(), date = new DateField(), dueDate = new DateField();

	public CollectionsGroupAction(AppContext app, AccountingParams params) {
		super(app, "Agrupación de cobros");
		client = new NumberField(params.getAdjustedLevel());
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(CollectionsGroupAction.this);
			Record record = getRecord();
			PendingCollectionsReport.bindClient(this, client, clientName);
			record.bind("FECHAINI", startDate);
			record.bind("FECHAFIN", endDate);
			record.bind("FECHA", date);
			record.bind("FECHAVEN", dueDate);
			record.bind("DOCUMENTO", document);
			// Client, date and group due date are required, while the range and document may stay
			// empty.
			setRequired("CLIENTE", "Cliente");
			setRequired("FECHA", "Fecha");
			setRequired("FECHAVEN", "Vencimiento del grupo");
			// The date defaults to today.
			setDefault(date, XDate.CURRENT);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Cliente:", client, clientName);
			panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
			panel.addRow("Fecha:", date);
			panel.addRow("Vencimiento del grupo:", dueDate);
			panel.addRow("Documento:", document);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			XArray codes = new XArray();
			for (Object row : CollectionsRunAction.pending(getConnection(), getRecord()))
				codes.add(((XArray) row).get(0));
			// The first returned element is the new group's code, and the message counts the codes
			// that were sent.
			Object group = CollectionsRunAction.call(getConnection(), "CALL COBROS_AGRUPAR (?,?,?,?)", date.getValue(), dueDate.getValue(),
					document.getObject(), codes).get(0);
			close();
			Dialogs.show(this, getTitle(), codes.size() + " cobros agrupados en el cobro " + group + ".", "Aceptar", Dialogs.INFORMATION);
		}
	}
}
