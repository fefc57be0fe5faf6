package accounting;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Actualización de riesgos: los efectos remesados cuyo vencimiento más los días de riesgo de su banco no pasa de la
 * fecha indicada se dan por cobrados (CALL REMESAS_ACT_RIESGOS, RemittanceRiskJob).
 */
public class RemittanceRiskUpdate extends BaseAction {

	final DateField date = new DateField();

	public RemittanceRiskUpdate(AppContext app, AccountingParams params) {
		super(app, "Actualización de riesgos");
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(RemittanceRiskUpdate.this);
			getRecord().bind("FECHA", date);
			setRequired("FECHA", "Fecha");
			setDefault(date, XDate.CURRENT);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Efectos cobrados hasta:", date);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			Object count = CollectionsRunAction.call(getConnection(), "CALL REMESAS_ACT_RIESGOS (?)", date.getValue()).get(0);
			close();
			Dialogs.show(this, getTitle(), "Efectos cobrados: " + count, "Aceptar", Dialogs.INFORMATION);
		}
	}
}
