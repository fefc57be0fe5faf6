/*
 * Creates payment orders and their payment lines, then adds IBAN and BIC columns to PROVEEDORES
 * and ACREEDORES through one helper that splices the table name into its SQL. All steps share one
 * statement, closed at the end.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class PaymentOrderMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			createPaymentOrderTables(st);
			addBankAccountColumns(st,"PROVEEDORES");
			addBankAccountColumns(st,"ACREEDORES");
		}
	}
	
	private void createPaymentOrderTables(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("CREATE TABLE ORDENESPAGO (");
		sql.append("CODIGO  INTEGER NOT NULL,");
		sql.append("FECHA   DATE NOT NULL,");
		sql.append("BANCO   INTEGER NOT NULL,");
		sql.append("ASIENTO INTEGER,");
		sql.append("FCARGO  DATE NOT NULL,");
		sql.append("PRIMARY KEY (CODIGO),");
		// Deleting the entry in ASIENTOS keeps the order and clears ASIENTO; the column is
		// nullable so this action can apply.
		sql.append("FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS ON DELETE SET NULL,");
		sql.append("FOREIGN KEY (BANCO) REFERENCES BANCOS,");
		sql.append("UNIQUE (BANCO,CODIGO))");
		st.executeUpdate(sql.toString());
		sql.setLength(0);
		sql.append("CREATE TABLE PAGOSORDEN (");
		sql.append("PAGO     INTEGER NOT NULL,");
		sql.append("ORDEN    INTEGER NOT NULL,");
		sql.append("FECHAVEN DATE NOT NULL,");
		sql.append("CONTIP   CHAR NOT NULL,");
		sql.append("CONCOD   INTEGER NOT NULL,");
		// PAGO alone is the key, so a payment from PAGOS belongs to at most one order.
		sql.append("PRIMARY KEY (PAGO),");
		sql.append("FOREIGN KEY (PAGO) REFERENCES PAGOS,");
		sql.append("FOREIGN KEY (ORDEN) REFERENCES ORDENESPAGO,");
		sql.append("FOREIGN KEY (CONTIP,CONCOD) REFERENCES CONTACTOS,");
		// Both UNIQUE constraints contain PAGO, so they only add keys by contact and due date
		// within an order.
		sql.append("UNIQUE (ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO),");
		sql.append("UNIQUE (ORDEN,FECHAVEN,CONTIP,CONCOD,PAGO))");
		st.executeUpdate(sql.toString());
	}
	
	private void addBankAccountColumns(Statement st, String table) throws SQLException {
		StringBuilder sql=new StringBuilder();
		// table is concatenated into the SQL unquoted, so it must be a plain table name.
		sql.append("ALTER TABLE ").append(table).append(" (");
		sql.append("ADD 15 CTAIBAN CHAR(34),");
		sql.append("ADD 16 CTABIC  CHAR(11))");
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON "+table+".CTAIBAN IS 'Cuenta bancaria: IBAN'");
		st.executeUpdate("COMMENT ON "+table+".CTABIC  IS 'Cuenta bancaria: BIC'");
	}
	
}
