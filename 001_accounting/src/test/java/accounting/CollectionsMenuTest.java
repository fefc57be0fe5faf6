/*
 * Builds the collections menu through an App subclass whose four factory methods map each menu
 * code to its form, report, process or list. The tests then drive those objects on a company
 * database created once for the class. run opens a process and fills its dialog record, answers
 * the resulting Aceptar message and keeps its text in message. pdf runs a report into a PDF in the
 * temporary directory and returns its text. collection inserts pending collections through
 * FRM_COBROS so tests can start from known rows. All tests share con, app and the rows they leave
 * behind; the date ranges given to each process or report decide which of those rows it sees.
 */
package accounting;

import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Cobros" menu made as AccountingFrame's lines make it, on a company database of the bd4 stand-in: collections
 * entered, posted (in part, splitting them), grouped, assigned and sent to remittances with their SEPA file, risk
 * update and returned bills; receipts; the reports; the configuration. Then the rules of the procedures.
 */
class CollectionsMenuTest {


	/**
	 * One directory for the whole class; every PDF and the SEPA file are written here, named after
	 * their report or file.
	 */
	@TempDir
	static File dir;
	static Connection con;
	static App app;
	/** The message of the last process run by {@link #run}. */
	static Object message;

	/** The main window with AccountingFrame's lines for the codes of this menu. */
	static class App extends RecordEditorsTest.TestApp {
		/**
		 * Assigned in company() once the connection is open. Every factory below passes it on, so
		 * objects created before that would receive null.
		 */
		AccountingParams session;

		@Override
		protected BaseFrame createForm(String formName) {
			// Unknown codes give null. "COBROS", "RECIBOS" and "REMESAS" also appear in other
			// factories, so the same code yields a form, a report, a process or a list depending
			// on which method is asked.
			return switch (formName) {
				case "COBROS" -> new CollectionsModule(this, session);
				case "COBROSMAIL" -> new CollectionMailDialog(this, session);
				case "ConfigCobros" -> new DuesConfigForm(this, session, "cobros");
				case "ConfigPagos" -> new DuesConfigForm(this, session, "pagos");
				case "ConfigRemesas" -> new RemittanceConfigForm(this, session);
				case "FORCOBROSCARTA" -> new CollectionLetterFormatsForm(this);
				case "FORRECIBOS" -> new ReceiptFormatsForm(this, session);
				case "RECIBOS" -> new ReceiptsForm(this, session);
				case "REMESAS" -> new RemittancesForm(this, session);
				default -> null;
			};
		}

		@Override
		protected ReportJob createReport(String reportName) {
			return switch (reportName) {
				// The "REMESAS" report is served by RemittanceModule, the class whose job is later
				// run on the located remittance record.
				case "COBROS" -> new CollectionsReport(this, session);
				case "CobrosPendientes" -> new PendingCollectionsReport(this, session);
				case "CobrosDesfase" -> new CollectionDelayReport(this, session);
				case "CobrosCartas" -> new CollectionLettersReport(this, session);
				case "HistoricoImpagados" -> new UnpaidHistoryReport(this, session);
				case "RECIBOS" -> new ReceiptsReport(this, session);
				case "REMESAS" -> new RemittanceModule(this, session);
				case "SaldosCtasCobros" -> new CollectionAccountBalancesReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String processName) {
			return switch (processName) {
				// "RECIBOS" here is the process that generates receipts; the form and report of
				// the same code show and print them.
				case "CobrosAgrupar" -> new CollectionsGroupAction(this, session);
				case "CobrosAsignar" -> new CollectionsAssignAction(this, session);
				case "CobrosRealizar" -> new CollectionsRunAction(this, session);
				case "RECIBOS" -> new ReceiptsAction(this, session);
				case "RemesasActRiesgos" -> new RemittanceRiskUpdate(this, session);
				case "RemesasDisco" -> new RemittanceFileExport(this, session);
				case "RemesasRealizar" -> new RemittancesRunAction(this, session);
				default -> null;
			};
		}

		@Override
		protected ListDefinition createList(String listName) {
			return switch (listName) {
				// Lists come from static builders on the form classes, except "COBROSMAIL", which
				// comes from the mail dialog's table.
				case "COBROS" -> CollectionsModule.list(this, session);
				case "COBROSMAIL" -> CollectionMailDialog.createMailTable(this);
				case "FORCOBROSCARTA" -> CollectionLetterFormatsForm.list(this);
				case "FORRECIBOS" -> ReceiptFormatsForm.list(this);
				case "RECIBOS" -> ReceiptsForm.list(this, session);
				case "REMESAS" -> RemittancesForm.list(this, session);
				default -> null;
			};
		}
	}

	@BeforeAll
	static void company() throws Exception {
		// Adds a second client with its own account and address. Client 1 gets a bank account with
		// BIC and mandate "MANDATO-1", which the SEPA test expects. Bank 1 gets an IBAN, a BIC and
		// 5 risk days, which the risk test relies on. Concept 10 and accounts 431/4310 are also
		// added, for postings and returned bills.
		con = ServerDb.company("COBMENU", 2025);
		exec(con, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('43000002','Cliente Dos',8,'4300')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA,DOMICILIO,CPOSTAL,POBLACION) VALUES ('C',2,'Cliente Dos','43000002','Calle Sol 2','28001','Madrid')",
			"INSERT INTO CLIENTES (CODIGO,CUEBAN,FORMAPAGO) VALUES (2,1,1)", "UPDATE CLIENTES SET CUEBAN=1,FORMAPAGO=1 WHERE CODIGO=1",
			"INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,BIC,CLAVE) VALUES (1,1,'ES7620770024003102575766','CAHMESMMXXX','MANDATO-1')",
			"INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN) VALUES (2,1,'ES1000492352082414205416')",
			"UPDATE BANCOS SET IBAN='ES9121000418450200051332',BIC='CAIXESBBXXX',RDIAS=5 WHERE CODIGO=1",
			"INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (10,'Cobros')", "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('431','Efectos',3)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('4310','Efectos impagados',4,'431')");
		// The app is connected before the session is built, and the session is then set on it for
		// the factories.
		app = new App();
		app.connect(con);
		// Only CODIGO, NOMBRE, DNICIF and POBLACION get values. DNICIF shows up in the SEPA
		// creditor identifier and POBLACION as the receipt format's LOCALIDAD.
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
			"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 1);
		company.set("NOMBRE", "Empresa de prueba");
		company.set("DNICIF", "B12345678");
		company.set("POBLACION", "Madrid");
		app.session = new AccountingParams(con, company);
	}

	static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		return ServerDb.rows(con, sql, params);
	}

	/** A pending collection of the client, inserted as the collections form's procedure (FRM_COBROS) does. */
	static Integer collection(int client, int due, String document, String amount) throws SQLException {
		// The document date is always 01-01-2025, whatever the due date. The first value returned
		// by the form call is the new CODIGO.
		return (Integer) ServerDb.form(con, "FRM_COBROS", "INSERT", "COBROS", "CODIGO", ServerDb.map("CLIENTE", client, "FECHAVEN", new XDate(due),
			"FECHADOC", new XDate(20250101), "DOCUMENTO", document, "IMPORTE", new BigDecimal(amount), "FORMAPAGO", 1, "SITUACION", "0",
			"CAMBIO", BigDecimal.ONE), null, null).get(0);
	}

	/** Opens the process's dialog, fills its fields (column, value...) and accepts it, answering its message. */
	static void run(String code, Object... values) throws Exception {
		BaseAction process = app.getProcess(code);
		process.confirm();
		// Values come in pairs: an even position names a column and the next holds its value, so a
		// list of odd length fails with an index error.
		for (int i = 0; i < values.length; i += 2)
			process.dialog.getRecord().set((String) values[i], values[i + 1]);
		// The handler is installed before accept, the call that brings the message up. It matches
		// only a dialog whose first component is an unanswered JOptionPane offering "Aceptar",
		// stores that pane's message and answers it.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0)
			instanceof JOptionPane pane && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && List.of(pane.getOptions()).contains("Aceptar"),
			w -> {
				JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				message = pane.getMessage();
				pane.setValue("Aceptar");
			});
		process.dialog.accept();
	}

	static String pdf(String report, Object... values) throws Exception {
		ReportJob job = app.getReport(report);
		// The request is built from the column/value pairs, and the PDF's text pieces are joined
		// into one string for contains checks.
		return String.join("", ReportLayoutTest.runToPdf(job, ReportJobsTest.request(job, values), new File(dir, report + ".pdf")));
	}

	@Test
	void collectionsAreEnteredListedAndPostedWholeOrInPart() throws Exception {
		// Each collection is typed into the browser form, saved, and then found again by its
		// document to get the code the database gave it.
		PanelBase form = ((CollectionsModule) app.createForm("COBROS")).browser;
		Integer[] codes = new Integer[3];
		Object[][] entered = {{1, 20250331, "F-1", "100.00"}, {1, 20250228, "F-2", "60.00"}, {2, 20250430, "F-3", "40.00"}};
		for (int i = 0; i < 3; i++) {
			form.clear();
			fill(form, "CLIENTE", entered[i][0], "FECHAVEN", new XDate((Integer) entered[i][1]), "FECHADOC", new XDate(20250115), "DOCUMENTO",
				entered[i][2], "IMPORTE", new BigDecimal((String) entered[i][3]), "FORMAPAGO", 1);
			form.save();
			codes[i] = (Integer) rows("SELECT CODIGO FROM COBROS WHERE DOCUMENTO=?", entered[i][2]).get(0).get(0);
		}
		ColumnSet list = app.getTable("COBROS").getColumns();
		list.reload();
		// The list is compared with the whole COBROS table, since rows from other tests are listed
		// too.
		assertEquals(rows("SELECT COUNT(*) FROM COBROS").get(0).get(0), list.table.getRowCount());

		// Posting all of the 60.00 collection debits the counterpart and credits the client
		// account for 60.00; DESC puts the debit line first.
		run("CobrosRealizar", "COBRO", codes[1], "FECHA", new XDate(20250310), "CONCEPTO", 10, "CONTRAPARTIDA", "57200001");
		assertEquals(List.of(List.of("57200001", true, new BigDecimal("60.00")), List.of("43000001", false, new BigDecimal("60.00"))),
			rows("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES,GCOBROS G,COBROSG S WHERE ASIENTO=G.ASIENTO AND G.CODIGO=S.GRUPO AND S.COBRO=? ORDER BY ESDEBE DESC",
				codes[1]), "su asiento");

		// Posting 30.00 of the 100.00 collection splits it. The lower code keeps 30.00 as paid,
		// and a new higher code holds the remaining 70.00 as pending.
		run("CobrosRealizar", "COBRO", codes[0], "IMPORTE", new BigDecimal("30.00"), "FECHA", new XDate(20250310), "CONTRAPARTIDA", "57200001");
		assertEquals(List.of(List.of(new BigDecimal("30.00"), "2"), List.of(new BigDecimal("70.00"), "0")),
			rows("SELECT IMPORTE,SITUACION FROM COBROS WHERE DOCUMENTO='F-1' ORDER BY CODIGO"), "cobrado en parte: el resto sigue pendiente");
		// Nothing was reported to the app's error list during entry, listing or posting.
		assertEquals(List.of(), app.errors);
	}

	@Test
	void postingWithoutCounterpartIsRefused() throws Exception {
		Integer code = collection(2, 20250515, "F-9", "15.00");
		BaseAction process = app.getProcess("CobrosRealizar");
		process.confirm();
		process.dialog.getRecord().set("COBRO", code);
		// Without a counterpart the dialog refuses before anything runs, and the collection stays
		// pending. The dialog is closed so the process can be opened again by later tests.
		assertEquals("Falta el dato: Contrapartida.", assertThrows(ValidationException.class, process.dialog::accept).getMessage());
		assertEquals(List.of(List.of("0")), rows("SELECT SITUACION FROM COBROS WHERE CODIGO=?", code));
		process.dialog.close();
	}

	@Test
	void realizationThatFailsOnPostingLeavesTheCollectionPendingAndWhole() throws Exception {
		Integer code = collection(1, 20250520, "F-E", "50.00");
		BaseAction process = app.getProcess("CobrosRealizar");
		process.confirm();
		process.dialog.getRecord().set("COBRO", code);
		process.dialog.getRecord().set("IMPORTE", new BigDecimal("20.00"));
		process.dialog.getRecord().set("FECHA", new XDate(20241220));
		process.dialog.getRecord().set("CONTRAPARTIDA", "57200001");
		// A date in 2024 is outside the 2025 year, so posting fails with an SQLException. The
		// 20.00 split is not kept: the row stays at 50.00, pending and with no FECHAPAG.
		assertTrue(assertThrows(SQLException.class, process.dialog::accept).getMessage().contains("no es válida"), "fuera del ejercicio");
		assertEquals(List.of(Arrays.asList(new BigDecimal("50.00"), "0", null)), rows("SELECT IMPORTE,SITUACION,FECHAPAG FROM COBROS WHERE DOCUMENTO='F-E'"));
		process.dialog.close();
	}

	@Test
	void splitAmountsMustSumTheOriginal() throws Exception {
		Integer code = collection(1, 20250610, "F-S", "90.00");
		String split = "CALL COBRO_FRACCIONAR (?,?)";
		// Each fraction is a pair of due date and amount, where a null date keeps the original
		// 10-06-2025. Here 50 + 30 = 80 ≠ 90 is refused, while 50 + 40 = 90 gives two rows.
		SQLException bad = assertThrows(SQLException.class, () -> rows(split, code, XArray.valueOf(XArray.valueOf(null, new BigDecimal("50.00")),
			XArray.valueOf(new XDate(20250710), new BigDecimal("30.00")))));
		assertEquals("Los importes de las fracciones (80.00) deben sumar el importe del cobro (90.00).", bad.getMessage());
		rows(split, code, XArray.valueOf(XArray.valueOf(null, new BigDecimal("50.00")), XArray.valueOf(new XDate(20250710), new BigDecimal("40.00"))));
		assertEquals(List.of(List.of(new XDate(20250610), new BigDecimal("50.00")), List.of(new XDate(20250710), new BigDecimal("40.00"))),
			rows("SELECT FECHAVEN,IMPORTE FROM COBROS WHERE DOCUMENTO='F-S' ORDER BY CODIGO"));
	}

	@Test
	void groupingKeepsTheTotalAndItsCollectionsCannotGoBackToPending() throws Exception {
		Integer first = collection(2, 20250601, "F-G1", "25.00"), second = collection(2, 20250615, "F-G2", "35.50");
		BigDecimal pending = (BigDecimal) rows("SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=2").get(0).get(0);
		// The grouped collection sums its members, 25.00 + 35.50 = 60.50, and is pending. Its
		// members become paid and point to it through GRUPO, so client 2's pending total is
		// unchanged. Grouped members cannot be sent back to pending.
		run("CobrosAgrupar", "CLIENTE", 2, "FECHAINI", new XDate(20250601), "FECHAFIN", new XDate(20250615), "FECHA", new XDate(20250520),
			"FECHAVEN", new XDate(20250630), "DOCUMENTO", "GRUPO-1");
		List<Object> group = rows("SELECT CODIGO,IMPORTE,SITUACION FROM COBROS WHERE DOCUMENTO='GRUPO-1'").get(0);
		assertEquals(List.of(new BigDecimal("60.50"), "0"), group.subList(1, 3), "el grupo suma sus cobros");
		assertEquals(List.of(List.of("2", group.get(0)), List.of("2", group.get(0))),
			rows("SELECT SITUACION,GRUPO FROM COBROS WHERE CODIGO=? OR CODIGO=?", first, second));
		assertEquals(pending, rows("SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=2").get(0).get(0), "el pendiente no cambia");
		assertEquals("Sólo se pueden pasar a pendiente los cobros pagados que no estén agrupados ni remesados.",
			assertThrows(SQLException.class, () -> rows("CALL COBROS_A_PENDIENTE (?)", first)).getMessage());
	}

	@Test
	void paidCollectionGoesBackToPending() throws Exception {
		Integer code = collection(1, 20250620, "F-P", "12.00");
		// Paid without posting (CONTABILIZAR false), so COBROS_A_PENDIENTE can bring it back to
		// "0".
		run("CobrosRealizar", "COBRO", code, "FECHA", new XDate(20250620), "CONTABILIZAR", false);
		rows("CALL COBROS_A_PENDIENTE (?)", code);
		assertEquals(List.of(List.of("0")), rows("SELECT SITUACION FROM COBROS WHERE CODIGO=?", code));
	}

	@Test
	void assignmentGivesThePendingCollectionsTheirManagement() throws Exception {
		Integer code = collection(1, 20250801, "F-A", "22.00");
		// The management type and code are written onto client 1's pending collections due within
		// the single day 01-08-2025.
		run("CobrosAsignar", "CLIENTE", 1, "FECHAINI", new XDate(20250801), "FECHAFIN", new XDate(20250801), "GESTIPO", "B", "GESCODIGO", 1);
		assertEquals(List.of(List.of("B", 1)), rows("SELECT GESTIPO,GESCODIGO FROM COBROS WHERE CODIGO=?", code));
	}

	/** Sends the pending collections due between the dates to a remittance of the bank; returns its code. */
	static Integer remit(int from, int to, String type, Integer collectionDate) throws Exception {
		// The remittance date is the range's first day and the collection date may be null. The
		// code returned is the highest in REMESAS, taken to be the one just made.
		run("RemesasRealizar", "FECHAINI", new XDate(from), "FECHAFIN", new XDate(to), "FECHA", new XDate(from), "TIPO", type, "FECHACOBRO",
			collectionDate == null ? null : new XDate(collectionDate), "BANCO", 1);
		return (Integer) rows("SELECT MAX(CODIGO) FROM REMESAS").get(0).get(0);
	}

	@Test
	void remittanceIsMadeShownWrittenToItsSepaFileAndPrinted() throws Exception {
		collection(1, 20250905, "F-R1", "75.00");
		collection(2, 20250910, "F-R2", "24.50");
		// The remittance totals 75.00 + 24.50 = 99.50 and is posted. The process message shows the
		// total with a comma decimal.
		Integer code = remit(20250901, 20250915, "C", 20250920);
		assertEquals(List.of(List.of(new BigDecimal("99.50"), true)), rows("SELECT TOTALC,CONTABLE FROM REMESAS WHERE CODIGO=?", code));
		assertEquals("Remesa " + code + " realizada por 99,50.", message, "su total");

		RemittancesForm form = (RemittancesForm) app.createForm("REMESAS");
		Record key = new Record();
		key.put("CODIGO", code);
		// Locating the remittance in the form fills its bills table with the two collections.
		form.editor.locate(key);
		assertEquals(2, form.bills.getTable().table.getRowCount(), "sus efectos");
		ColumnSet list = app.getTable("REMESAS").getColumns();
		list.reload();
		assertTrue(list.table.getRowCount() > 0);

		File sepa = new File(dir, "remesa.xml");
		((RemittanceFileExport) app.getProcess("RemesasDisco")).write(code, sepa);
		String xml = Files.readString(sepa.toPath());
		// The SEPA file has two transactions with control sum 99.50 and one amount per bill. The
		// requested date comes from 20-09-2025, the mandate from client 1's bank account, and the
		// debtor IBAN from client 2's.
		assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>99.50</CtrlSum>"), xml);
		assertTrue(xml.contains("<InstdAmt Ccy=\"EUR\">75.00</InstdAmt>") && xml.contains("<InstdAmt Ccy=\"EUR\">24.50</InstdAmt>"), xml);
		assertTrue(xml.contains("<ReqdColltnDt>2025-09-20</ReqdColltnDt>") && xml.contains("<MndtId>MANDATO-1</MndtId>")
			&& xml.contains("<IBAN>ES1000492352082414205416</IBAN>"), xml);
		// Only the country prefix and the tail built from the company's DNICIF are checked; the
		// characters between them are not.
		assertTrue(xml.contains("<Id>ES" ) && xml.contains("000B12345678</Id>"), "identificador del acreedor");

		String text = String.join("", ReportLayoutTest.runToPdf(app.getReport("REMESAS"), form.editor.getRecord(), new File(dir, "remesa.pdf")));
		assertTrue(text.contains("F-R1") && text.contains("24,50"), text);
	}

	@Test
	void riskUpdateCollectsOnlyTheBillsPastTheBankRiskDays() throws Exception {
		Integer early = collection(1, 20251001, "F-K1", "30.00"), late = collection(1, 20251020, "F-K2", "20.00");
		// Discounted-bill accounts 4311 and 5208 are set in PARCYP only while the type "D"
		// remittance is made, then cleared before the risk update.
		exec(con, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('4311','Efectos descontados',4,'431')",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('52','Deudas a corto plazo',2)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('520','Deudas con entidades de crédito',3)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('5208','Deudas por efectos descontados',4,'520')",
			"UPDATE PARCYP SET RCUEFDES='4311',RCUDEFDES='5208'");
		remit(20251001, 20251020, "D", null);
		exec(con, "UPDATE PARCYP SET RCUEFDES=NULL,RCUDEFDES=NULL");
		// With 5 risk days and a date of 10-10-2025, the bill due 01-10 (06-10 with risk) is paid
		// with FECHAPAG set to its due date. The bill due 20-10 (25-10 with risk) stays remitted
		// ("1").
		run("RemesasActRiesgos", "FECHA", new XDate(20251010));
		assertEquals(List.of(List.of("2", new XDate(20251001)), Arrays.asList("1", null)),
			rows("SELECT SITUACION,FECHAPAG FROM COBROS WHERE CODIGO=? OR CODIGO=? ORDER BY CODIGO", early, late), "vencimiento más 5 días de riesgo");
		// The bank's current risk must equal the sum of every collection still in situation "1",
		// across all tests' rows.
		assertEquals(rows("SELECT SUM(IMPORTE) FROM COBROS WHERE SITUACION='1'").get(0), rows("SELECT RACTUAL FROM BANCOS WHERE CODIGO=1").get(0),
			"el riesgo del banco son los efectos que siguen remesados");
		// The newest entry for F-K1 on 01-10-2025 debits the discount debt 52080001 and credits
		// the discounted bills 43110001 for 30.00.
		assertEquals(List.of(List.of("52080001", true, new BigDecimal("30.00")), List.of("43110001", false, new BigDecimal("30.00"))),
			rows("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA='01-10-2025' AND DOCUM='F-K1' ORDER BY ASIENTO DESC,LINEA").subList(0, 2),
			"el efecto descontado cobrado cancela su deuda");
	}

	@Test
	void returnedBillIsReplacedAndListedInTheUnpaidHistory() throws Exception {
		Integer bill = collection(2, 20251105, "F-I", "44.00");
		Integer code = remit(20251101, 20251110, "C", 20251105);
		RemittancesForm form = (RemittancesForm) app.createForm("REMESAS");
		Record key = new Record();
		key.put("CODIGO", code);
		form.editor.locate(key);
		// The return date is set on the form before the unpaid action, and it becomes the date of
		// both the replacement and its entry.
		form.billDate.setValue(new XDate(20251107));
		form.chooseAction(RemittancesForm.UNPAID);
		// The returned bill becomes "3". A new pending 44.00 collection due 07-11-2025 points to
		// it through IMPAGADO. The entry debits client 2's returned-bills account 43100002 and
		// credits the bank account 57200001.
		assertEquals(List.of(List.of("3")), rows("SELECT SITUACION FROM COBROS WHERE CODIGO=?", bill));
		assertEquals(List.of(List.of(new BigDecimal("44.00"), "0", new XDate(20251107))),
			rows("SELECT IMPORTE,SITUACION,FECHAVEN FROM COBROS WHERE IMPAGADO=?", bill), "el cobro que lo sustituye");
		assertEquals(List.of(List.of("43100002", true, new BigDecimal("44.00")), List.of("57200001", false, new BigDecimal("44.00"))),
			rows("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA='07-11-2025' ORDER BY LINEA"), "impagado contra el banco");
		String text = pdf("HistoricoImpagados", "FECHAINI", new XDate(20251101), "FECHAFIN", new XDate(20251130));
		assertTrue(text.contains("F-I") && text.contains("Pendiente"), text);
	}

	@Test
	void remittanceIsDeletedAndItsBillsArePendingAgain() throws Exception {
		Integer bill = collection(1, 20251205, "F-D", "18.00");
		Integer code = remit(20251201, 20251210, "C", 20251210);
		RemittancesForm form = (RemittancesForm) app.createForm("REMESAS");
		Record key = new Record();
		key.put("CODIGO", code);
		form.editor.locate(key);
		// Deleting the remittance brings its bill back to pending and removes the entry dated on
		// its collection date, 10-12-2025.
		form.editor.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM REMESAS WHERE CODIGO=?", code));
		assertEquals(List.of(List.of("0")), rows("SELECT SITUACION FROM COBROS WHERE CODIGO=?", bill));
		assertEquals(List.of(), rows("SELECT ASIENTO FROM APUNTES WHERE FECHA='10-12-2025'"), "sin su asiento");
	}

	@Test
	void receiptsAreGeneratedListedAndPrinted() throws Exception {
		// The receipt format's LOCALIDAD is filled from the company's POBLACION.
		PanelBase formats = PrincipalFormsTest.saveAndReread(app.createForm("FORRECIBOS"), "CODIGO", 1, "NOMBRE", "Recibo normal", "TEXTO",
			"Gracias por su pago.");
		assertEquals("Madrid", formats.getRecord().get("LOCALIDAD"), "la localidad de la empresa");
		Integer code = collection(2, 20260210, "F-RC", "80.00");
		// Receipts are generated for collections due in February 2026. Exactly one row is
		// expected, so this test must be the only one that creates receipts.
		run("RECIBOS", "FECHAINI", new XDate(20260201), "FECHAFIN", new XDate(20260228), "FECHA", new XDate(20260105), "FORMATO", 1);
		assertEquals(List.of(List.of(code, new XDate(20260105), 1)), rows("SELECT COBRO,FECHA,FORMATO FROM RECIBOS"));
		PanelBase receipts = editor(app.createForm("RECIBOS"), 0);
		receipts.first();
		assertEquals(code, receipts.getRecord().get("COBRO"));
		ColumnSet list = app.getTable("RECIBOS").getColumns();
		list.reload();
		assertEquals(1, list.table.getRowCount());
		String text = pdf("RECIBOS");
		// The printed receipt carries its number, client 2's name, the 80,00 amount, the format's
		// text and the client's IBAN.
		assertTrue(text.contains("RECIBO Nº 1") && text.contains("Cliente Dos") && text.contains("80,00") && text.contains("Gracias por su pago.")
			&& text.contains("ES1000492352082414205416"), text);
	}

	@Test
	void pendingReportListsWhatIsLeftInDueDateOrder() throws Exception {
		collection(1, 20260120, "P-B", "5.00");
		collection(2, 20260110, "P-A", "7.00");
		Integer paid = collection(2, 20260105, "P-PAGADO", "3.00");
		exec(con, "UPDATE COBROS SET SITUACION='2',FECHAPAG='05-01-2026' WHERE CODIGO=" + paid);
		// With order "F" (due date), P-A due 10-01 comes before P-B due 20-01. The paid row is
		// left out, so the total is 5 + 7 = 12,00.
		String text = pdf("CobrosPendientes", "FECHAINI", new XDate(20260101), "FECHAFIN", new XDate(20260131), "ORDENACION", "F");
		assertTrue(text.indexOf("P-A") >= 0 && text.indexOf("P-A") < text.indexOf("P-B"), text);
		assertFalse(text.contains("P-PAGADO"), text);
		assertTrue(text.contains("12,00"), "total general");
		// The same report is run again with order "G" and SELECCION set; only the word "gestión"
		// and P-A are checked.
		ReportJob byManager = app.createReport("CobrosPendientes");
		text = String.join("", ReportLayoutTest.runToPdf(byManager, ReportJobsTest.request(byManager, "FECHAINI", new XDate(20260101), "FECHAFIN",
			new XDate(20260131), "ORDENACION", "G", "SELECCION", true), new File(dir, "CobrosPendientesGestion.pdf")));
		assertTrue(text.contains("gestión") && text.contains("P-A"), "con la selección, ordenados por gestión: " + text);
	}

	@Test
	void lettersUseTheirFormatWithTheListOfPendingCollections() throws Exception {
		// In the format's text, %s is where the list of pending collections is placed.
		PrincipalFormsTest.saveAndReread(app.createForm("FORCOBROSCARTA"), "CODIGO", 1, "NOMBRE", "Recordatorio", "LOCALIDAD", "Madrid", "TEXTO",
			"Le recordamos sus cobros pendientes:\n%s\nAtentamente.");
		collection(2, 20260301, "CARTA-1", "11.00");
		String text = pdf("CobrosCartas", "CLIENTEINI", 2, "CLIENTEFIN", 2, "FORMATO", 1, "FECHA", new XDate(20260305));
		// The address block is name, street, then postcode with town. The date line is the
		// format's LOCALIDAD followed by FECHA written out in Spanish.
		assertTrue(text.contains("Cliente Dos\nCalle Sol 2\n28001 Madrid") && text.contains("Madrid, 5 de marzo de 2026"), text);
		assertTrue(text.contains("Le recordamos sus cobros pendientes:") && text.contains("CARTA-1") && text.contains("11,00")
			&& text.contains("Atentamente."), text);
	}

	@Test
	void listingShowsTheCollectionsWithTheirSituation() throws Exception {
		collection(1, 20260315, "L-1", "9.00");
		String text = pdf("COBROS", "FECHAINI", new XDate(20260315), "FECHAFIN", new XDate(20260315));
		// Each collection prints as document, amount and situation name on consecutive lines.
		assertTrue(text.contains("L-1\n9,00\nPendiente"), text);
	}

	@Test
	void accountBalancesSetTheLedgerAgainstThePendingCollections() throws Exception {
		String text = pdf("SaldosCtasCobros");
		assertTrue(text.contains("Cliente Uno") && text.contains("43000002"), text);
		// Client 2's row is found by its first column; findFirst().get() throws if the procedure
		// returns no such row.
		List<Object> client2 = rows("CALL INF_SALDOS_CTAS_COBROS (FALSE)").stream().filter(r -> r.get(0).equals(2)).findFirst().get();
		BigDecimal debit = (BigDecimal) rows("SELECT SUM(VALOR) FROM APUNTES WHERE CUENTA='43000002' AND ESDEBE").get(0).get(0);
		BigDecimal credit = (BigDecimal) rows("SELECT SUM(VALOR) FROM APUNTES WHERE CUENTA='43000002' AND NOT ESDEBE").get(0).get(0);
		// A missing debit or credit sum counts as zero. The balance is debit minus credit,
		// compared with column 3 by compareTo so scale does not matter; column 4 must equal the
		// PAGOSPDT pending amount.
		BigDecimal balance = (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
		assertEquals(0, balance.compareTo((BigDecimal) client2.get(3)), "saldo del diario");
		assertEquals(rows("SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='C' AND CONCOD=2").get(0).get(0), client2.get(4));
	}

	@Test
	void delayIsTheAverageOfTheDaysPaidLate() throws Exception {
		Integer late = collection(1, 20250701, "D-1", "100.00"), early = collection(1, 20250721, "D-2", "300.00");
		// Both collections are paid on 11-07-2025: the one due 01-07 is 10 days late and the one
		// due 21-07 is 10 days early.
		exec(con, "UPDATE COBROS SET SITUACION='2',FECHAPAG='11-07-2025' WHERE CODIGO=" + late + " OR CODIGO=" + early);
		String text = pdf("CobrosDesfase", "FECHAINI", new XDate(20250711), "FECHAFIN", new XDate(20250711));
		// The weighted delay is (100 × 10 + 300 × −10) / 400 = −5,0 over 2 collections totalling
		// 400,00.
		assertTrue(text.contains("Cliente Uno\n2\n400,00\n-5,0"), "10 días tarde y 10 antes, ponderados por importe: " + text);
	}

	@Test
	void configurationFormsSaveTheirPartOfTheSettings() throws Exception {
		// Each triple is a settings form code, the PARCYP column it edits and the value saved.
		// RCUEFIMP is read as well and must stay 4310 after each of the three saves.
		for (Object[] form : new Object[][] {{"ConfigCobros", "CUENTACAJA", "57200001"}, {"ConfigPagos", "PCONCHE", 10}, {"ConfigRemesas", "RCONEFPAG", 10}}) {
			PanelBase settings = editor(app.createForm((String) form[0]), 0);
			settings.first();
			fill(settings, form[1], form[2]);
			settings.save();
			assertEquals(List.of(List.of(form[2], "4310")), rows("SELECT " + form[1] + ",RCUEFIMP FROM PARCYP"), (String) form[0]);
		}
	}

	@Test
	void mailingsOpenTheCollectionMailWindowAndTheirList() throws Exception {
		// Format 9 and mailing batch 1 are inserted directly, so the list's first cell is expected
		// to be that batch's code.
		exec(con, "INSERT INTO FORCOBROSCARTA (CODIGO,NOMBRE,ASUNTO,TEXTO) VALUES (9,'Aviso','Cobros','%s')",
			"INSERT INTO COBROSMAIL (CODIGO,FECHA,FORMATO) VALUES (1,'01-03-2025',9)");
		assertInstanceOf(CollectionMailDialog.class, app.createForm("COBROSMAIL"));
		ColumnSet list = app.getTable("COBROSMAIL").getColumns();
		list.reload();
		assertEquals(1, list.table.getValueAt(0, 0));
	}
}
