/*
 * Tests CERRAR_EJERCICIO on a fresh 2024 company. The helper entry posts balanced two-line entries
 * through the FRM_ASIENTOS and FRM_APUNTES forms, and lines reads the postings of one entry
 * concept sorted by account. The test posts two 2024 entries and one dated 2025, and shows that an
 * unfinished depreciation card blocks closing. It then closes the year and checks the
 * regularisation, closing and blocking dates, and the refusal of a second close. Finally it opens
 * the new CIERRE_2025_1 database and the company's main database to check the opening entry, the
 * moved entry and the carried sums.
 */
package accounting;

import static accounting.ServerDb.map;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import bd4.jdbc.ConnectionFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import lib.util.XDate;
import org.junit.jupiter.api.Test;

/**
 * CERRAR_EJERCICIO: crea la base de datos del ejercicio siguiente con los asientos de regularización y cierre en el
 * que se cierra y el de apertura en el nuevo, que recibe los asientos posteriores al cierre y las sumas anteriores.
 */
class YearClosingTest {

	private static void entry(Connection con, int day, String debit, String credit, String amount) throws SQLException {
		Integer code = (Integer) ServerDb.form(con, "FRM_ASIENTOS", "INSERT", "ASIENTOS", "CODIGO", map("FECHA", new XDate(day)), null, false).get(0);
		int line = 1;
		for (String account : new String[] { debit, credit })
			ServerDb.form(con, "FRM_APUNTES", "INSERT", "APUNTES", "ASIENTO,LINEA", map("ASIENTO", code, "LINEA", line++, "FECHA", new XDate(day),
				"CUENTA", account, "ESDEBE", account.equals(debit), "VALOR", new BigDecimal(amount)), null, null);
	}

	/**
	 * Joins postings to their entries and filters on the entry's concept. The assertions use
	 * concepts 2 and 3 in the closed year and 1 in the new one.
	 */
	private static List<List<Object>> lines(Connection con, int concept) throws SQLException {
		return rows(con, "SELECT CUENTA,ESDEBE,VALOR,A.FECHA FROM APUNTES,ASIENTOS A WHERE ASIENTO=A.CODIGO AND CONCEP=? ORDER BY CUENTA", concept);
	}

	@Test
	void closesTheYearIntoANewDatabase() throws Exception {
		try (Connection old = ServerDb.company("CIERRE", 2024)) {
			// Cash 57200001 ends 2024 at 1000.00 - 300.00 = 700.00. Income 1000.00 less expense
			// 300.00 gives the 700.00 profit that goes to 12900000. The 2025-01-10 entry belongs
			// to the next year.
			entry(old, 20240315, "57200001", "70000001", "1000.00");
			entry(old, 20240620, "60000001", "57200001", "300.00");
			entry(old, 20250110, "57200001", "70000001", "50.00");
			exec(old, "INSERT INTO AMORTIP (CODIGO,NOMBRE) VALUES (1,'Maquinaria')", "INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (1,'Lineal')",
				"INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,FECHAFIN) VALUES (1,1,'Torno','01-01-2024','30-06-2024')",
				"INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,COEF) VALUES (1,1,'01-01-2024',1,1000,0.1)");
			// The card's end date of 30-06-2024 is before the year end, so closing stops with the
			// card key "1:1".
			SQLException pending = assertThrows(SQLException.class, () -> rows(old, "CALL CERRAR_EJERCICIO ('12900000',FALSE)"));
			assertEquals("La ficha de amortización '1:1' no está amortizada hasta 31-12-2024", pending.getMessage());
			exec(old, "UPDATE AMORTIZ SET FECHAFIN='31-12-2024'");
			rows(old, "CALL CERRAR_EJERCICIO ('12900000',FALSE)");

			// Regularisation debits income by 1000.00 and credits expense by 300.00. Account
			// 12900000 takes the 700.00 difference on the credit side.
			assertEquals(List.of(List.of("12900000", false, new BigDecimal("700.00"), new XDate(20241231)), List.of("60000001", false, new BigDecimal("300.00"),
				new XDate(20241231)), List.of("70000001", true, new BigDecimal("1000.00"), new XDate(20241231))), lines(old, 2), "regularización de 6 y 7");
			assertEquals(List.of(List.of("12900000", true, new BigDecimal("700.00"), new XDate(20241231)), List.of("57200001", false, new BigDecimal("700.00"),
				new XDate(20241231))), lines(old, 3), "cierre");
			// The entry dated after the year end is moved out of the closed database.
			assertEquals(List.of(), rows(old, "SELECT CODIGO FROM ASIENTOS WHERE FECHA>'31-12-2024'"), "los asientos del ejercicio siguiente salen");
			assertEquals(List.of(List.of(new XDate(20241231), new XDate(20241231))), rows(old, "SELECT FECHA13,FECHABLOQ FROM PARCONT"));
			SQLException again = assertThrows(SQLException.class, () -> rows(old, "CALL CERRAR_EJERCICIO ('12900000',FALSE)"));
			assertEquals("El ejercicio 2024 ya está cerrado.", again.getMessage());
		}
		try (Connection next = ConnectionFactory.connect("jdbc:bd4://CIERRE_2025_1", "DBA", "SQL");
				Connection main = ConnectionFactory.connect("jdbc:bd4://CIERRE", "DBA", "SQL")) {
			// The main database lists one row per year for company 1.
			assertEquals(List.of(List.of(1, 2024), List.of(1, 2025)), rows(main, "SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY ANYO"));
			assertEquals(List.of(List.of("12900000", false, new BigDecimal("700.00"), new XDate(20250101)), List.of("57200001", true, new BigDecimal("700.00"),
				new XDate(20250101))), lines(next, 1), "apertura");
			// The opening entry takes code 1, and the moved 2025 entry is renumbered 2.
			assertEquals(List.of(List.of(1, new XDate(20250101)), List.of(2, new XDate(20250110))), rows(next, "SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY CODIGO"));
			// Cash carries 700.00 opening and 50.00 January debit in the new year. The previous
			// year's debit sum of 1000.00 and credit sum of 300.00 are kept.
			assertEquals(List.of(List.of(new BigDecimal("700.00"), new BigDecimal("50.00"), new BigDecimal("1000.00"), new BigDecimal("300.00"))),
				rows(next, "SELECT DEBE0,DEBE1,DEBEANT,HABERANT FROM CUENTAS WHERE CODIGO='57200001'"), "acumulados del nuevo ejercicio y sumas del anterior");
			assertEquals(List.of(List.of(new XDate(20250101), new XDate(20251231))), rows(next, "SELECT FECHA0,FECHA12 FROM PARCONT"));
		}
	}
}
