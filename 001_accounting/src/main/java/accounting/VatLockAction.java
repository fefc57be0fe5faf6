package accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Bloqueo del registro de IVA: cambia la fecha hasta la que no se pueden dar de alta, modificar ni borrar registros de
 * IVA, con CALL IVA_BLOQUEAR (VatLock); sin fecha nueva se quita el bloqueo. Hacer retroceder el bloqueo o quitarlo
 * se confirma.
 */
public class VatLockAction extends BaseAction {

	final DateField previousLockField = new DateField();
	final DateField newLockField = new DateField();
	final AccountingParams session;

	public VatLockAction(AppContext app, AccountingParams session) {
		super(app, "Bloqueo del registro de IVA");
		this.session = session;
		new ActionDialog(this) {
			{
				previousLockField.setEnabled(false);
				getRecord().bind("FECHA", newLockField);
				FormPanel2 panel = new FormPanel2();
				panel.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel.addField("Fecha de bloqueo anterior:", previousLockField);
				panel.addField("Fecha de bloqueo nueva:", newLockField);
				getContentPane().add(panel);
			}

			@Override
			public void resetFields() {
				super.resetFields();
				// The current lock date is read again from the session parameters on every reset.
				previousLockField.setValue(VatLockAction.this.session.getTaxParams().getLockDate());
			}

			@Override
			public boolean canSave() {
				XDate previous = previousLockField.getValue(), date = newLockField.getValue();
				// An empty new date with no current lock has nothing to remove and does not save.
				// With a lock in place, removing it must be confirmed.
				if (date == null)
					return previous != null && Dialogs.ask(this, "Atención", "¿Desea anular el bloqueo del registro de IVA?", "Sí", "No", Dialogs.QUESTION);
				// Only an earlier date asks for confirmation; the same or a later date saves
				// directly.
				if (previous != null && date.compareTo(previous) < 0)
					return Dialogs.ask(this, "Atención", "¿Desea hacer retroceder la fecha de bloqueo del registro de IVA a '" + date.getDMY() + "'?",
						"Sí", "No", Dialogs.QUESTION);
				return true;
			}

			@Override
			public void performAction() throws IOException, SQLException {
				try (PreparedStatement st = getConnection().prepareStatement("CALL IVA_BLOQUEAR (?)")) {
					st.setObject(1, newLockField.getValue());
					st.executeUpdate();
				}
				// The change is committed before the application reloads, so the reloaded
				// parameters see the new lock date.
				getConnection().commit();
				close();
				getApp().reload();
			}
		};
	}
}
