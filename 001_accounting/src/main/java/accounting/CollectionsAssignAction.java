/*
 * Dialog that assigns pending collections, for one client or all, within a due-date range, to a
 * management type and manager. performAction gathers the codes of the pending rows matching the
 * dialog's record. It sends them with the type and manager to the assignment procedure, then
 * closes and reports how many were sent.
 */
package accounting;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Asignación de cobros: los cobros pendientes de un cliente o de todos, con vencimiento entre dos fechas, pasan a
 * la gestión indicada: caja, banco, cobrador o reembolso (CALL COBROS_ASIGNAR, CollectionAssignment).
 */
public class CollectionsAssignAction extends BaseAction {

	final TextField client, clientName = new TextField(35), manager, managerName = new TextField(30);
	final DateField startDate = new DateField(), endDate = new DateField();
	/**
	 * The type combo comes from CollectionsRunAction, and a null type means cash, which needs no
	 * manager.
	 */
	final ComboField managementType = CollectionsRunAction.managementTypes();

	public CollectionsAssignAction(AppContext app, AccountingParams params) {
		super(app, "Asignación de cobros");
		client = new NumberField(params.getAdjustedLevel());
		manager = new NumberField(params.getAdjustedLevel());
		// The dialog is built here and reads the outer fields directly.
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(CollectionsAssignAction.this);
			PendingCollectionsReport.bindClient(this, client, clientName);
			getRecord().bind("FECHAINI", startDate);
			getRecord().bind("FECHAFIN", endDate);
			CollectionsRunAction.bindManager(this, managementType, manager, managerName);
			// A manager is required whenever a type is chosen, while with no type the manager
			// field may stay empty.
			addValidator(manager, () -> {
				if (managementType.getObject() != null && manager.getObject() == null)
					throw new ValidationException("Falta el dato: Gestión.");
			});
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Cliente:", client, clientName);
			panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
			panel.addRow("Asignar a:", managementType, manager, managerName);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			XArray codes = new XArray();
			// The first element of each pending row is the collection code. An empty selection
			// still calls the procedure and reports 0.
			for (Object row : CollectionsRunAction.pending(getConnection(), getRecord()))
				codes.add(((XArray) row).get(0));
			CollectionsRunAction.call(getConnection(), "CALL COBROS_ASIGNAR (?,?,?)", managementType.getObject(), manager.getObject(), codes);
			close();
			Dialogs.show(this, getTitle(), "Cobros asignados: " + codes.size(), "Aceptar", Dialogs.INFORMATION);
		}
	}
}
