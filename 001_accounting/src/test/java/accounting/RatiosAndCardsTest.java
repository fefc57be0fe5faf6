/*
 * Calls the accounting database procedures directly and checks their result rows by column
 * position. Each test first writes rows with exec, then runs a CALL through rows, passing dates
 * and an array as the extra arguments. The second test also creates two main databases under the
 * 31 server address and counts the companies across them.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import bd4.jdbc.ConnectionFactory;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.Test;

/**
 * Ratios por CALL (INF_RATIOS con los saldos de sus epígrafes, INF_RATIOS_RESUMEN), la ficha de amortización vigente
 * (AMORTIZ_SELECT) y la cuenta de obligados tributarios de las bases principales de una carpeta (OBLIGADOS_TRIBUTARIOS).
 */
class RatiosAndCardsTest {

	@Test
	void ratiosFromEpigraphBalances() throws Exception {
		try (Connection con = ServerDb.company("RATIOS", 2025)) {
			// Account 57200001 gets a 500 debit, and 70000001 gets a 2000 credit plus a 2000 debit
			// under concept 2. The epigraphs map the four-digit accounts 5720 and 7000, and
			// DEBEANT on 5720 puts 100 in the prior-year column.
			exec(con, "INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (1,'10-02-2025',1)",
				"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,CONCEP,ESDEBE,VALOR) VALUES (1,1,'10-02-2025','57200001',10,TRUE,500)",
				"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,CONCEP,ESDEBE,VALOR) VALUES (1,2,'10-02-2025','70000001',10,FALSE,2000)",
				"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,CONCEP,ESDEBE,VALOR) VALUES (1,3,'10-02-2025','70000001',2,TRUE,2000)",
				"UPDATE CUENTAS SET DEBEANT=100 WHERE CODIGO='5720'", "INSERT INTO BALANCES (CODIGO,NOMBRE) VALUES (1,'Balance')",
				"INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (1,'1','A','C','Tesorería')",
				"INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (1,'2','B','C','Ventas')",
				"INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (1,'1','A','5720')", "INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (1,'2','B','7000')",
				"INSERT INTO RATIOS (CODIGO,NOMBRE,FORMULA) VALUES (1,'Tesorería sobre ventas','A / B * 100')",
				"INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,'A',1,'1','A')",
				"INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,'B',1,'2','B')");
			XDate from = new XDate(20250101), to = new XDate(20251231);
			// Row 0 is epigraph A: column 5 holds the 500 of the year and column 6 the 100 set as
			// DEBEANT.
			List<List<Object>> ratio = rows(con, "CALL INF_RATIOS (1,?,?)", from, to);
			assertEquals(List.of("A", new BigDecimal("500.00"), new BigDecimal("100.00")), List.of(ratio.get(0).get(0), ratio.get(0).get(5), ratio.get(0).get(6)),
				"saldo deudor del ejercicio y del anterior");
			// Both 2000 movements hit 70000001, so a result of 2000 rather than a net 0 shows that
			// the concept-2 debit is left out.
			assertEquals(new BigDecimal("2000.00"), ratio.get(1).get(5), "saldo acreedor del grupo 2, sin la regularización");
			// compareTo ignores scale. The formula gives 500 / 2000 * 100 = 25.
			assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) ratio.get(2).get(5)), "la fórmula sobre los epígrafes");
			List<List<Object>> summary = rows(con, "CALL INF_RATIOS_RESUMEN (?,?,?)", from, to, XArray.valueOf(1));
			assertEquals(List.of("Tesorería sobre ventas", 3), List.of(summary.get(0).get(4), summary.get(0).get(11)));
			assertEquals(4, summary.size());
			// A start date before the fiscal year's first day is refused with an SQLException
			// carrying exactly this text.
			assertEquals("La fecha inicial no debe ser anterior a 01-01-2025.",
				assertThrows(java.sql.SQLException.class, () -> rows(con, "CALL INF_RATIOS (1,?,?)", new XDate(20241231), to)).getMessage());
		}
	}

	@Test
	void depreciationCardAndTaxSubjects() throws Exception {
		try (Connection con = ServerDb.company("FICHAS", 2025)) {
			exec(con, "INSERT INTO AMORTIP (CODIGO,NOMBRE) VALUES (1,'Maquinaria')", "INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (1,'Lineal')",
				"INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,ACUMULADA) VALUES (1,1,'Torno','01-01-2024',200)",
				"INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,COEF) VALUES (1,1,'01-01-2024',1,1000,0.1)");
			// Column 6 is the 1000 cost and column 20 is 1000 minus the 200 accumulated, 800.
			// Column 10 is the 10.00 derived from the coefficient 0.1.
			List<Object> card = rows(con, "CALL AMORTIZ_SELECT (1,1)").get(0);
			assertEquals(List.of("Torno", new BigDecimal("1000.00"), new BigDecimal("800.00"), new BigDecimal("10.00")),
				List.of(card.get(1), card.get(6), card.get(20), card.get(10)), "base, pendiente y vida útil");
		}
		// The home/31 folder is created on disk before the server connection for 31 is opened.
		new File("home/31").mkdirs();
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://31/", "DBA", "SQL")) {
			for (String db : new String[] { "OBLA", "OBLB" })
				try {
					exec(server, "DROP DATABASE " + db);
				} catch (java.sql.SQLException e) {
					// no existía
				}
			exec(server, "CREATE DATABASE OBLA", "CREATE DATABASE OBLB");
		}
		try (Connection a = ConnectionFactory.connect("jdbc:bd4://31/OBLA", "DBA", "SQL"); Connection b = ConnectionFactory.connect("jdbc:bd4://31/OBLB", "DBA", "SQL")) {
			// Both fresh databases get the "main" setup before companies are inserted.
			TestDb.run(a, "main");
			TestDb.run(b, "main");
			// OBLA's company 2 has no DNICIF, so OBLA contributes one company and OBLB one, giving
			// the expected count of 2 for folder "31".
			exec(a, "INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,VRFTNUMINS) VALUES (1,'Uno','B1','')", "INSERT INTO EMPRESAS (CODIGO,NOMBRE,VRFTNUMINS) VALUES (2,'Dos','')");
			exec(b, "INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,VRFTNUMINS) VALUES (1,'Tres','B3','')");
			assertTrue(rows(a, "CALL OBLIGADOS_TRIBUTARIOS ('CALCULAR')").contains(List.of("31", 2)), "empresas con NIF en las bases de la carpeta 31");
		}
	}
}
