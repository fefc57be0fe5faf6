package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Modelo 200: pide el tipo de gravamen del impuesto sobre sociedades (el general, 25 %, por defecto) y muestra los
 * datos de la declaración que salen de la contabilidad del ejercicio (CALL MODELO_200, Form200), uno por línea.
 */
public class Form200Action extends BaseAction {

	final DecimalField rateField = new DecimalField(3, 2);

	public Form200Action(AppContext app, AccountingParams params) {
		super(app, "Modelo 200");
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(Form200Action.this);
			getRecord().bind("TIPO", rateField);
			setDefault(rateField, new BigDecimal("25.00"));
			setRequired("TIPO", "Tipo de gravamen");
			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addRow("Tipo de gravamen (%):", rateField);
			getContentPane().add(fld);
		}

		@Override
		public void performAction() {
			close();
			Object rate = rateField.getObject();
			MoneyFormat amount = new MoneyFormat(13, 2);
			new DatabaseTask(Form200Action.this) {
				@Override
				public void execute() throws SQLException {
					try (PreparedStatement st = TrialBalanceReport.prepare(getConnection(), "CALL MODELO_200 (?)", rate)) {
						ResultSet rs = st.executeQuery();
						while (rs.next())
							publish(rs.getString("CONCEPTO") + ": " + amount.format(rs.getBigDecimal("IMPORTE")));
					}
				}
			};
		}
	}
}
