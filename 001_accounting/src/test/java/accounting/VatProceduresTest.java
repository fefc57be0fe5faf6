/*
 * Exercises the VAT stored procedures and the VatReport class against one company database that
 * all tests share through a single connection. Invoice rows are built as column maps by record,
 * sent through the FRM_IVA form by save, and then checked by reading tables or calling report
 * procedures through rows. Each test uses its own series, dates or years, since rows left by one
 * test stay visible to the others.
 */
package accounting;

import static accounting.ServerDb.map;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import bd4.jdbc.ConnectionFactory;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registros de IVA por CALL FRM_IVA (con asiento y vencimientos), la liquidación del modelo 303 (INF_IVA_303) y sus
 * reglas, los listados de IVA, la anulación (IVAREP_ANULAR) y la depuración (DEPURAR_IVA) con sus condiciones.
 */
class VatProceduresTest {

	/**
	 * Opened once in createCompany and shared by every test; it is not closed here.
	 */
	private static Connection con;

	@BeforeAll
	static void createCompany() throws Exception {
		con = ServerDb.company("IVA", 2025);
		// Adds sales series 'C' so that the series-C invoices saved by form303FromTheRegisteredVat
		// are accepted.
		exec(con, "INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG) VALUES ('C','Ventas 2','V')");
	}

	/** Un registro de IVA: las bases (tipo, base, cuota) en sus casillas y el resto de importes a cero. */
	private static XMap record(String table, int year, String series, Integer number, int day, String... buckets) {
		// CONTIP is 'C' for the IVAREP table and 'P' for any other; day is a yyyymmdd number used
		// for both the registration and document dates.
		XMap m = map("ANYO", year, "SERIE", series, "NUMERO", number, "CONTIP", table.equals("IVAREP") ? "C" : "P", "CONCOD", 1,
			"FECHAREG", new XDate(day), "FECHADOC", new XDate(day), "CAMBIO", BigDecimal.ONE, "FORMAPAGO", 1);
		for (String c : new String[] { "BASEEX", "PRONPAGO", "GASTOSF", "SUPLIDOS", "BASERET", "PORRET", "IMPRET" })
			m.put(c, BigDecimal.ZERO);
		for (int i = 1; i <= 5; i++)
			for (String p : new String[] { "POR", "BIM", "IMP" }) {
				// Buckets come in triples of rate, base and amount, and bucket i reads entries
				// 3(i-1) to 3(i-1)+2. For example, six strings fill VAT buckets 1 and 2 and leave
				// 3 to 5 at zero. Integer division ignores any incomplete trailing triple.
				m.put("IVA" + p + i, i <= buckets.length / 3 ? new BigDecimal(buckets[3 * (i - 1) + (p.equals("POR") ? 0 : p.equals("BIM") ? 1 : 2)]) : BigDecimal.ZERO);
				// Surcharge rate, base and amount are always zero in these records.
				m.put("REC" + p + i, BigDecimal.ZERO);
			}
		return m;
	}

	private static List<Object> save(String table, XMap values, boolean entry, String account, String base) throws SQLException {
		// With an entry, the details hold one line with the account, a null and the base. Without
		// one, details is null and account and base are ignored.
		XArray details = entry ? XArray.valueOf(XArray.valueOf(account, null, new BigDecimal(base))) : null;
		// The key is ANYO, SERIE, NUMERO, and a null NUMERO lets the procedure assign the next
		// number in the series. The third flag is false only for IVAREP.
		return ServerDb.form(con, "FRM_IVA", "INSERT", table, "ANYO,SERIE,NUMERO", values, null, XArray.valueOf(entry, true, !table.equals("IVAREP"), details));
	}

	@Test
	void registersPostEntryAndDues() throws Exception {
		// Bases 1000 + 200 give 1200, credited to 70000001, and VAT 210 + 20 gives 230, so the
		// customer is charged 1430.
		List<Object> result = save("IVAREP", record("IVAREP", 2025, "A", null, 20250120, "21", "1000.00", "210.00", "10", "200.00", "20.00"), true, "70000001", "1200");
		// The result starts with the key and then carries the entry code and the document text
		// "A.1".
		assertEquals(List.of(2025, "A", 1), result.subList(0, 3), "se numera en la serie");
		Integer entry = (Integer) result.get(3);
		assertEquals("A.1", result.get(4));
		assertEquals(List.of(List.of(new BigDecimal("1430.00"), new BigDecimal("1430.00"))), rows(con, "SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?", entry));
		// In line order, the customer debit comes first, then the income account, then one VAT
		// account per rate.
		assertEquals(List.of(List.of("43000001", true, new BigDecimal("1430.00")), List.of("70000001", false, new BigDecimal("1200.00")),
			List.of("47700021", false, new BigDecimal("210.00")), List.of("47700010", false, new BigDecimal("20.00"))),
			rows(con, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=? ORDER BY LINEA", entry));
		// One due is created for the full 1430 with status "0", falling on the registration date.
		assertEquals(List.of(List.of(new BigDecimal("1430.00"), "0", new XDate(20250120))),
			rows(con, "SELECT C.IMPORTE,C.SITUACION,C.FECHAVEN FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO AND NUMERO=1"));
		assertEquals(List.of(List.of(new BigDecimal("1430.00"))), rows(con, "SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=1"));

		// Year 2024 with a 2025 registration date must be rejected before anything is saved.
		SQLException bad = assertThrows(SQLException.class, () -> save("IVAREP", record("IVAREP", 2024, "A", null, 20250121, "21", "10.00", "2.10"), false, "70000001", "10"));
		assertTrue(bad.getMessage().startsWith("La fecha de registro '21-01-2025' no corresponde al ejercicio 2024."), bad.getMessage());

		// Annulling with TRUE records number 1 in IVANUL, deletes the entry and zeroes the pending
		// amount. Calling it with FALSE removes the IVANUL row again.
		rows(con, "CALL IVAREP_ANULAR (TRUE,2025,'A',1)");
		assertEquals(List.of(List.of(1)), rows(con, "SELECT NUMERO FROM IVANUL WHERE ANYO=2025 AND SERIE='A'"));
		assertEquals(List.of(), rows(con, "SELECT CODIGO FROM ASIENTOS WHERE CODIGO=?", entry), "se borra el asiento");
		assertEquals(List.of(List.of(new BigDecimal("0.00"))), rows(con, "SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=1"), "y los cobros");
		rows(con, "CALL IVAREP_ANULAR (FALSE,2025,'A',1)");
		assertEquals(List.of(), rows(con, "SELECT NUMERO FROM IVANUL"));
	}

	/** Filas del 303 (TIPO, TOTAL, BASE, PORCENT, IMPORTE) por su texto: tipo, base e importe. */
	private static List<List<Object>> boxes(List<List<Object>> rows, String text) {
		// Rows are matched on either the TIPO or the TOTAL column. The rate is normalised, so
		// 21.000 becomes "21", while a null rate on total rows stays null.
		ArrayList<List<Object>> found = new ArrayList<>();
		for (List<Object> r : rows)
			if (text.equals(r.get(0)) || text.equals(r.get(1)))
				found.add(Arrays.asList(r.get(3) == null ? null : ((BigDecimal) r.get(3)).stripTrailingZeros().toPlainString(), r.get(2), r.get(4)));
		return found;
	}

	@Test
	void form303FromTheRegisteredVat() throws Exception {
		save("IVAREP", record("IVAREP", 2025, "C", null, 20250210, "21", "500.00", "105.00", "4", "100.00", "4.00"), false, null, "0");
		save("IVASOP", record("IVASOP", 2025, "B", null, 20250211, "21", "300.00", "63.00"), false, null, "0");
		// The February 2025 range picks up only the two invoices saved just above.
		List<List<Object>> report = rows(con, "CALL INF_IVA_303 (?,?,FALSE)", new XDate(20250201), new XDate(20250228));
		List<List<Object>> general = boxes(report, "Régimen general");
		assertTrue(general.contains(List.of("21", new BigDecimal("500.00"), new BigDecimal("105.00"))), general.toString());
		assertTrue(general.contains(List.of("4", new BigDecimal("100.00"), new BigDecimal("4.00"))), general.toString());
		// Accrued VAT is 105 + 4 = 109.
		assertEquals(List.of(Arrays.asList(null, null, new BigDecimal("109.00"))), boxes(report, "Total  IVA DEVENGADO:"));
		assertEquals(List.of(List.of("21", new BigDecimal("300.00"), new BigDecimal("63.00"))), boxes(report, "Operaciones interiores corrientes"));
		// The result is 109 accrued minus 63 deductible, giving 46.
		assertEquals(List.of(Arrays.asList(null, null, new BigDecimal("46.00"))), boxes(report, "Total  RESULTADO RÉGIMEN GENERAL:"));
	}

	@Test
	void vatReportRules() throws Exception {
		VatReport report = new VatReport();
		report.close();
		BigDecimal rate2 = new BigDecimal("2");
		// A currency factor of 2 turns base 50.00 into 100.00 and amount 10.50 into 21.00.
		report.processLine(true, "F", "V", "N", false, false, false, false, false, false, rate2, new BigDecimal("50.00"), new BigDecimal("21.000"),
			new BigDecimal("10.50"), false);
		// Type "X" is a rectification, so its 40.00 base and 4.00 amount are reported negated.
		report.processLine(true, "X", "V", "N", false, false, false, false, false, false, BigDecimal.ONE, new BigDecimal("40.00"), new BigDecimal("10"),
			new BigDecimal("4.00"), false);
		// An intra-community purchase of 80.00 at 21 % is booked both as accrued and as deductible
		// VAT.
		report.processLine(false, "F", "C", "I", false, false, false, false, false, false, BigDecimal.ONE, new BigDecimal("80.00"), new BigDecimal("21"),
			new BigDecimal("16.80"), false);
		report.processLine(true, "F", "V", "N", false, false, false, false, false, false, BigDecimal.ONE, new BigDecimal("20.00"), new BigDecimal("5.00"),
			new BigDecimal("1.00"), false);
		SQLException bad = assertThrows(SQLException.class, () -> report.processLine(true, "F", "V", "N", false, false, false, false, false, false,
			BigDecimal.ONE, new BigDecimal("10"), new BigDecimal("7"), new BigDecimal("0.70"), false));
		assertEquals("Tipo de IVA no permitido: 7", bad.getMessage());
		report.buildReport();
		ArrayList<List<Object>> rows = new ArrayList<>();
		// nextRow returns null after the last row. Columns 1 to 5 are copied so that boxes can
		// read them from index 0.
		for (SQLRow r; (r = report.nextRow()) != null;)
			rows.add(Arrays.asList(r.get(1), r.get(2), r.get(3), r.get(4), r.get(5)));
		assertTrue(boxes(rows, "Régimen general").contains(List.of("21", new BigDecimal("100.00"), new BigDecimal("21.00"))), "la base en moneda extranjera se convierte");
		assertTrue(boxes(rows, "Régimen general").contains(List.of("5", new BigDecimal("20.00"), new BigDecimal("1.00"))), "el tipo reducido del 5 %");
		assertEquals(List.of(List.of("10", new BigDecimal("-40.00"), new BigDecimal("-4.00"))), boxes(rows, "Modificación bases y cuotas"), "la rectificación resta");
		assertEquals(List.of(List.of("21", new BigDecimal("80.00"), new BigDecimal("16.80"))), boxes(rows, "Adquisiciones intracomunitarias de bienes y servicios"));
		// Accrued VAT is 21.00 + 1.00 + 16.80 - 4.00 = 34.80.
		assertEquals(List.of(Arrays.asList(null, null, new BigDecimal("34.80"))), boxes(rows, "Total  IVA DEVENGADO:"));
		// The result is 34.80 minus the deductible 16.80, giving 18.00.
		assertEquals(List.of(Arrays.asList(null, null, new BigDecimal("18.00"))), boxes(rows, "Total  RESULTADO RÉGIMEN GENERAL:"),
			"la adquisición intracomunitaria se devenga y se deduce");
	}

	@Test
	void listingsAndPurge() throws Exception {
		String insert = "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,IVABIM1,IVAPOR1,IVAIMP1) VALUES ";
		// Direct inserts skip FRM_IVA. Invoice 2025/C/90 is linked through IVAREPR as rectifying
		// 2024/A/2.
		exec(con, insert + "(2024,'A',1,1,'05-01-2024','05-01-2024',100,21,21)", insert + "(2024,'A',2,1,'06-01-2024','06-01-2024',50,21,10.5)",
			insert + "(2025,'C',90,1,'06-03-2025','06-03-2025',-50,21,-10.5)", "INSERT INTO IVAREPR (ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO) VALUES (2025,'C',90,2024,'A',2)");

		List<List<Object>> listing = rows(con, "CALL INF_IVA ('IVAREP',?,?,NULL,NULL,NULL,FALSE,NULL)", new XDate(20240101), new XDate(20241231));
		assertEquals("A : Ventas", listing.get(0).get(0));
		// Column 9 is filled once per invoice, and only the two 2024 invoices fall in the range.
		assertEquals(2, listing.stream().filter(r -> r.get(9) != null).count(), "una fila por factura");
		SQLException bad = assertThrows(SQLException.class, () -> rows(con, "CALL INF_IVA ('',?,?,NULL,NULL,NULL,FALSE,NULL)", new XDate(20240101), new XDate(20241231)));
		assertEquals("Tipo de informe no válido.", bad.getMessage());

		exec(con, "INSERT INTO SYS.USERS (LOGIN,USERGROUP,NAME,PASSWD) VALUES ('ANA','USER','Ana','clave')");
		// The procedure refuses a user in group USER.
		try (Connection ana = ConnectionFactory.connect("jdbc:bd4://IVA_2025_1", "ANA", "clave")) {
			bad = assertThrows(SQLException.class, () -> rows(ana, "CALL DEPURAR_IVA (2024,'C',NULL)"));
			assertEquals("Este proceso sólo está permitido para DBA y ADMIN.", bad.getMessage());
		}
		// The current year 2025 cannot be purged.
		bad = assertThrows(SQLException.class, () -> rows(con, "CALL DEPURAR_IVA (2025,'C',NULL)"));
		assertEquals("Sólo se pueden depurar datos de ejercicios anteriores.", bad.getMessage());
		rows(con, "CALL DEPURAR_IVA (2024,'C',NULL)");
		// Invoice 1 is removed, while invoice 2 survives because a 2025 invoice rectifies it.
		assertEquals(List.of(List.of(2024, 2)), rows(con, "SELECT ANYO,NUMERO FROM IVAREP WHERE ANYO=2024"), "la factura rectificada se conserva");
		assertFalse(rows(con, "SELECT NUMERO FROM IVAREP WHERE ANYO=2025").isEmpty());
	}
}
