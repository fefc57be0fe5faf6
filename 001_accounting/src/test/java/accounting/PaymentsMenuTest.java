/*
 * Exercises the payments menu end to end against a company database. App maps each menu name to
 * its form, report, process or list class, all sharing one AccountingParams session built in
 * openApp. Tests create windows through App and drive editors with the RecordEditorsTest helpers
 * (fill, save, locate, extraAction). Dialogs are answered in advance with answer, whenShown and
 * choose, and processes run on the event thread. Results are checked by SQL through ServerDb and
 * by report text taken from PDFs. The app and connection are static, so rows from one test remain
 * for the rest; each test creates its own payments.
 */
package accounting;

import static accounting.RecordEditorsTest.answer;
import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.RecordEditorsTest.whenShown;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.map;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

import lib.util.XArray;
import lib.util.XDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Pagos" menu of AccountingFrame on a company database of the bd4 stand-in: payments entered, split, posted and
 * paid by cheque; cheques charged, their charge cancelled, printed with their letters; payment orders and direct debits
 * with their files; forecasts and the payment listings. Each class is created as AccountingFrame's line creates it.
 */
class PaymentsMenuTest {

	/**
	 * Created in openApp and disposed in closeApp on the event thread.
	 */
	static App app;
	static Connection con;
	/**
	 * Static, so JUnit supplies one temporary directory for the whole class; PDFs and exported
	 * files are written there.
	 */
	@TempDir
	static File dir;


	/** The main window with AccountingFrame's lines for the "Pagos" menu. */
	static class App extends AppContext {
		/**
		 * showError appends here instead of displaying anything, and most tests end by asserting
		 * the list is empty.
		 */
		final List<String> errors = new ArrayList<>();
		/**
		 * Assigned in openApp after connect; every factory method passes it on, so no window may
		 * be created before then.
		 */
		AccountingParams session;

		App() {
			super("Contabilidad");
		}

		@Override
		protected BaseFrame createForm(String name) {
			// Unknown names yield null, as in each factory method below.
			return switch (name) {
				case "ConfigTalonario" -> new ChequebookConfigForm(this, session);
				case "DOMPAGOS" -> new DirectDebitsForm(this, session);
				case "FORTALONARIO" -> new ChequeFormatsForm(this);
				case "FORTALONCARTA" -> new ChequeLetterFormatsForm(this);
				case "ORDENESPAGO" -> new PaymentOrdersForm(this, session);
				case "PAGOS" -> new PaymentsForm(this, session);
				case "PAGOSPREV" -> new PaymentForecastsForm(this, session);
				case "TALONARIO" -> new CheckBookWindow(this, session);
				default -> null;
			};
		}

		@Override
		protected ReportJob createReport(String name) {
			return switch (name) {
				case "PAGOS" -> new PaymentsReport(this, session);
				case "PagosPendientes" -> new PendingPaymentsReport(this, session);
				case "PAGOSPREV" -> new PaymentForecastsReport(this, session);
				case "SaldosCtasPagos" -> new PaymentAccountBalancesReport(this, session);
				case "TALONARIO" -> new ChequebookReport(this, session);
				case "TalonarioCartas" -> new ChequeLettersReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			return switch (name) {
				case "COBROSTAL" -> new ClientPaymentsModule(this, session);
				case "DomPagosDisco" -> new DirectDebitFileExport(this, session);
				case "ORDENESPAGO" -> new PaymentOrdersAction(this, session);
				case "OrdenesPagoDisco" -> new PaymentOrdersFileExport(this, session);
				case "PagosRealizar" -> new PaymentsRunAction(this, session);
				case "TalonarioCargar" -> new BankChargeWindow(this, session);
				default -> null;
			};
		}

		@Override
		protected ListDefinition createList(String name) {
			return switch (name) {
				case "DOMPAGOS" -> DirectDebitsForm.list(this, session);
				case "FORTALONARIO" -> ChequeFormatsForm.list(this);
				case "FORTALONCARTA" -> ChequeLetterFormatsForm.list(this);
				case "ORDENESPAGO" -> PaymentOrdersForm.list(this, session);
				case "PAGOS" -> PaymentsForm.list(this, session);
				case "PAGOSPREV" -> PaymentForecastsForm.list(this);
				default -> null;
			};
		}

		@Override public void showError(Throwable error) { errors.add(error.getMessage()); }
		@Override protected MenuBase createSource() { return null; }
		@Override public void loadRecords() {}
		@Override protected void reopen() {}
		@Override public String getCompanyCode() { return "1"; }
		@Override public Object getKeys() { return null; }
	}

	@BeforeAll
	static void openApp() throws Exception {
		// The supplier and bank get IBAN and BIC so the transfer and direct-debit files can be
		// written. Creditor 1 has no ledger account, which the posting-refusal test relies on. The
		// PARTALON row sets 55500000 as the cheque and payments account.
		con = ServerDb.company("PAGOSB", 2025);
		exec(con, "UPDATE PROVEEDORES SET CTAIBAN='ES7620770024003102575766',CTABIC='CAHMESMMXXX'",
			"UPDATE BANCOS SET IBAN='ES9121000418450200051332',BIC='CAIXESBBXXX'",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',1,'Acreedor sin cuenta')", "INSERT INTO ACREEDORES (CODIGO) VALUES (1)",
			"INSERT INTO PARTALON (CODIGO,CUENTACHE,CUENTAPAG) VALUES (1,'55500000','55500000')");
		app = new App();
		app.setCredentials(null, null);
		app.connect(con);
		// Only the code, name and tax id are set; the tax id B12345678 reappears at the start of
		// every direct-debit file line.
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA",
			"TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 1);
		company.set("NOMBRE", "Empresa de prueba");
		company.set("DNICIF", "B12345678");
		app.session = new AccountingParams(con, company);
		app.setSize(900, 600);
		app.setVisible(true);
	}

	@AfterAll
	static void closeApp() throws Exception {
		app.closeConnection();
		EventQueue.invokeAndWait(app::dispose);
	}

	static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		return ServerDb.rows(con, sql, params);
	}

	/** A pending payment entered through FRM_PAGOS; its code. */
	static Integer payment(String type, int due, String amount) throws SQLException {
		// SITUACION "0" is the pending state the procedures check. DOCUMENTO is "F-" followed by
		// the amount, for example F-400.00, which the report tests search for.
		return (Integer) ServerDb.form(con, "FRM_PAGOS", "INSERT", "PAGOS", "CODIGO", map("CONTIP", type, "CONCOD", 1, "FECHAVEN", new XDate(due),
			"DOCUMENTO", "F-" + amount, "IMPORTE", new BigDecimal(amount), "SITUACION", "0"), null, null).get(0);
	}

	/** Pays the payment with a cheque ('C') or pagaré ('P') of bank 1, series S, with that number; the cheque's key. */
	static XArray cheque(Integer payment, String type, int number) throws SQLException {
		// The stored amount is read so the selection matches; PAGOS_REALIZAR refuses a selection
		// whose amount differs from the row.
		BigDecimal amount = (BigDecimal) rows("SELECT IMPORTE FROM PAGOS WHERE CODIGO=?", payment).get(0).get(0);
		// Bank 1, the payment date, TRUE to post the entry, then the selection as (payment,
		// contact type, contact, amount) rows, and the talon as type, series, number and due date.
		rows("CALL PAGOS_REALIZAR (1,?,TRUE,NULL,NULL,?,?)", new XDate(20250310), XArray.valueOf(XArray.valueOf(payment, "P", 1, amount)),
			XArray.valueOf(type, "S", number, new XDate(20250410)));
		// Key order is type, bank, series, number, as the talon tables are searched below.
		return XArray.valueOf(type, 1, "S", number);
	}

	static Record record(Object... pairs) {
		// Reads alternating name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		Record rec = new Record();
		for (int i = 0; i < pairs.length; i += 2)
			rec.put((String) pairs[i], pairs[i + 1]);
		return rec;
	}

	static String situation(Integer payment) throws SQLException {
		return (String) rows("SELECT SITUACION FROM PAGOS WHERE CODIGO=?", payment).get(0).get(0);
	}

	static String pdf(String report, Record request) throws Exception {
		// Runs the report into a PDF in dir named after the report, overwriting any earlier run,
		// and joins the extracted text.
		return String.join("", ReportLayoutTest.runToPdf(app.getReport(report), request, new File(dir, report + ".pdf")));
	}

	@Test
	void paymentsFormEntersPaymentsAndSplitsOne() throws Exception {
		PaymentsForm window = (PaymentsForm) app.createForm("PAGOS");
		PanelBase editor = editor(window, 0);
		editor.clear();
		// Saving a cleared editor inserts the payment, and the record then holds the assigned
		// CODIGO.
		fill(editor, "CONTIP", "P", "CONCOD", 1, "FECHAVEN", new XDate(20250430), "DOCUMENTO", "A-1", "IMPORTE", new BigDecimal("100.00"));
		editor.save();
		Integer first = (Integer) editor.getRecord().get("CODIGO");
		editor.clear();
		fill(editor, "CONTIP", "P", "CONCOD", 1, "FECHAVEN", new XDate(20250415), "DOCUMENTO", "A-2", "IMPORTE", new BigDecimal("50.00"));
		editor.save();
		assertEquals(List.of(List.of("0", "A-1", "Proveedor Uno")), rows("SELECT SITUACION,DOCUMENTO,C.NOMBREF FROM PAGOS,CONTACTOS C"
			+ " WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND CODIGO=?", first));

		Record key = new Record();
		key.put("CODIGO", first);
		editor.locate(key);
		// Registered before extraAction, whose split dialog it fills with 3 parts and accepts.
		whenShown(w -> w instanceof DialogBase d && d.isShowing(), w -> {
			((DialogBase) w).getRecord().set("PLAZOS", 3);
			((DialogBase) w).accept();
		});
		editor.extraAction();
		// 100.00 / 3 gives 33.33 twice, and the last part takes the remaining 0.01 as 33.34; the
		// due dates step 30 days from the original.
		assertEquals(List.of(List.of(new XDate(20250430), new BigDecimal("33.33")), List.of(new XDate(20250530), new BigDecimal("33.33")),
			List.of(new XDate(20250629), new BigDecimal("33.34"))), rows("SELECT FECHAVEN,IMPORTE FROM PAGOS WHERE DOCUMENTO='A-1' ORDER BY FECHAVEN"),
			"three parts 30 days apart that add up to the original 100.00");
		assertEquals(new BigDecimal("33.33"), editor.getRecord().get("IMPORTE"), "the form shows the payment again");
		Integer creditor = payment("A", 20250101, "5.00");
		editor.clear();
		// With only the contact code filled, search must not return the creditor payment created
		// just before.
		fill(editor, "CONCOD", 1);
		editor.search();
		assertEquals(List.of("P", "0"), List.of(editor.getRecord().get("CONTIP"), editor.getRecord().get("SITUACION")),
			"every field shown filters, the untouched Tipo de sujeto and Situación too");
		editor.clear();
		fill(editor, "CONTIP", "A", "CONCOD", 1);
		editor.search();
		assertEquals(creditor, editor.getRecord().get("CODIGO"));
		// Deletes the pending creditor payment located by the previous search.
		editor.delete();
		assertEquals(List.of(), app.errors);
	}

	@Test
	void onlyPendingPaymentsAreSplitOrDeleted() throws Exception {
		Integer code = payment("P", 20250501, "10.01");
		// The second argument is the number of parts, and 1 is refused.
		assertEquals("El número de plazos debe ser al menos 2.", assertThrows(SQLException.class, () -> rows("CALL PAGO_FRACCIONAR (?,1,7)", code)).getMessage());
		// Paying by cheque moves the payment out of the pending state, so splitting and deleting
		// are then refused.
		cheque(code, "C", 900);
		assertEquals("Sólo se pueden fraccionar los pagos pendientes.", assertThrows(SQLException.class, () -> rows("CALL PAGO_FRACCIONAR (?,2,7)", code)).getMessage());
		assertEquals("Sólo se pueden borrar los pagos pendientes.", assertThrows(SQLException.class, () -> ServerDb.form(con, "FRM_PAGOS", "DELETE",
			"PAGOS", "CODIGO", null, map("CODIGO", code), null)).getMessage());
	}

	@Test
	void paidPaymentGoesBackToPendingFromTheForm() throws Exception {
		Integer code = payment("P", 20250515, "42.00");
		// Supplier 1's pending total is captured, so returning the payment to pending must restore
		// the same figure.
		String pending = "SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='P' AND CONCOD=1";
		Object before = rows(pending).get(0).get(0);
		// FALSE pays without posting an entry.
		rows("CALL PAGOS_REALIZAR (1,'16-05-2025',FALSE,NULL,NULL,?)", XArray.valueOf(XArray.valueOf(code, "P", 1, new BigDecimal("42.00"))));
		PanelBase editor = editor(app.createForm("PAGOS"), 0);
		editor.locate(record("CODIGO", code));
		// Pre-answers the confirmation that extraAction asks before undoing the payment.
		answer("Sí");
		editor.extraAction();
		assertEquals(List.of(Arrays.asList("0", null, null)), rows("SELECT SITUACION,FECHAPAG,BANCO FROM PAGOS WHERE CODIGO=?", code));
		assertEquals(before, rows(pending).get(0).get(0));
		assertEquals("0", editor.getRecord().get("SITUACION"));
	}

	@Test
	void runPaysOneAndIssuesAChequeForTheOther() throws Exception {
		// Due dates are one day apart, and the run selects payments due up to the second one.
		Integer first = payment("P", 20250301, "120.00"), second = payment("P", 20250302, "80.00");
		PaymentsRunAction process = (PaymentsRunAction) app.getProcess("PagosRealizar");
		// The first accept pays the selected row by bank 1; the paid payment drops off the list,
		// so row 0 is then the other one, which the second accept pays with pagaré 7 of series S.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.contactType.setObject("P");
			process.dueDate.setObject(new XDate(20250302));
			process.bank.setObject(1);
			process.date.setObject(new XDate(20250305));
			process.dialog.extraAction();
			process.payments.table.setRowSelectionInterval(0, 0);
			assertDoesNotThrow(() -> process.dialog.accept());
			process.talonType.setObject("P");
			process.series.setObject("S");
			process.number.setObject(7);
			process.payments.table.setRowSelectionInterval(0, 0);
			assertDoesNotThrow(() -> process.dialog.accept());
		});
		// The bank-paid payment ends in state 2 and the one paid by pagaré in state 1, both with
		// the run's date and bank.
		assertEquals(List.of(List.of("2", new XDate(20250305), 1), List.of("1", new XDate(20250305), 1)),
			rows("SELECT SITUACION,FECHAPAG,BANCO FROM PAGOS WHERE CODIGO=? OR CODIGO=? ORDER BY CODIGO", first, second));
		// Both entries debit supplier account 40000001; the bank payment credits 57200001 and the
		// pagaré credits 55500000, the cheque account from PARTALON.
		assertEquals(List.of(List.of("40000001", true, new BigDecimal("120.00")), List.of("57200001", false, new BigDecimal("120.00")),
			List.of("40000001", true, new BigDecimal("80.00")), List.of("55500000", false, new BigDecimal("80.00"))),
			rows("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA='05-03-2025' ORDER BY ASIENTO,LINEA"), "paid by the bank; the pagaré to its account");
		assertEquals(List.of(List.of(new BigDecimal("80.00"), second)), rows("SELECT T.IMPORTE,PAGO FROM PAGOSTAL,TALONARIO T WHERE TIPO=T.TIPO"
			+ " AND BANCO=T.BANCO AND SERIE=T.SERIE AND NUMERO=T.NUMERO AND NUMERO=7"));
		assertEquals(List.of(), app.errors);
	}

	@Test
	void runThatFailsOnPostingLeavesThePaymentPendingAndNoEntry() throws Exception {
		Integer code = payment("P", 20250401, "60.00");
		PaymentsRunAction process = (PaymentsRunAction) app.getProcess("PagosRealizar");
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.contactType.setObject("P");
			process.dueDate.setObject(new XDate(20250401));
			process.date.setObject(new XDate(20250406));
			process.posted.setObject(true);
			// 5720 is a four-digit account, and the accept below is expected to fail on it.
			process.counterAccount.setObject("5720");
			process.dialog.extraAction();
			process.payments.table.setRowSelectionInterval(0, 0);
			assertThrows(SQLException.class, () -> process.dialog.accept(), "la contrapartida no es de movimiento");
			process.dialog.close();
		});
		// After the failure the test expects the payment to stay pending and no line to exist on
		// that date.
		assertEquals(List.of(List.of("0")), rows("SELECT SITUACION FROM PAGOS WHERE CODIGO=?", code));
		assertEquals(List.of(), rows("SELECT ASIENTO FROM APUNTES WHERE FECHA='06-04-2025'"));
	}

	@Test
	void postingIsRefusedWithoutAccountsOrWhenTheSelectionChanged() throws Exception {
		Integer creditor = (Integer) ServerDb.form(con, "FRM_PAGOS", "INSERT", "PAGOS", "CODIGO", map("CONTIP", "A", "CONCOD", 1,
			"FECHAVEN", new XDate(20250601), "IMPORTE", new BigDecimal("5.00"), "SITUACION", "0"), null, null).get(0);
		String post = "CALL PAGOS_REALIZAR (1,'10-06-2025',TRUE,NULL,NULL,?)";
		// The creditor has no ledger account, so posting is refused.
		assertEquals("El acreedor 1 no tiene cuenta contable.", assertThrows(SQLException.class,
			() -> rows(post, XArray.valueOf(XArray.valueOf(creditor, "A", 1, new BigDecimal("5.00"))))).getMessage());
		// 6.00 against the stored 5.00 is reported as a changed selection.
		assertEquals("Algún pago de la selección ha cambiado.", assertThrows(SQLException.class,
			() -> rows(post, XArray.valueOf(XArray.valueOf(creditor, "A", 1, new BigDecimal("6.00"))))).getMessage());
		// NULL bank together with posting needs a counter account.
		assertEquals("Falta la cuenta de contrapartida del asiento.", assertThrows(SQLException.class,
			() -> rows("CALL PAGOS_REALIZAR (NULL,'10-06-2025',TRUE,NULL,NULL,?)", XArray.valueOf(XArray.valueOf(payment("P", 20250601, "5.00"), "P", 1,
				new BigDecimal("5.00"))))).getMessage(), "cash without a cash account");
		// None of the three refusals changed the creditor's payment.
		assertEquals("0", situation(creditor));
	}

	@Test
	void chequeIsChargedItsChargeCancelledAndItIsDeleted() throws Exception {
		Integer code = payment("P", 20250320, "64.00");
		// Issuing the cheque puts the payment in state 1.
		cheque(code, "C", 31);
		BankChargeWindow process = (BankChargeWindow) app.getProcess("TalonarioCargar");
		// Lists type C cheques of bank 1 and selects number 31; the second performAction opens
		// ChargeDateDialog, which the handler registered below fills and accepts.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.selectionPanel.getRecord().set("TIPO", "C");
			process.selectionPanel.bankCode.setObject(1);
			assertDoesNotThrow(() -> process.selectionPanel.performAction());
			assertTrue(process.selectionPanel.chargeTable.select(record("TIPO", "C", "BANCO", 1, "SERIE", "S", "NUMERO", 31)));
		});
		whenShown(w -> w instanceof ChargeDateDialog, w -> {
			((ChargeDateDialog) w).getRecord().set("FCARGO", new XDate(20250320));
			((ChargeDateDialog) w).accept();
		});
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.selectionPanel.performAction()));
		String talon = "SELECT FCARGO,ASIENTOCAR FROM TALONARIO WHERE NUMERO=31";
		Object entry = rows(talon).get(0).get(1);
		assertEquals(new XDate(20250320), rows(talon).get(0).get(0));
		// The charge entry debits cheque account 55500000 and credits bank account 57200001.
		assertEquals(List.of(List.of("55500000", true), List.of("57200001", false)), rows("SELECT CUENTA,ESDEBE FROM APUNTES WHERE ASIENTO=? ORDER BY LINEA", entry));
		assertEquals("2", situation(code));

		CheckBookWindow form = (CheckBookWindow) app.createForm("TALONARIO");
		PanelBase editor = editor(form, 0);
		editor.locate(record("TIPO", "C", "BANCO", 1, "SERIE", "S", "NUMERO", 31));
		// Deleting is refused while the cheque is charged; extraAction, confirmed with Sí, cancels
		// the charge by clearing FCARGO and ASIENTOCAR, deleting the entry and setting the payment
		// back to 1.
		assertEquals("El cheque o pagaré 31 está cargado: anule antes el cargo.", assertThrows(SQLException.class, editor::delete).getMessage());
		answer("Sí");
		editor.extraAction();
		assertEquals(List.of(Arrays.asList(null, null)), rows(talon));
		assertEquals(List.of(), rows("SELECT CODIGO FROM ASIENTOS WHERE CODIGO=?", entry), "the charge's entry is deleted");
		assertEquals("1", situation(code));
		editor.delete();
		assertEquals(List.of(), rows(talon));
		assertEquals("0", situation(code), "the cheque's payment is pending again");
		assertEquals(List.of(), app.errors);
	}

	@Test
	void chequeFormatsConfigurationAndPrinting() throws Exception {
		PanelBase format = editor(app.createForm("FORTALONARIO"), 0), letter = editor(app.createForm("FORTALONCARTA"), 0),
			config = editor(app.createForm("ConfigTalonario"), 0);
		fill(format, "CODIGO", 1, "NOMBRE", "Estándar", "LOCALIDAD", "Madrid");
		format.save();
		fill(letter, "CODIGO", 1, "NOMBRE", "Carta", "ASUNTO", "Pago de facturas", "TEXTO", "Les adjuntamos el talón\nque paga estas facturas.");
		letter.save();
		// first() loads the PARTALON row inserted in openApp, so save updates it instead of
		// inserting a new one.
		config.first();
		fill(config, "FORTALONARIO", 1, "FORTALONCARTA", 1);
		config.save();
		assertEquals(List.of(List.of("55500000", 1, 1)), rows("SELECT CUENTAPAG,FORTALONARIO,FORTALONCARTA FROM PARTALON"));

		cheque(payment("P", 20250801, "77.50"), "C", 51);
		Record request = app.getReport("TALONARIO").getFrame().getRecord();
		request.copyFrom(record("TIPO", "C", "BANCO", 1, "SERIE", "S", "NUMINI", 51, "NUMFIN", 51));
		String text = pdf("TALONARIO", request);
		// In order: the number, place and issue date, due date, payee and amount, the amount in
		// Spanish format as 77,50.
		assertTrue(text.contains("51\nMadrid, 10-03-2025\n10-04-2025\nProveedor Uno\n77,50\n"), text);
		text = pdf("TalonarioCartas", request);
		// The letter holds the subject, the multi-line text, the cheque number, date and amount,
		// then each paid document with its due date.
		assertTrue(text.contains("Proveedor Uno\nPago de facturas\nLes adjuntamos el talón\nque paga estas facturas.\nCheque número 51\n10-03-2025\n77,50\n"
			+ "Documento F-77.50 vencimiento 01-08-2025\n"), text);
	}

	@Test
	void paymentOrderIsWrittenPostedAndDeleted() throws Exception {
		Integer first = payment("P", 20250701, "300.00"), second = payment("P", 20250702, "200.00");
		BaseFrame form = app.createForm("ORDENESPAGO");
		PanelBase order = editor(form, 0), payments = editor(form, 1);
		order.clear();
		// The order header is saved first; each payment is then added through the second editor,
		// and PAGOSORDEN copies its due date and contact from PAGOS.
		fill(order, "CODIGO", 1, "BANCO", 1, "FCARGO", new XDate(20250710));
		order.save();
		for (Integer code : new Integer[] { first, second }) {
			payments.clear();
			fill(payments, "PAGO", code);
			payments.save();
		}
		assertEquals(List.of(List.of(first, new XDate(20250701), "P", 1), List.of(second, new XDate(20250702), "P", 1)),
			rows("SELECT PAGO,FECHAVEN,CONTIP,CONCOD FROM PAGOSORDEN WHERE ORDEN=1 ORDER BY PAGO"));

		File file = new File(dir, "orden.xml");
		// answer picks the option that extraAction offers, and choose picks the output file; the
		// export runs as a background task that taskOutput waits for.
		answer("Archivo de transferencias");
		choose(file);
		order.extraAction();
		assertTrue(taskOutput("Órdenes de pago a disco").contains("Transferencias escritas en orden.xml: 2"));
		String xml = Files.readString(file.toPath());
		// Two transfers of 300.00 and 200.00 give CtrlSum 500.00; the order's charge date is the
		// execution date, and the IBAN is the supplier's from openApp.
		assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>500.00</CtrlSum>") && xml.contains("<ReqdExctnDt>2025-07-10</ReqdExctnDt>")
			&& xml.contains("<InstdAmt Ccy=\"EUR\">300.00</InstdAmt>") && xml.contains("<IBAN>ES7620770024003102575766</IBAN>"), xml);
		// Parsing throws if the file is not well-formed XML.
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);

		answer("Realizar la orden de pago");
		// The second option opens PaymentOrdersAction already set to order 1; accepting pays both
		// payments on the charge date and posts one entry with 500.00 on the bank account.
		order.extraAction();
		PaymentOrdersAction process = (PaymentOrdersAction) app.getProcess("ORDENESPAGO");
		assertEquals(1, process.order.getObject());
		process.dialog.accept();
		assertEquals(List.of(List.of("2", new XDate(20250710)), List.of("2", new XDate(20250710))),
			rows("SELECT SITUACION,FECHAPAG FROM PAGOS WHERE CODIGO=? OR CODIGO=?", first, second));
		Object entry = rows("SELECT ASIENTO FROM ORDENESPAGO WHERE CODIGO=1").get(0).get(0);
		assertEquals(List.of(List.of(new BigDecimal("500.00"))), rows("SELECT VALOR FROM APUNTES WHERE ASIENTO=? AND CUENTA='57200001'", entry));

		// Reloaded so the editor sees the ASIENTO the process stored; deleting the order removes
		// its entry and sets its payments back to pending.
		order.load();
		order.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM ORDENESPAGO"));
		assertEquals(List.of(), rows("SELECT CODIGO FROM ASIENTOS WHERE CODIGO=?", entry));
		assertEquals("0", situation(first));
		assertEquals(List.of(), app.errors);
	}

	@Test
	void directDebitRoundTrip() throws Exception {
		// A pagaré of 1234.56 that the direct debit will carry.
		cheque(payment("P", 20250402, "1234.56"), "P", 41);
		BaseFrame form = app.createForm("DOMPAGOS");
		PanelBase debit = editor(form, 0), talons = editor(form, 1);
		fill(debit, "CODIGO", 1, "BANCO", 1, "FECHA", new XDate(20250315));
		debit.save();
		fill(talons, "TIPO", "P", "SERIE", "S", "NUMERO", 41);
		// Adding the talon through the second editor sets TALONARIO.DOMPAGO to the debit's code.
		talons.save();
		assertEquals(List.of(List.of(1)), rows("SELECT DOMPAGO FROM TALONARIO WHERE NUMERO=41"));

		File file = new File(dir, "pagos.c68");
		choose(file);
		debit.extraAction();
		// Three lines: a header, one detail for the single talon, and a total.
		assertTrue(taskOutput("Pagos Domiciliados a Disco").contains("Líneas escritas en pagos.c68: 3"));
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		// Fixed-width records of 100 characters, read as ISO-8859-1.
		assertEquals(List.of(100, 100, 100), lines.stream().map(String::length).toList());
		assertTrue(lines.get(0).startsWith("0359B12345678000150325ES9121000418450200051332"), lines.get(0));
		// The amount 1234.56 appears as 000000123456, in cents without a decimal point.
		assertTrue(lines.get(1).startsWith("0659B12345678000P00000041100425000000123456B22222222   Proveedor Uno"), lines.get(1));
		assertTrue(lines.get(2).startsWith("0859B1234567800000000001000000123456"), lines.get(2));

		// Deleting the debit unlinks its talon instead of deleting it.
		debit.delete();
		assertEquals(List.of(Arrays.asList((Object) null)), rows("SELECT DOMPAGO FROM TALONARIO WHERE NUMERO=41"));
		assertEquals(List.of(), rows("SELECT CODIGO FROM DOMPAGOS"));
		assertEquals(List.of(), app.errors);
	}

	@Test
	void forecastsAndListingsShowWhatIsLeftByDueDate() throws Exception {
		PanelBase forecasts = editor(app.createForm("PAGOSPREV"), 0);
		fill(forecasts, "CODIGO", 1, "NOMBRE", "Alquiler", "FECHAVEN", new XDate(20250915), "IMPORTE", new BigDecimal("500.00"));
		forecasts.save();
		forecasts.clear();
		fill(forecasts, "CODIGO", 2, "NOMBRE", "Nóminas", "FECHAVEN", new XDate(20250905), "IMPORTE", new BigDecimal("1000.00"));
		forecasts.save();
		// This payment is paid below, so the forecast report must leave it out.
		Integer paid = payment("P", 20250910, "300.00");
		payment("P", 20250911, "400.00");
		rows("CALL PAGOS_REALIZAR (1,'12-09-2025',FALSE,NULL,NULL,?)", XArray.valueOf(XArray.valueOf(paid, "P", 1, new BigDecimal("300.00"))));

		Record range = app.getReport("PAGOSPREV").getFrame().getRecord();
		range.copyFrom(record("FECHAINI", new XDate(20250901), "FECHAFIN", new XDate(20250930)));
		// Running total: 1000.00, then + 400.00 = 1400.00, then + 500.00 = 1900.00.
		assertTrue(pdf("PAGOSPREV", range).endsWith("05-09-2025\nPrevisión\nNóminas\n1.000,00\n1.000,00\n11-09-2025\nPago\nProveedor Uno\nF-400.00\n400,00\n"
			+ "1.400,00\n15-09-2025\nPrevisión\nAlquiler\n500,00\n1.900,00\n"), "by due date, with the running total; the paid one is left out");

		String text = pdf("PagosPendientes", ReportJobsTest.request(app.getReport("PagosPendientes"), "FECHAINI", new XDate(20250901), "FECHAFIN",
			new XDate(20250930), "ORDENACION", "F"));
		// Only the pending 400.00 is listed and totalled.
		assertTrue(text.contains("11-09-25\nF-400.00") && !text.contains("F-300.00") && text.contains("Total general:\n400,00"), text);

		Record all = app.getReport("PAGOS").getFrame().getRecord();
		all.copyFrom(record("FECHAINI", new XDate(20250901), "FECHAFIN", new XDate(20250930)));
		text = pdf("PAGOS", all);
		// The full listing shows both payments, each with its state and, when paid, its payment
		// date.
		assertTrue(text.contains("F-300.00\nPagado\n12-09-2025\n300,00\n") && text.contains("F-400.00\nPendiente\n"), text);

		// Row columns: contact type, code, name, account, pending total, ledger balance and their
		// difference, as the next assertions check.
		List<Object> balance = rows("CALL INF_SALDOS_CTAS_PAGOS (?)", new XDate(20251231)).stream().filter(r -> "P".equals(r.get(0))).findFirst().get();
		assertEquals(List.of("P", 1, "Proveedor Uno", "40000001"), balance.subList(0, 4));
		assertEquals(rows("SELECT IMPORTE FROM PAGOSPDT WHERE CONTIP='P' AND CONCOD=1").get(0).get(0), balance.get(4));
		assertEquals(((BigDecimal) balance.get(4)).subtract((BigDecimal) balance.get(5)), balance.get(6));
		Record date = app.getReport("SaldosCtasPagos").getFrame().getRecord();
		date.set("FECHA", new XDate(20251231));
		assertTrue(pdf("SaldosCtasPagos", date).contains("P\n1\nProveedor Uno\n40000001\n"));
	}

	@Test
	void accountBalanceIsTheLedgerBalanceOfThePaymentsAccount() throws Exception {
		Integer code = payment("P", 20251001, "550.00");
		// Column 5 is the ledger balance of the supplier's payments account.
		Callable<Object> balance = () -> rows("CALL INF_SALDOS_CTAS_PAGOS (?)", new XDate(20251231)).stream().filter(r -> "P".equals(r.get(0)))
			.findFirst().get().get(5);
		BigDecimal before = (BigDecimal) balance.call();
		// Posting debits 40000001 with 550.00, so the balance drops by that amount.
		rows("CALL PAGOS_REALIZAR (1,'02-10-2025',TRUE,NULL,NULL,?)", XArray.valueOf(XArray.valueOf(code, "P", 1, new BigDecimal("550.00"))));
		assertEquals(before.subtract(new BigDecimal("550.00")), balance.call(), "the payment, to the debit of 40000001");
	}

	/** A cheque pays a client's bill: without Contabilizar, no entry; with it, the contrapartida is required and the entry posted. */
	@Test
	void clientPaymentIssuesTheChequeAndPaysTheChosenBill() throws Exception {
		// Cheque 61 runs without Contabilizar and cheque 62 with it; each pass enters its own
		// bill.
		for (int number = 61; number <= 62; number++) {
			Integer bill = (Integer) ServerDb.form(con, "FRM_COBROS", "INSERT", "COBROS", "CODIGO", map("CLIENTE", 1, "FECHAVEN", new XDate(20250415),
				"FECHADOC", new XDate(20250401), "DOCUMENTO", "ABONO-1", "IMPORTE", new BigDecimal("35.00"), "FORMAPAGO", 1, "SITUACION", "0",
				"CAMBIO", BigDecimal.ONE), null, null).get(0);
			BaseAction process = app.getProcess("COBROSTAL");
			int cheque = number;
			// The entry count is taken before each pass, so only the posted run may add one.
			int entries = rows("SELECT CODIGO FROM ASIENTOS").size();
			EventQueue.invokeAndWait(() -> {
				process.confirm();
				Record rec = process.dialog.getRecord();
				for (Object[] value : new Object[][] {{"TIPO", "C"}, {"BANCO", 1}, {"SERIE", "S"}, {"NUMERO", cheque}, {"CONCOD", 1},
						{"FECHA", new XDate(20250420)}})
					rec.set((String) value[0], value[1]);
				ClientPaymentsPanel panel = (ClientPaymentsPanel) process.dialog;
				panel.post.setSelected(cheque == 62);
				// Validating CONCOD as if the user left the field loads that client's bills into
				// the dialog.
				assertTrue(((TextField) rec.getField("CONCOD")).validateValue(false), "leaving the client lists its bills");
				// The first ColumnSet found inside the dialog is the bill list, and the new bill
				// is selected in it.
				assertTrue(find(process.dialog, ColumnSet.class).get(0).select(record("CODIGO", bill)));
				if (cheque == 62) {
					assertEquals("Falta el dato: Contrapartida.", assertThrows(ValidationException.class, process.dialog::accept).getMessage());
					panel.counterpart.setObject("57200001");
				}
				assertDoesNotThrow(() -> process.dialog.accept());
			});
			assertEquals(List.of(List.of("C", 1, new BigDecimal("35.00"), new XDate(20250420))),
				rows("SELECT CONTIP,CONCOD,IMPORTE,FECHA FROM TALONARIO WHERE NUMERO=?", number));
			assertEquals(List.of(List.of(bill, "2")), rows("SELECT T.COBRO,E.SITUACION FROM COBROSTAL T,COBROS E WHERE T.COBRO=E.CODIGO AND T.NUMERO=?", number));
			// Only the pass with Contabilizar adds an entry.
			assertEquals(entries + (number == 62 ? 1 : 0), rows("SELECT CODIGO FROM ASIENTOS").size());
		}
		// The latest entry credits client account 43000001 and debits bank account 57200001 with
		// 35.00.
		assertEquals(List.of(List.of("43000001", false, new BigDecimal("35.00")), List.of("57200001", true, new BigDecimal("35.00"))),
			rows("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=(SELECT MAX(CODIGO) FROM ASIENTOS) ORDER BY LINEA"));
		assertEquals(List.of(), app.errors);
	}

	/** The user picks this file in the next file chooser. */
	static void choose(File file) {
		// Matches the first dialog whose content pane starts with a JFileChooser; approveSelection
		// closes it as accepted with that file.
		whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof JFileChooser,
			w -> {
				JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			});
	}

	/** Waits until the background task of that title ends; its messages. */
	static String taskOutput(String title) throws Exception {
		// Polls up to 500 times, 20 ms apart, for a visible internal frame with that title showing
		// a Cerrar button. It takes the frame's text and disposes the frame so a later call cannot
		// read it again; on timeout it throws AssertionError.
		for (int i = 0; i < 500; i++) {
			List<String> out = new ArrayList<>();
			EventQueue.invokeAndWait(() -> {
				for (JInternalFrame f : find(app, JInternalFrame.class))
					if (f.isVisible() && title.equals(f.getTitle()) && find(f, JButton.class).stream().anyMatch(b -> b.getText().equals("Cerrar"))) {
						out.add(find(f, JTextArea.class).get(0).getText());
						f.dispose();
					}
			});
			if (!out.isEmpty())
				return out.get(0);
			Thread.sleep(20);
		}
		throw new AssertionError("Tiempo de espera agotado");
	}

	static <T extends Component> List<T> find(Container c, Class<T> type) {
		// A depth-first search in component order that also looks inside matching containers.
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container container)
				found.addAll(find(container, type));
		}
		return found;
	}
}
