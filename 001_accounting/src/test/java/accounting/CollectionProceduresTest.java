/*
 * Calls the collection and payment stored procedures directly on one company database, created
 * once for the class. receipt inserts a pending collection for client 1 through the FRM_COBROS
 * form procedure and returns its code, and pending reads that client's outstanding total from
 * PAGOSPDT. The first test posts collections, posts a returned bill and remits one. The second
 * builds cheque letters and then purges 2024 collections, payments and mail sends. Both tests use
 * the same connection, so rows left by one are visible to the other.
 */
package accounting;

import static accounting.ServerDb.map;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cobros y pagos por CALL: el formulario de cobros (FRM_COBROS), su realización con asiento (COBROS_REALIZAR), las
 * remesas (REMESAS_REALIZAR), las cartas de talones (INF_TALONARIO_CARTAS) y las depuraciones de cobros, pagos y envíos
 * de e-mail con sus condiciones.
 */
class CollectionProceduresTest {

	/**
	 * Shared by both tests; it is opened once in createCompany and not closed here.
	 */
	private static Connection con;

	@BeforeAll
	static void createCompany() throws Exception {
		con = ServerDb.company("COBRO", 2025);
	}

	/**
	 * Reads the first column of the first row, so it fails with an index error when client 1 has
	 * no pending row.
	 */
	private static BigDecimal pending() throws SQLException {
		return (BigDecimal) rows(con, "SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=1").get(0).get(0);
	}

	private static Integer receipt(String amount) throws SQLException {
		// Each call adds a pending collection (SITUACION "0") due 28-02-2025 with document "F-"
		// plus the amount, e.g. "F-120.00". The first value returned by the form call is the new
		// CODIGO.
		return (Integer) ServerDb.form(con, "FRM_COBROS", "INSERT", "COBROS", "CODIGO", map("CLIENTE", 1, "FECHAVEN", new XDate(20250228),
			"FECHADOC", new XDate(20250201), "DOCUMENTO", "F-" + amount, "IMPORTE", new BigDecimal(amount), "FORMAPAGO", 1, "SITUACION", "0",
			"CAMBIO", BigDecimal.ONE), null, null).get(0);
	}

	@Test
	void receiptsArePostedAndRemitted() throws Exception {
		Integer first = receipt("120.00"), second = receipt("80.00");
		// 120.00 + 80.00 = 200.00 pending for client 1.
		assertEquals(new BigDecimal("200.00"), pending());

		// The two bound parameters are the posting date and an array of triples: collection code,
		// 1, and the amount the caller expects the collection to have.
		String post = "CALL COBROS_REALIZAR ('B',1,?,TRUE,10,'57200001',?)";
		// The expected 99.00 does not match the stored 120.00, so the whole posting is refused
		// with the "changed" message.
		SQLException bad = assertThrows(SQLException.class, () -> rows(con, post, new XDate(20250310), XArray.valueOf(XArray.valueOf(first, 1, new BigDecimal("99.00")))));
		assertEquals("Algún cobro de la selección ha cambiado.", bad.getMessage());
		rows(con, post, new XDate(20250310), XArray.valueOf(XArray.valueOf(first, 1, new BigDecimal("120.00"))));
		// With the matching amount the collection becomes paid ("2") with the posting date as
		// FECHAPAG, and pending drops to 200 − 120 = 80.
		assertEquals(List.of(List.of("2", new XDate(20250310))), rows(con, "SELECT SITUACION,FECHAPAG FROM COBROS WHERE CODIGO=?", first));
		assertEquals(new BigDecimal("80.00"), pending());
		// The group's entry credits the client account 43000001 and debits the counterpart
		// 57200001, each for 120.00, in line order.
		assertEquals(List.of(List.of("43000001", false, new BigDecimal("120.00")), List.of("57200001", true, new BigDecimal("120.00"))),
			rows(con, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES,GCOBROS G,COBROSG S WHERE ASIENTO=G.ASIENTO AND G.CODIGO=S.GRUPO AND S.COBRO=? ORDER BY LINEA", first));

		// Accounts 431 and 4310 give returned bills a parent account. Collection 300 is marked as
		// the unpaid return of the first collection and sits in no remittance.
		exec(con, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('431','Efectos',3)", "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4310','Efectos',4)",
			"INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,IMPORTE,FORMAPAGO,IMPAGADO) VALUES (300,1,'28-02-2025','01-02-2025',120,1," + first + ")");
		// Posting it credits 43100001, a new account under 4310 named after the client's account
		// 43000001.
		rows(con, post, new XDate(20250311), XArray.valueOf(XArray.valueOf(300, 1, new BigDecimal("120.00"))));
		assertEquals(List.of(List.of("43100001", "Cuenta 43000001", "4310")),
			rows(con, "SELECT CUENTA,C.NOMBRE,C.CACUM FROM APUNTES,CUENTAS C WHERE CUENTA=C.CODIGO AND FECHA='11-03-2025' AND NOT ESDEBE"),
			"el impagado sin remesa va a la cuenta de efectos del cliente, que se crea");

		String remit = "CALL REMESAS_REALIZAR (?,?,?,1,TRUE,?)";
		// Only known remittance types are accepted; "X" fails with its name in the message.
		bad = assertThrows(SQLException.class, () -> rows(con, remit, new XDate(20250310), "X", new XDate(20250315), XArray.valueOf(second)));
		assertEquals("Tipo de remesa erróneo: X", bad.getMessage());
		// The first column of the first progress row is the remittance number as a string, which
		// is why it is parsed before the REMESAS lookup.
		List<List<Object>> progress = rows(con, remit, new XDate(20250310), "C", new XDate(20250315), XArray.valueOf(second));
		assertEquals(List.of(List.of(new BigDecimal("80.00"))), rows(con, "SELECT TOTALC FROM REMESAS WHERE CODIGO=?", Integer.valueOf((String) progress.get(0).get(0))),
			"la primera fila es el número de la remesa");
		// The remitted collection becomes "1" and its due date becomes the 15-03-2025 collection
		// date. Bank 1's risk rises to 80.00 and the remittance entry debits 57200001 for it.
		assertEquals(List.of(List.of("1", new XDate(20250315))), rows(con, "SELECT C.SITUACION,FECHAVEN FROM COBROSREM,COBROS C WHERE COBRO=C.CODIGO AND COBRO=?", second));
		assertEquals(List.of(List.of(new BigDecimal("80.00"))), rows(con, "SELECT RACTUAL FROM BANCOS WHERE CODIGO=1"));
		assertEquals(List.of(List.of("57200001", true, new BigDecimal("80.00"))),
			rows(con, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES,REMESAS R WHERE ASIENTO=R.ASIENTO AND ESDEBE"));
	}

	@Test
	void chequeLettersAndPurges() throws Exception {
		// One mail send dated 2024 and one dated 2025, so purging 2024 keeps only the second.
		exec(con, "INSERT INTO FILES (CODE,NAME) VALUES (1,'a.eml')", "INSERT INTO ENVIOMAIL (CODIGO,FECHA,EMAIL,EMLFILE) VALUES (1,'10-06-2024','a@b.es',1)",
			"INSERT INTO ENVIOMAIL (CODIGO,FECHA,EMAIL,EMLFILE) VALUES (2,'10-01-2025','a@b.es',1)");
		String collection = "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,FECHADOC,IMPORTE,FORMAPAGO,SITUACION) VALUES ";
		// Collection 101 is paid in 2024 and 102 is still pending. Collection 103 is paid in 2025.
		// Collection 104 is paid in 2024 but belongs to remittance 9.
		exec(con, collection + "(101,1,'10-05-2024','10-04-2024',10,1,'2')", collection + "(102,1,'10-05-2024','10-04-2024',10,1,'0')",
			collection + "(103,1,'10-05-2025','10-04-2025',10,1,'2')", collection + "(104,1,'10-06-2024','10-04-2024',10,1,'2')",
			"INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO) VALUES (9,'01-06-2024',1,'C')", "INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN,CLIENTE) VALUES (9,104,'10-06-2024',1)");
		String payment = "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,IMPORTE,SITUACION) VALUES ";
		// Payment 201 is paid with no cheque, 202 is paid on cheque 1, and 203 is pending on
		// cheque 2.
		exec(con, payment + "(201,'P',1,'10-05-2024',30,'2')", payment + "(202,'P',1,'10-05-2024',40,'2')", payment + "(203,'P',1,'12-05-2024',5,'0')",
			"INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,FECHA,CONTIP,CONCOD,IMPORTE) VALUES ('T',1,'S',1,'10-05-2024','P',1,40)",
			"INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,FECHA,CONTIP,CONCOD,IMPORTE) VALUES ('T',1,'S',2,'12-05-2024','P',1,5)",
			"INSERT INTO PAGOSTAL (TIPO,BANCO,SERIE,NUMERO,PAGO) VALUES ('T',1,'S',1,202)", "INSERT INTO PAGOSTAL (TIPO,BANCO,SERIE,NUMERO,PAGO) VALUES ('T',1,'S',2,203)");

		// Starting at cheque 1, each cheque gives a header row followed by its payment rows, four
		// rows here. Column 9 holds the cheque number (1 on row 0, 2 on row 2), and column 11 of
		// row 1 holds payment 202's 40.00.
		List<List<Object>> letters = rows(con, "CALL INF_TALONARIO_CARTAS ('T',1,'S',1,NULL)");
		assertEquals(List.of(1, 2, 1, 2), List.of(letters.get(0).get(0), letters.size() - 2, letters.get(0).get(9), letters.get(2).get(9)),
			"cabecera del talón con el contacto, una fila por pago y el talón siguiente");
		assertEquals(new BigDecimal("40.00"), letters.get(1).get(11));

		// 101 goes, and 104 goes with remittance 9; 102 stays because it is pending and 103 stays
		// because it is in 2025.
		rows(con, "CALL DEPURAR_COBROS (2024,TRUE)");
		assertEquals(List.of(List.of(102), List.of(103)), rows(con, "SELECT CODIGO FROM COBROS WHERE CODIGO>100 AND CODIGO<200 ORDER BY CODIGO"),
			"quedan los pendientes y los del ejercicio; la remesa realizada se depura con sus cobros");
		assertEquals(List.of(), rows(con, "SELECT CODIGO FROM REMESAS WHERE CODIGO=9"));
		// Payments 201 and 202 and cheque 1 are removed; cheque 2 and payment 203 stay because 203
		// is still pending.
		rows(con, "CALL DEPURAR_PAGOS (2024,TRUE,FALSE)");
		assertEquals(List.of(List.of(203)), rows(con, "SELECT CODIGO FROM PAGOS WHERE CODIGO>200"), "el talón con un pago pendiente se conserva");
		assertEquals(List.of(List.of(2)), rows(con, "SELECT NUMERO FROM TALONARIO"));
		// Only the send dated 2024 is deleted.
		rows(con, "CALL DEPURAR_ENVIOMAIL (2024)");
		assertEquals(List.of(List.of(2)), rows(con, "SELECT CODIGO FROM ENVIOMAIL"));
	}
}
