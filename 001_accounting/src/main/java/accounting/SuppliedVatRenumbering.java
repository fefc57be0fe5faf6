/*
 * Asks for a year and a series, confirms, and then renumbers that series' input VAT records in a
 * background database task. The task reports how many records the procedure renumbered.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Renumeración del IVA soportado: numera de nuevo, por su fecha de registro, los registros de una serie y año con
 * CALL IVASOP_RENUMERAR (InputVatRenumberer), en segundo plano.
 */
public class SuppliedVatRenumbering extends BaseAction {

	final NumberField yearField = new NumberField(4);
	final TextField seriesField = new TextField(2);
	private final TextField seriesName = new TextField(30);

	public SuppliedVatRenumbering(AppContext app, AccountingParams session) {
		super(app, "Renumeración del IVA soportado");
		new ActionDialog(this) {
			{
				seriesName.setEnabled(false);
				getRecord().bind("ANYO", yearField);
				getRecord().bind("SERIE", seriesField);
				setRequired("ANYO", "Año");
				setRequired("SERIE", "Serie");
				// The default year is the year of the session's period 0 date.
				setDefault(yearField, session.periodDate(0).getAnyo());
				addCodeLookup(seriesField, seriesName, "IVASSOP", "Serie");
				FormPanel2 panel = new FormPanel2();
				panel.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel.addField("Año:", yearField);
				panel.addField("Serie:", seriesField, seriesName);
				getContentPane().add(panel);
			}

			@Override
			public boolean canSave() {
				return Confirmer.confirm(this);
			}

			@Override
			public void performAction() {
				// The dialog is closed before the task starts, so the renumbering runs after the
				// form is gone.
				close();
				new DatabaseTask(SuppliedVatRenumbering.this) {
					@Override
					public void execute() throws SQLException {
						try (PreparedStatement st = getConnection().prepareStatement("CALL IVASOP_RENUMERAR (?,?)")) {
							VatListReport.setArgs(st, yearField.getObject(), seriesField.getObject());
							ResultSet rs = st.executeQuery();
							// The count is the first column of the first result row, or 0 if the
							// call returns no rows.
							publish((rs.next() ? rs.getInt(1) : 0) + " registros renumerados.");
						}
					}
				};
			}
		};
	}
}
