/*
 * Drives the journal's stored procedures on a company database that is opened once for the class.
 * Entries and lines are posted and deleted through the form procedures, and the tests follow the
 * debit and credit totals those procedures carry into parent accounts, daily totals and the entry
 * itself. Further tests cover line ordering, entry renumbering, accumulation, review marks and
 * bulk import. The helpers wrap ServerDb so each assertion reads either a first result row or a
 * single amount. All tests share the connection, so rows left by one test stay visible to the
 * others.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.map;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Procedimientos del diario por CALL: los formularios de asientos y apuntes (FRM_ASIENTOS, FRM_APUNTES) con sus
 * acumulados, la ordenación de apuntes y la renumeración de asientos, la acumulación, el repaso y la importación.
 */
class LedgerProceduresTest {

	/**
	 * Set once in createCompany; every helper below needs it to have run first.
	 */
	private static Connection con;

	@BeforeAll
	static void createCompany() throws Exception {
		con = ServerDb.company("DIARIO", 2025);
	}

	/**
	 * Returns only the first result row, or null when the call yields none; used for CALLs whose
	 * outputs come back as one row.
	 */
	static List<Object> call(String sql, Object... params) throws SQLException {
		List<List<Object>> r = rows(con, sql, params);
		return r.isEmpty() ? null : r.get(0);
	}

	/**
	 * Runs FRM_ASIENTOS on ASIENTOS keyed by CODIGO: values carries the new fields, and old the
	 * key of an existing row, which is all a DELETE passes. On INSERT, the first column of the
	 * returned row is the assigned entry code.
	 */
	private static List<Object> entry(String op, XMap values, XMap old, Object flag) throws SQLException {
		return ServerDb.form(con, "FRM_ASIENTOS", op, "ASIENTOS", "CODIGO", values, old, flag);
	}

	/**
	 * The same for FRM_APUNTES on APUNTES, keyed by ASIENTO and LINEA; as asserted below, the
	 * returned row holds the key followed by the entry's current debit and credit totals.
	 */
	private static List<Object> line(String op, XMap values, XMap old, Object flag) throws SQLException {
		return ServerDb.form(con, "FRM_APUNTES", op, "APUNTES", "ASIENTO,LINEA", values, old, flag);
	}

	/**
	 * Casts the first column of the first row to BigDecimal; an empty result fails with an index
	 * exception rather than returning null.
	 */
	private static BigDecimal amount(String sql) throws SQLException {
		return (BigDecimal) rows(con, sql).get(0).get(0);
	}

	@Test
	void formsPostEntriesLinesAndTotals() throws Exception {
		// The new entry's code becomes ASIENTO for the lines that follow.
		Integer code = (Integer) entry("INSERT", map("FECHA", new XDate(20250115)), null, false).get(0);
		XMap debit = map("ASIENTO", code, "LINEA", 1, "FECHA", new XDate(20250115), "CUENTA", "57200001", "ESDEBE", true, "VALOR", new BigDecimal("100.00"));
		assertEquals(List.of(code, 1, new BigDecimal("100.00"), new BigDecimal("0.00")), line("INSERT", debit, null, null));
		XMap credit = map("ASIENTO", code, "LINEA", 2, "FECHA", new XDate(20250115), "CUENTA", "70000001", "ESDEBE", true, "VALOR", new BigDecimal("-100.00"));
		// ESDEBE is true, yet -100.00 is posted as a 100.00 credit, so the entry ends balanced at
		// 100.00 debit and 100.00 credit.
		assertEquals(List.of(code, 2, new BigDecimal("100.00"), new BigDecimal("100.00")), line("INSERT", credit, null, null), "un importe negativo pasa al haber");
		// The line's amount is rolled up into its ancestor accounts, from the one-digit 5 and the
		// four-digit 7000, and into ACUMDIA under the four-digit account 5720.
		assertEquals(new BigDecimal("100.00"), amount("SELECT DEBE1 FROM CUENTAS WHERE CODIGO='5'"), "acumula en las cuentas padre");
		assertEquals(new BigDecimal("100.00"), amount("SELECT HABER1 FROM CUENTAS WHERE CODIGO='7000'"));
		assertEquals(new BigDecimal("100.00"), amount("SELECT DEBE FROM ACUMDIA WHERE CUENTA='5720'"));

		line("DELETE", null, map("ASIENTO", code, "LINEA", 1), null);
		assertEquals(List.of(List.of(1, "70000001")), rows(con, "SELECT LINEA,CUENTA FROM APUNTES WHERE ASIENTO=?", code), "se renumeran las líneas siguientes");
		assertEquals(new BigDecimal("0.00"), amount("SELECT DEBE1 FROM CUENTAS WHERE CODIGO='57200001'"));
		assertEquals(new BigDecimal("0.00"), amount("SELECT DEBE FROM ASIENTOS WHERE CODIGO=" + code));
		// Deleting the entry must also remove its remaining line and take its 100.00 credit back
		// out of account 7000.
		entry("DELETE", null, map("CODIGO", code), false);
		assertEquals(List.of(), rows(con, "SELECT ASIENTO FROM APUNTES WHERE ASIENTO=?", code), "el asiento se borra con sus apuntes");
		assertEquals(new BigDecimal("0.00"), amount("SELECT HABER1 FROM CUENTAS WHERE CODIGO='7000'"));

		// A date in the year after the company's year is refused; the message shows that date as
		// day-month-year.
		SQLException bad = assertThrows(SQLException.class, () -> entry("INSERT", map("FECHA", new XDate(20260615)), null, false));
		assertTrue(bad.getMessage().contains("La fecha del asiento '15-06-2026' no es válida"), bad.getMessage());
		// A zero VALOR is rejected with its own message.
		bad = assertThrows(SQLException.class, () -> line("INSERT", map("ASIENTO", code, "LINEA", 2, "FECHA", new XDate(20250115), "CUENTA",
			"57200001", "ESDEBE", true, "VALOR", BigDecimal.ZERO), null, null));
		assertTrue(bad.getMessage().contains("No se puede insertar un apunte nulo."), bad.getMessage());
	}

	@Test
	void linesAreOrderedAndEntriesRenumberedByDate() throws Exception {
		// The codes are inserted out of date order: 11 carries the latest date and 12 the
		// earliest, so renumbering has to move them.
		exec(con, "INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (11,'20-02-2025',1)", "INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (12,'10-02-2025',1)",
			"INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (15,'15-02-2025',1)");
		// Each row gives a line number, an account and ESDEBE; the credit line goes first so that
		// ordering has to move it.
		String[][] lines = { { "1", "70000001", "FALSE" }, { "2", "57200001", "TRUE" }, { "3", "43000001", "TRUE" } };
		for (String[] l : lines)
			exec(con, "INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (11," + l[0] + ",'20-02-2025','" + l[1] + "'," + l[2] + ",10)");
		try (PreparedStatement call = con.prepareStatement("CALL APUNTES_ORDENAR (?)")) {
			call.setObject(1, 11);
			call.executeUpdate();
		}
		// APUNTES_ORDENAR puts the debit lines before the credit ones, sorts each group by account
		// and renumbers LINEA from 1.
		assertEquals(List.of(List.of(1, "43000001"), List.of(2, "57200001"), List.of(3, "70000001")),
			rows(con, "SELECT LINEA,CUENTA FROM APUNTES WHERE ASIENTO=11 ORDER BY LINEA"), "primero el debe, por cuenta");

		// Other tests add entries to the same database, so the count is taken beforehand instead
		// of being assumed.
		int before = rows(con, "SELECT CODIGO FROM ASIENTOS").size();
		try (PreparedStatement call = con.prepareStatement("CALL ASIENTOS_RENUMERAR")) {
			call.executeUpdate();
		}
		List<List<Object>> entries = rows(con, "SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY CODIGO");
		assertEquals(before, entries.size());
		// After ASIENTOS_RENUMERAR the codes run 1..n with no gaps, and dates never decrease as
		// the code grows.
		for (int i = 0; i < entries.size(); i++) {
			assertEquals(i + 1, entries.get(i).get(0), "números correlativos");
			assertTrue(i == 0 || ((XDate) entries.get(i - 1).get(1)).compareTo((XDate) entries.get(i).get(1)) <= 0, "por fecha");
		}
		// The three lines written for entry 11 must still join to that entry under its new code,
		// so APUNTES.ASIENTO is rewritten along with it.
		assertEquals(List.of(List.of(3)), rows(con, "SELECT COUNT FROM APUNTES,ASIENTOS A WHERE ASIENTO=A.CODIGO AND A.FECHA='20-02-2025'"),
			"los apuntes siguen a su asiento");
	}

	@Test
	void accumulateReviewAndImport() throws Exception {
		// Rows inserted by plain SQL bypass the form procedures, so nothing is accumulated until
		// APUNTE_ACUMULAR is called with the same line's fields.
		exec(con, "INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (90,'05-03-2025',1)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,CONCEP,ESDEBE,VALOR) VALUES (90,1,'05-03-2025','60000001',4,TRUE,40)");
		call("CALL APUNTE_ACUMULAR (90,?,'60000001',4,TRUE,40,FALSE,TRUE)", new XDate(20250305));
		// The 40 reaches the DEBE3 column of the top-level account 6 and the entry's DEBE.
		assertEquals(new BigDecimal("40.00"), amount("SELECT DEBE3 FROM CUENTAS WHERE CODIGO='6'"));
		assertEquals(new BigDecimal("40.00"), amount("SELECT DEBE FROM ASIENTOS WHERE CODIGO=90"));

		// Called with an account, APUNTES_REPASAR marks that account's lines as reviewed and
		// returns their total of 40.00; the six-argument form, with the entry, line and TRUE,
		// unmarks one line and returns 0.00.
		assertEquals(List.of(new BigDecimal("40.00")), call("CALL APUNTES_REPASAR ('60000001',FALSE)"));
		assertEquals(List.of(List.of(true)), rows(con, "SELECT REPASO FROM APUNTES WHERE ASIENTO=90"));
		assertEquals(List.of(new BigDecimal("0.00")), call("CALL APUNTES_REPASAR (90,1,'60000001',TRUE,40.00,TRUE)"), "desmarca el apunte");

		// The same statement is executed first with TRUE and then with the array of line arrays.
		try (PreparedStatement imp = con.prepareStatement("CALL APUNTES_IMPORTAR (?)")) {
			imp.setObject(1, true);
			imp.executeUpdate();
			XDate day = new XDate(20250310);
			// Each inner array holds an entry number, a date, an account, 'D' or 'H', an amount, a
			// counter account and further fields, including document F-7; the two lines make one
			// balanced entry.
			imp.setObject(1, XArray.valueOf(XArray.valueOf(7, day, "60000001", "D", new BigDecimal("25"), "40000001", 0, "F-7", null, null),
				XArray.valueOf(7, day, "40000001", "H", new BigDecimal("25"), "60000001", 0, "F-7", null, null)));
			imp.executeUpdate();
			assertEquals(List.of(List.of(new BigDecimal("25.00"), new BigDecimal("25.00"), 2)),
				rows(con, "SELECT A.DEBE,A.HABER,LINEA FROM APUNTES,ASIENTOS A WHERE ASIENTO=A.CODIGO AND DOCUM='F-7' AND NOT ESDEBE"));
			// An empty debit/credit type aborts the import, and the message names entry number 8.
			imp.setObject(1, XArray.valueOf(XArray.valueOf(8, day, "60000001", "", new BigDecimal("5"), null, null, null, null, null)));
			SQLException bad = assertThrows(SQLException.class, imp::executeUpdate);
			assertTrue(bad.getMessage().startsWith("Tipo de apunte erróneo en el asiento 8"), bad.getMessage());
		}
	}
}
