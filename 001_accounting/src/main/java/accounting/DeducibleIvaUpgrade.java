/*
 * Replaces the IVA proration setting with a deducible percentage, using one statement that the try
 * block closes. PARIVA gains a required DEDUCIBLE column, filled from the old PRORRATA value, and
 * then loses PRORRATA. IVASSOP gains an optional DEDUCIBLE column.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeducibleIvaUpgrade extends DbAccess {
	/**
	 * Reemplaza el campo {@code PRORRATA} de {@code PARIVA} por {@code DEDUCIBLE} y añade
	 * {@code DEDUCIBLE} a {@code IVASSOP}.
	 */
	@Override
	public void upgrade() throws SQLException {
		try (Statement add = createStatement()) {
			addDeduciblePariva(add);
			addDeducibleIvasop(add);
		}
	}

	private void addDeduciblePariva(Statement add) throws SQLException {
		add.executeUpdate("ALTER TABLE PARIVA (ADD 35 DEDUCIBLE DECIMAL(2) NOT NULL)");
		add.executeUpdate("COMMENT ON PARIVA.DEDUCIBLE IS 'Prorrata IVA soportado deducible'");

		// PRORRATA is read here, before it is dropped at the end, so these steps cannot be
		// swapped. Only the CODIGO=1 row is read, yet the UPDATE writes that value to every row.
		ResultSet query = add.executeQuery("SELECT PRORRATA FROM PARIVA WHERE CODIGO=1");
		query.next();
		BigDecimal prorrata = query.getBigDecimal(1);
		// A zero prorrata falls back to Numbers.DEFAULT_DEDUCIBLE; 75 stays 75.
		if (prorrata.signum() == 0) {
			prorrata = Numbers.DEFAULT_DEDUCIBLE;
		}
		add.executeUpdate("UPDATE PARIVA SET DEDUCIBLE=" + prorrata);

		add.executeUpdate("ALTER TABLE PARIVA (DROP PRORRATA)");
	}

	private void addDeducibleIvasop(Statement add) throws SQLException {
		// This column is nullable, so existing IVASSOP rows need no value.
		add.executeUpdate("ALTER TABLE IVASSOP (ADD 13 DEDUCIBLE DECIMAL(2))");
		add.executeUpdate("COMMENT ON IVASSOP.DEDUCIBLE IS 'Prorrata IVA deducible'");
	}
}
