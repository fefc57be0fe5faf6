/*
 * Sets the last date on which journal entries may be entered (PARCONT.FECHA13) through a dialog.
 * resetFields shows the current value, and checkDate rejects any new date that falls before the
 * end of period 12 or before the latest date in ASIENTOS. canSave asks for confirmation.
 * performAction then updates the row with CODIGO 1, commits, closes the dialog and reloads the
 * application.
 */
package accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Cambia la fecha máxima del ejercicio (PARCONT.FECHA13), la última en que se pueden introducir asientos
 * (JournalEntry). No puede ser anterior al fin del ejercicio (FECHA12), que es la que le deja el cierre, ni
 * dejar fuera asientos ya introducidos.
 */
public class MaxDateChangeAction extends BaseAction {

	final DateField previousDateField = new DateField();
	final DateField newDateField = new DateField();
	final AccountingParams config;

	public MaxDateChangeAction(AppContext app, AccountingParams config) {
		super(app, "Cambio de la fecha máxima");
		this.config = config;
		// The instance is not stored: building it hands this action to ActionDialog through the
		// super call.
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(MaxDateChangeAction.this);
			previousDateField.setEnabled(false);
			getRecord().bind("FECHA", newDateField);
			setRequired("FECHA", "Fecha máxima nueva");
			addValidator(newDateField, this::checkDate);

			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addField("Fecha máxima anterior:", previousDateField);
			fld.addField("Fecha máxima nueva:", newDateField);
			fld.setColumns(2);
			fld.addText("Pulse", 2);
			fld.setIcon(Icons.POINTER);
			fld.addText("para cambiar la fecha máxima . . .");
			getContentPane().add(fld);
		}

		@Override
		public void resetFields() {
			super.resetFields();
			// Shows the value of period 13 as it stands now, which is the one about to be
			// replaced.
			previousDateField.setValue(config.periodDate(13));
		}

		@SneakyThrows
		private void checkDate() {
			XDate date = newDateField.getValue();
			// An empty date passes here; setRequired reports it.
			if (date == null)
				return;
			XDate end = config.periodDate(12);
			if (date.compareTo(end) < 0)
				throw new ValidationException("La fecha máxima no puede ser anterior al fin del ejercicio, '" + end.getDMY() + "'.");
			// MAX over an empty table still returns one row with a null value, so last becomes
			// null and the check is skipped.
			try (PreparedStatement st = getConnection().prepareStatement("SELECT MAX(FECHA) FROM ASIENTOS")) {
				ResultSet rs = st.executeQuery();
				XDate last = rs.next() ? (XDate) rs.getObject(1) : null;
				if (last != null && date.compareTo(last) < 0)
					throw new ValidationException("Hay asientos posteriores a la fecha máxima: el último es del '" + last.getDMY() + "'.");
			}
		}

		@Override
		public boolean canSave() {
			return Confirmer.confirm(this);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			try (PreparedStatement st = getConnection().prepareStatement("UPDATE PARCONT SET FECHA13=? WHERE CODIGO=1")) {
				st.setObject(1, newDateField.getValue());
				st.executeUpdate();
			}
			// The commit comes before reload so that the reloaded parameters read the new FECHA13.
			getConnection().commit();
			close();
			getApp().reload();
		}
	}
}
