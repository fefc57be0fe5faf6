package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Cierre del ejercicio: pide los argumentos del procedimiento del servidor (CERRAR_EJERCICIO, YearClosing) y lo
 * ejecuta en segundo plano mostrando sus mensajes. Con la cuenta de resultados se hacen los asientos de
 * regularización, cierre y apertura; sin ella sólo se crea el ejercicio siguiente. Si el ejercicio siguiente ya
 * existe, se repite el cierre sobre él.
 */
public class FiscalYearClosing extends BaseAction {

	final TextField accountField;
	final TextField accountNameField = new TextField(30);
	final CheckBox repeatOption = new CheckBox("Repetir el cierre (el ejercicio siguiente ya existe)");
	private final String procedure;

	public FiscalYearClosing(AppContext app, AccountingParams config, String procedure) {
		super(app, "Cierre del ejercicio");
		this.procedure = procedure;
		accountField = new TextField(config.getAccountLength());
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(FiscalYearClosing.this);
			accountNameField.setEnabled(false);
			addCodeLookup(accountField, accountNameField, "CUENTAS", "Cuenta de resultados");

			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addField("Cuenta de resultados:", accountField, accountNameField);
			fld.addComponent(repeatOption);
			fld.setColumns(2);
			fld.addText("Pulse", 2);
			fld.setIcon(Icons.POINTER);
			fld.addText("para cerrar el ejercicio actual . . .");
			getContentPane().add(fld);
		}

		@Override
		public boolean canSave() {
			return Confirmer.confirm(this);
		}

		@Override
		public void performAction() {
			close();
			new DatabaseTask(FiscalYearClosing.this) {
				@Override
				public void execute() throws SQLException {
					try (PreparedStatement stmt = getConnection().prepareStatement("CALL " + procedure + " (?,?)")) {
						stmt.setObject(1, accountField.getObject());
						stmt.setObject(2, repeatOption.getObject());
						ResultSet rset = stmt.executeQuery();
						while (isActive() && rset.next())
							publish(rset.getString(1));
					}
				}
			};
		}
	}
}
