/*
 * Sets up one company with an issued invoice posted to entry 5 and a cash-basis received invoice
 * linked to two payments. It then checks the stored procedures behind the VAT listings: register
 * rows, invoice data, prorata lines, the requirement and 347 consumption work data, the document
 * of an entry, company data and the contact-type filter. The shared connection is opened once in
 * createCompany, and both tests read the rows inserted there. The extra invoice added inside
 * listingsOfTheRegisteredVat is deleted in a finally block, so the type-filter counts in the other
 * test hold whichever test runs first.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Los listados de IVA y consultas por CALL sobre una factura emitida (con asiento) y una recibida en criterio de caja
 * pagada en parte: libro registro, datos de factura, prorratas, requerimiento, consumos del 347, documento de un
 * asiento, datos de la empresa y el filtro de contactos por tipos.
 */
class VatListingsTest {

	/**
	 * Set once by createCompany before any test; every test queries through it and relies on the
	 * rows inserted there.
	 */
	private static Connection con;

	@BeforeAll
	static void createCompany() throws Exception {
		con = ServerDb.company("LISTADOS", 2025);
		// Entry 5 is inserted before invoice A/1, whose ASIENTO points at it; ASIENTOS_DOCUMENTO
		// (5) later maps it back. B/1 has RECC true and is joined through PAGOSIVA to two payments
		// of 2420 each, which together equal its 4000 + 840. Format '1', with its logo and
		// letterhead rows, serves INF_IVAREP_FACTURAS, and customer 1 is put in type 7 for the
		// INF_IVA filter.
		exec(con, "INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (5,'10-02-2025',1)",
			"INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,IVABIM1,IVAPOR1,IVAIMP1,FORMAPAGO,ASIENTO)"
				+ " VALUES (2025,'A',1,1,'10-02-2025','10-02-2025','F-1',1000,21,210,1,5)",
			"INSERT INTO IVASOP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,NOMBREF,CODPAIS,DNICIF,FECHAREG,FECHADOC,IVABIM1,IVAPOR1,IVAIMP1,RECC,FORMAPAGO)"
				+ " VALUES (2025,'B',1,'P',1,'Proveedor SL','ES','B22222222','11-02-2025','11-02-2025',4000,21,840,TRUE,1)",
			"INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,FECHAPAG,IMPORTE,SITUACION) VALUES (1,'P',1,'20-02-2025','20-02-2025',2420,'2')",
			"INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,IMPORTE,SITUACION) VALUES (2,'P',1,'20-03-2025',2420,'0')",
			"INSERT INTO PAGOSIVA (ANYO,SERIE,NUMERO,PAGO) VALUES (2025,'B',1,1)", "INSERT INTO PAGOSIVA (ANYO,SERIE,NUMERO,PAGO) VALUES (2025,'B',1,2)",
			"INSERT INTO TIPOSRET (CODIGO,NOMBRE) VALUES (1,'IRPF')", "INSERT INTO LOGOTIPOS (CODIGO) VALUES (1)", "INSERT INTO MEMBRETES (CODIGO) VALUES (1)",
			"INSERT INTO FORIVAREP (CODIGO,LOGOTIPO,MEMBRETE,TITULO) VALUES ('1',1,1,'Factura')",
			"INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES (7,'Mayoristas')", "INSERT INTO CLITIPOS (TIPO,CLIENTE) VALUES (7,1)");
	}

	@Test
	void listingsOfTheRegisteredVat() throws Exception {
		XDate from = new XDate(20250101), to = new XDate(20250331);
		// Columns are read by position: 6 name, 16 series.number, 20 base, 22 quota, 26 total, so
		// 1000 + 210 gives 1210.00.
		List<Object> book = rows(con, "CALL INF_IVA_REGISTRO (?,?,'IVAREP',FALSE)", from, to).get(0);
		assertEquals(List.of("Cliente Uno", "A.1", new BigDecimal("1000.00"), new BigDecimal("210.00"), new BigDecimal("1210.00")),
			List.of(book.get(6), book.get(16), book.get(20), book.get(22), book.get(26)));
		List<Object> invoice = rows(con, "CALL INF_IVAREP_FACTURAS (2025,'A',1,'C',1,1,1)").get(0);
		assertEquals(List.of("Cliente Uno", "Contado", new BigDecimal("1210.00")), List.of(invoice.get(0), invoice.get(10), invoice.get(22)));
		// A/2 carries CAMBIO 2, so its 100 + 21 = 121 is expected as 242.00 in column 22.
		exec(con, "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,CAMBIO,IVABIM1,IVAPOR1,IVAIMP1,FORMAPAGO)"
			+ " VALUES (2025,'A',2,1,'12-02-2025','12-02-2025',2,100,21,21,1)");
		try {
			assertEquals(new BigDecimal("242.00"), rows(con, "CALL INF_IVAREP_FACTURAS (2025,'A',2,'C',1,1,1)").get(0).get(22), "al cambio de la factura");
		} finally {
			// Removed even when the assertion fails, so the type-filter test still sees only A/1
			// in series A.
			exec(con, "DELETE FROM IVAREP WHERE ANYO=2025 AND SERIE='A' AND NUMERO=2");
		}
		// The only prorata row is B/1: base 4000.00, quota 840.00, with the remaining amounts
		// zero.
		assertEquals(List.of(List.of("B", 1, new XDate(20250211), new BigDecimal("4000.00"), new BigDecimal("0.00"), new BigDecimal("840.00"), BigDecimal.ZERO)),
			rows(con, "CALL INF_IVASOP_PRORRATAS (?,?)", from, to));

		try (PreparedStatement call = con.prepareStatement("CALL INF_IVA_REQUERIMIENTO (?)")) {
			// The first call, with year and book, builds the data; the second, with an empty
			// array, returns it, and IMPORTE 4840 is B/1's 4000 + 840.
			call.setObject(1, XArray.valueOf(2025, "IVASOP"));
			call.executeUpdate();
			call.setObject(1, new XArray());
			ResultSet rs = call.executeQuery();
			assertTrue(rs.next());
			assertEquals(List.of("Proveedor SL", new BigDecimal("4840")), List.of(rs.getObject("NOMBRE"), rs.getObject("IMPORTE")));
		}
		try (PreparedStatement call = con.prepareStatement("CALL INF_IVA_CONSUMOS (?)")) {
			// Only the period, the 'P' subject type and 347 are given; the call fills the
			// #CONSUMOS work table read below.
			call.setObject(1, XArray.valueOf(from, to, "P", null, null, null, null, 347, null, false, false, null));
			call.executeUpdate();
		}
		// CONSUMO is B/1's full 4840.00, while TOTALRECC 2420.00 matches the one payment row
		// registered with a payment date.
		assertEquals(List.of(List.of("B22222222", new BigDecimal("4840.00"), new BigDecimal("2420.00"))), rows(con, "SELECT DNICIF,CONSUMO,TOTALRECC FROM #CONSUMOS"),
			"el 347 suma la compra y, por criterio de caja, el pago realizado");
	}

	@Test
	void documentCompanyAndContactTypes() throws Exception {
		assertEquals(List.of(List.of("IVAREP", "ANYO,SERIE,NUMERO", XArray.valueOf(2025, "A", 1))), rows(con, "CALL ASIENTOS_DOCUMENTO (5)"));
		assertEquals("Empresa de prueba", rows(con, "CALL GET_EMPRESA").get(0).get(1));
		String listing = "CALL INF_IVA ('IVAREP',?,?,NULL,'C',NULL,?,?)";
		XDate from = new XDate(20250101), to = new XDate(20251231);
		// With type 7 included, three rows come back, and excluding the type (true) leaves none,
		// since customer 1 has the only invoice.
		assertEquals(3, rows(con, listing, from, to, false, XArray.valueOf(7)).size(), "cabecera de la serie, la factura del cliente del tipo y el total por tipo");
		assertEquals(List.of(), rows(con, listing, from, to, true, XArray.valueOf(7)), "excluyendo el tipo no queda ninguna");
	}
}
