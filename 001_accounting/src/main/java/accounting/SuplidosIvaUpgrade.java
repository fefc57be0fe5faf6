/*
 * Adds VAT advances (suplidos) support, using one statement that the try block closes. PARIVA
 * drops several columns and gains two required references to CUENTAS. Both are set to one account:
 * "555" padded with zeros to the PARCONT movement level, created under "5550" when missing. IVAREP
 * and IVASOP then get a zero-filled SUPLIDOS amount, and FORIVAREP gets a text one.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SuplidosIvaUpgrade extends DbAccess {
	/**
	 * Añade a {@code PARIVA} las cuentas de suplidos de IVA repercutido y soportado y la columna
	 * {@code SUPLIDOS} a los libros de IVA.
	 */
	@Override
	public void upgrade() throws SQLException {
		try (Statement add = createStatement()) {
			addSuplidosPariva(add);
			addSuplidosColumn(add, "IVAREP", 45);
			addSuplidosColumn(add, "IVASOP", 43);
			addSuplidosCharColumn(add, "FORIVAREP", 17);
		}
	}

	private void addSuplidosPariva(Statement add) throws SQLException {
		add.executeUpdate("ALTER TABLE PARIVA (DROP TRIBCONFIG,DROP VRFTNUMINS,DROP VRFTFECHAFIN,"
				+ "DROP SIIAUTO,DROP SIIDIAS,DROP TBAIALTA,DROP TBAIBAJA,DROP TBAIQR,DROP TBAIEPILROE,"
				+ "ADD 18 IVAREPSPL CHAR(10) NOT NULL,ADD 19 IVASOPSPL CHAR(10) NOT NULL,"
				+ "ADD FOREIGN KEY (IVAREPSPL) REFERENCES CUENTAS,"
				+ "ADD FOREIGN KEY (IVASOPSPL) REFERENCES CUENTAS)");
		add.executeUpdate("COMMENT ON PARIVA.IVAREPSPL IS 'Suplidos de IVA repercutido'");
		add.executeUpdate("COMMENT ON PARIVA.IVASOPSPL IS 'Suplidos de IVA soportado'");

		// The account must exist in CUENTAS before the UPDATE, because both new columns are
		// foreign keys to CUENTAS.
		String cuenta = ensureSuplidosAccount(add);
		add.executeUpdate("UPDATE PARIVA SET IVAREPSPL='" + cuenta + "',IVASOPSPL='" + cuenta + "'");
	}

	/**
	 * Devuelve la cuenta "555" completada con ceros hasta el nivel de movimiento. Si no existe la
	 * crea, creando antes la acumuladora "5550" si falta.
	 */
	private String ensureSuplidosAccount(Statement add) throws SQLException {
		ResultSet rs = add.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
		rs.next();
		int nivmov = rs.getInt(1);
		StringBuilder bld = new StringBuilder("555");
		// For example, nivmov 8 gives "55500000". A level of 3 or less leaves "555".
		while (bld.length() < nivmov) {
			bld.append('0');
		}
		String accountCode = bld.toString();
		String accountName = "Partidas pendientes de aplicación";

		try (PreparedStatement query = prepareStatement("SELECT NIVEL FROM CUENTAS WHERE CODIGO=?")) {
			try (PreparedStatement insert = prepareInsertAccount()) {
				query.setObject(1, accountCode);
				// An existing account is returned as is, without checking its level or parent.
				if (query.executeQuery().next()) {
					return accountCode;
				}
				// "5550" is created at level 4 under "555" when absent, because findParentAccount
				// returns a 4-digit code without looking it up.
				query.setObject(1, "5550");
				if (!query.executeQuery().next()) {
					insert.setObject(1, "5550");
					insert.setObject(2, accountName);
					insert.setObject(3, 4);
					insert.setObject(4, "555");
					insert.executeUpdate();
				}

				insert.setObject(1, accountCode);
				insert.setObject(2, accountName);
				insert.setObject(3, nivmov);
				// The query statement is reused here to probe candidate parents.
				insert.setObject(4, findParentAccount(query, accountCode));
				insert.executeUpdate();
			}
		}
		return accountCode;
	}

	private PreparedStatement prepareInsertAccount() {
		StringBuilder bld = new StringBuilder();
		bld.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM" //
				+ ",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
		// Adds 14 debit/credit pairs, DEBE0..DEBE13 and HABER0..HABER13, all inserted as zero.
		// Both loops must keep the same count so that the columns and values match.
		for (int mes = 0; mes < 14; mes++) {
			bld.append(",DEBE" + mes + ",HABER" + mes);
		}
		bld.append(") VALUES (?,?,?,?,0,0,0,0,0,0");
		for (int mes = 0; mes < 14; mes++) {
			bld.append(",0,0");
		}
		bld.append(')');
		return prepareStatement(bld.toString());
	}

	/** Busca la cuenta acumuladora quitando dígitos por la derecha; la de 4 dígitos se da por válida. */
	private String findParentAccount(PreparedStatement query, String accountCode) throws SQLException {
		String padre = accountCode;
		do {
			// For "55500000", it tries "5550000", "555000" and "55500", and then returns "5550"
			// unchecked. A code already 4 characters or shorter throws.
			if (padre.length() <= 4) {
				throw new SQLException("No se ha encontrado una cuenta acumuladora para " + accountCode);
			}
			padre = padre.substring(0, padre.length() - 1);
			if (padre.length() == 4) {
				return padre;
			}
			query.setObject(1, padre);
		} while (!query.executeQuery().next());
		return padre;
	}

	private void addSuplidosColumn(Statement add, String tabla, int column) throws SQLException {
		add.executeUpdate(
				"ALTER TABLE " + tabla + " (ADD " + column + " SUPLIDOS DECIMAL(2) NOT NULL)");
		// Existing rows get an explicit 0 for the new NOT NULL column.
		add.executeUpdate("UPDATE " + tabla + " SET SUPLIDOS=0");
	}

	/**
	 * This method is public static, unlike the other helpers. It labels every existing row
	 * 'Suplidos'.
	 */
	public static void addSuplidosCharColumn(Statement add, String tabla, int column) throws SQLException {
		add.executeUpdate(
				"ALTER TABLE " + tabla + " (ADD " + column + " SUPLIDOS CHAR(30) NOT NULL)");
		add.executeUpdate("UPDATE " + tabla + " SET SUPLIDOS='Suplidos'");
	}
}
