/*
 * Drives the ledger menus end to end on per-company test databases. App maps each menu code to a
 * form, report, process or list. The tests work those objects through record editors, server
 * procedures, processes and PDF output, then check database rows or the report's extracted text.
 * openApp builds the shared book once. Each test first calls use or company, so the app's
 * connection and its AccountingParams match the database that rows then queries. A test that
 * creates a company leaves the app on it, which is why every test on the shared book starts with
 * use(BOOK).
 */
package accounting;

import static accounting.RecordEditorsTest.answer;
import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.map;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.DbSession;
import lib.util.XDate;
import lib.util.XMap;

/**
 * The "Cuentas", "Asientos" and "Extractos" submenus of the "Contable" menu, made as AccountingFrame's lines make them,
 * with their server procedures, on company databases of the bd4 stand-in (8-digit movement accounts, year 2025). The
 * shared company LIBRO holds three balanced entries: 15-01 cash 1000 to sales, 10-02 purchases 400 to supplier,
 * 20-02 supplier 400 to cash.
 */
class LedgerAccountsTest {

	/**
	 * Database name of the LIBRO company for 2025, built with the same "_2025_1" suffix that
	 * company() appends.
	 */
	static final String BOOK = "LIBRO_2025_1";
	/**
	 * One window for the whole class; only its connection and session change between tests.
	 */
	static App app;
	/**
	 * Static, so the PDFs, CSV files and exported documents of every test share one temporary
	 * folder.
	 */
	@TempDir
	static File dir;


	/** The main window with AccountingFrame's lines for these submenus; the session is read again on each connection. */
	static class App extends AppContext {
		/**
		 * Filled by showError instead of showing a dialog, so run can assert that a process raised
		 * nothing. It is never cleared in this class, so an error in one test makes every later
		 * run call fail.
		 */
		final List<String> errors = new ArrayList<>();
		/**
		 * Replaced on every connect, so only forms and reports created after a switch of database
		 * see the new company's parameters.
		 */
		AccountingParams session;

		App() {
			super("Empresa de prueba");
		}

		@Override
		public void connect(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
				SocketException, SQLException {
			// The base connection must be in place before AccountingParams is built on the same
			// connection.
			super.connect(conn);
			// Only CODIGO and NOMBRE are set; every other company field stays unset.
			Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
				"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
			company.set("CODIGO", 1);
			company.set("NOMBRE", "Empresa de prueba");
			session = new AccountingParams(conn, company);
		}

		@Override
		protected BaseFrame createForm(String name) {
			// Each call builds a new form, so tests that need a fresh editor call this directly;
			// unknown codes give null.
			return switch (name) {
				case "ASIENTOS" -> new EntriesForm(this, session);
				case "ApuntesCuentas" -> new AccountPostingsForm(this, session);
				case "ApuntesRepasar" -> new PostingsReviewForm(this, session);
				case "CUENTAS" -> new AccountsForm(this, session);
				case "IMPUTACIONES" -> new ImputationsForm(this, session);
				default -> null;
			};
		}

		@Override
		protected ReportJob createReport(String name) {
			// print goes through here, so a report code missing from this switch makes job null
			// and print fails.
			return switch (name) {
				case "AsientosPorNum" -> new EntriesByNumberReport(this, session);
				case "CUENTAS" -> new AccountsReport(this, session);
				case "Descuadres" -> new DiscrepancyReportType(this);
				case "Diario" -> new JournalReport(this, session);
				case "DiarioMensual" -> new MonthlyJournalReport(this, session);
				case "EvolucionCuenta" -> new AccountEvolutionReport(this, session);
				case "ExtractoCuentas" -> new AccountStatementReport(this, session);
				case "FichasCuentas" -> new AccountCardsReport(this, session);
				case "IngresosGastos" -> new IncomeExpensesReport(this, session);
				case "SaldosCuentas" -> new AccountBalancesReport(this, session);
				case "SaldosCuentasMes" -> new MonthlyAccountBalancesReport(this, session);
				case "SeleccionApuntes" -> new PostingSelectionReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			// Reached through app.getProcess in run and in asientosDocumentsAreExportedToAFolder.
			return switch (name) {
				case "CambioNivMov" -> new MovementLevelChangeAction(this, session);
				case "CuentasmovCambiar" -> new MovementAccountsChangeAction(this, session);
				case "DOCASIENTOS" -> new EntryDocumentsAction(this);
				case "ImportarAsientos" -> new EntriesImport(this, session);
				case "ImportarCuentas" -> new AccountsImport(this, session);
				case "RenumerarAsientos" -> new EntryRenumbering(this);
				default -> null;
			};
		}

		@Override
		protected ListDefinition createList(String name) {
			// Looked up by app.getTable, as the "CUENTASMOV" check in
			// cuentasMaintenanceEntersAChartThroughTheServer does.
			return switch (name) {
				case "ASIENTOS" -> EntriesForm.list(this);
				case "CUENTAS" -> AccountsForm.list(this, session);
				case "CUENTASMOV" -> AccountsForm.movementList(this, session);
				case "CuentasNivel4" -> AccountsForm.level4List(this);
				default -> null;
			};
		}

		/**
		 * Keeps only the message, which is null for a throwable created without one.
		 */
		@Override public void showError(Throwable error) { errors.add(error.getMessage()); }
		@Override protected MenuBase createSource() { return null; }
		@Override public void loadRecords() {}
		@Override protected void reopen() {}
		/**
		 * Matches the CODIGO 1 put in the company record in connect.
		 */
		@Override public String getCompanyCode() { return "1"; }
		@Override public Object getKeys() { return null; }
	}

	@BeforeAll
	static void openApp() throws Exception {
		// Built once; each test then chooses its database with use or company.
		app = new App();
		app.setCredentials(null, null);
		// The concepts 10 "Venta" and 20 "Compra" appear in the journal and the statement
		// spreadsheet. The three posts get entry numbers 1, 2 and 3 in that order, which the
		// report assertions rely on.
		try (Connection con = ServerDb.company("LIBRO", 2025)) {
			exec(con, "INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (10,'Venta')", "INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (20,'Compra')");
			post(con, 20250115, 10, "F-1", "57200001", true, 1000, "70000001", false, 1000);
			post(con, 20250210, 20, "R-7", "60000001", true, 400, "40000001", false, 400);
			// No concept or document, so the statement and journal rows of entry 3 have those
			// columns empty.
			post(con, 20250220, null, null, "40000001", true, 400, "57200001", false, 400);
		}
		// Done after the setup connection is closed, so the app opens its own connection to the
		// book.
		use(BOOK);
	}

	@AfterAll
	static void closeApp() throws Exception {
		app.closeConnection();
		// Disposal runs on the event thread, as Swing requires.
		EventQueue.invokeAndWait(app::dispose);
	}

	/** The app works on this database from now on. */
	static Connection use(String database) throws Exception {
		// The new connection is opened before the current one is closed; connect then rebuilds the
		// session on it. The same connection is returned, so rows posted through it are seen by
		// the app's queries.
		Connection con = app.openConnection(database);
		app.closeConnection();
		app.connect(con);
		return con;
	}

	/** A new company of that name for 2025, which the app uses. */
	static Connection company(String name) throws Exception {
		// The setup connection is closed at once; the app then opens its own through use, under
		// the "_2025_1" name.
		ServerDb.company(name, 2025).close();
		return use(name + "_2025_1");
	}

	/** Posts an entry of that date through FRM_ASIENTOS and FRM_APUNTES: lines of account, debit?, amount. */
	static int post(Connection con, int date, Integer concept, String document, Object... lines) throws SQLException {
		// The form call returns the generated CODIGO as the first element, and every line is tied
		// to it.
		Integer code = (Integer) ServerDb.form(con, "FRM_ASIENTOS", "INSERT", "ASIENTOS", "CODIGO", map("FECHA", new XDate(date)), null, false).get(0);
		// lines is read in triples of account, debit flag and amount: i=0 gives LINEA 1 and i=3
		// gives LINEA 2. A length that is not a multiple of three overruns the array. The amount
		// goes through toString, so an int such as 1000 or a String both become a BigDecimal.
		for (int i = 0; i < lines.length; i += 3)
			ServerDb.form(con, "FRM_APUNTES", "INSERT", "APUNTES", "ASIENTO,LINEA", map("ASIENTO", code, "LINEA", i / 3 + 1, "FECHA", new XDate(date),
				"CUENTA", lines[i], "ESDEBE", lines[i + 1], "VALOR", new BigDecimal(lines[i + 2].toString()), "CONCEP", concept, "DOCUM", document), null, null);
		return code;
	}

	static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		// Always on the app's current connection, so it follows the last use or company call.
		return ServerDb.rows(app.getConnection(), sql, params);
	}

	/** The text of the report of the menu code printed to PDF with the options given (name, value...), on the app's database. */
	static String print(String code, Object... options) throws Exception {
		ReportJob job = app.createReport(code);
		// A job without a frame gets a null request, since it has no options dialog to fill. The
		// PDF name adds the option count, so "SaldosCuentas4.pdf" and "SaldosCuentas6.pdf" do not
		// overwrite each other.
		Record request = job.getFrame() == null ? null : ReportJobsTest.request(job, options);
		return String.join("", ReportLayoutTest.runToPdf(job, request, new File(dir, code + options.length + ".pdf")));
	}

	/** Opens the process of the menu code, fills its fields (name, value...) and accepts it, answering its questions. */
	static void run(String code, Object... values) throws Exception {
		BaseAction process = app.getProcess(code);
		// confirm and the field values run on the event thread, where the dialog lives.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			setValues(process.dialog.getRecord(), values);
		});
		// The answers are arranged before accept is invoked, so the question and final message
		// boxes that accept shows are answered.
		answer("Sí");
		answer("Aceptar");
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.dialog.accept()));
		// This also fails on any error recorded earlier in the class, since errors is never
		// emptied.
		assertEquals(List.of(), app.errors);
	}

	static void setValues(Record record, Object... values) {
		// values holds name/value pairs; an odd count overruns the array.
		for (int i = 0; i < values.length; i += 2)
			record.set((String) values[i], values[i + 1]);
	}

	static File file(String name, String text) throws Exception {
		File file = new File(dir, name);
		// Written as windows-1252, the same charset the spreadsheet checks decode with, so
		// accented names keep their bytes.
		Files.writeString(file.toPath(), text, Charset.forName("windows-1252"));
		return file;
	}

	// ---- Cuentas ------------------------------------------------------------------------------------

	@Test
	void cuentasMaintenanceEntersAChartThroughTheServer() throws Exception {
		// Empty company, so the chart holds only what the company starts with plus the accounts
		// saved here.
		company("CTAFORM");
		PanelBase accounts = editor(app.createForm("CUENTAS"), 0);
		// Parents come before children, because the server refuses an account whose upper-level
		// account is missing.
		for (String[] a : new String[][] { { "62", "Servicios exteriores" }, { "629", "Otros servicios" }, { "6290", "Otros servicios" },
			{ "62900001", "Teléfono" } }) {
			accounts.clear();
			fill(accounts, "CODIGO", a[0], "NOMBRE", a[1]);
			accounts.save();
		}
		// After the last save the record holds what the server filled in: level 8 and accumulation
		// in the four-digit 6290.
		assertEquals(List.of(8, "6290"), List.of(accounts.getRecord().get("NIVEL"), accounts.getRecord().get("CACUM")), "nivel y acumulación del servidor");
		assertEquals(rows("SELECT CODIGO FROM CUENTAS").size(), ((PanelBaseAlt) accounts).getBrowser().table.getRowCount(), "la lista, leída de nuevo");
		assertEquals(List.of(List.of("62", 2), List.of("629", 3), List.of("6290", 4), List.of("62900001", 8)),
			rows("SELECT CODIGO,NIVEL FROM CUENTAS WHERE CODIGO>='62' AND CODIGO<'63' ORDER BY CODIGO"));
		ColumnSet movement = app.getTable("CUENTASMOV").getColumns();
		movement.reload();
		// Eleven movement accounts, including the 62900001 saved above.
		assertEquals(11, movement.table.getRowCount(), "sólo las cuentas de movimiento");
	}

	@Test
	void cuentasRegistrationRefusesBadCodesAndDeletingUsedAccounts() throws Exception {
		use(BOOK);
		PanelBase accounts = editor(app.createForm("CUENTAS"), 0);
		accounts.clear();
		fill(accounts, "CODIGO", "6300001", "NOMBRE", "Siete cifras");
		assertEquals("La cuenta '6300001' no es válida: tiene de 1 a 5 cifras, o 8 si es de movimiento.",
			assertThrows(SQLException.class, accounts::save).getMessage());
		// Only CODIGO changes; the name filled before is kept.
		fill(accounts, "CODIGO", "99000001");
		assertEquals("No existe la cuenta de nivel superior de la cuenta 99000001.", assertThrows(SQLException.class, accounts::save).getMessage());
		// Each account is searched first, so delete works on the stored row. 57200001 has postings
		// in the book and 5720 has subaccounts.
		for (String[] used : new String[][] { { "57200001", "apuntes" }, { "5720", "subcuentas" } }) {
			accounts.clear();
			fill(accounts, "CODIGO", used[0]);
			accounts.search();
			assertEquals("La cuenta " + used[0] + " tiene " + used[1] + ": no se puede borrar.", assertThrows(SQLException.class, accounts::delete).getMessage());
		}
		assertEquals(1, rows("SELECT CODIGO FROM CUENTAS WHERE CODIGO='5720'").size());
	}

	@Test
	void cuentasMovementAccountNeedsTheFourDigitAccountItPostsUnder() throws Exception {
		Connection con = company("CTANIVEL");
		PanelBase accounts = editor(app.createForm("CUENTAS"), 0);
		accounts.clear();
		// The three-digit 573 alone is not enough: a movement account accumulates in its
		// four-digit account, 5730.
		fill(accounts, "CODIGO", "573", "NOMBRE", "Otros bancos");
		accounts.save();
		accounts.clear();
		fill(accounts, "CODIGO", "57300001", "NOMBRE", "Banco dos");
		assertEquals("No existe la cuenta de nivel superior de la cuenta 57300001.", assertThrows(SQLException.class, accounts::save).getMessage(),
			"el apunte sumaría en 5730");
		for (String code : new String[] { "5730", "57300001" }) {
			accounts.clear();
			fill(accounts, "CODIGO", code, "NOMBRE", "Banco dos");
			accounts.save();
		}
		post(con, 20250115, null, null, "57300001", true, 100, "70000001", false, 100);
		// The day sums of the posting land on 5730, the account 57300001 accumulates in.
		assertEquals(List.of(List.of("5730", new BigDecimal("100.00"))), rows("SELECT CUENTA,DEBE FROM ACUMDIA WHERE CUENTA LIKE '57%'"));
	}

	@Test
	void cuentasSumsOfAnAccountAddItsPeriods() throws Exception {
		use(BOOK);
		// The arguments are account, first period and last period. For '5' over periods 1–2 the
		// result is debit 1000 in January, credit 400 in February and balance 600.
		assertEquals(List.of(List.of("5", "Cuentas financieras", new BigDecimal("1000.00"), new BigDecimal("400.00"), new BigDecimal("600.00"))),
			rows("CALL SUMAS_CUENTA ('5',1,2)"), "acumula las subcuentas");
		assertEquals(new BigDecimal("0.00"), rows("CALL SUMAS_CUENTA ('57200001',2,2)").get(0).get(2));
	}

	@Test
	void cuentasPostingsConsultListsTheAccountsPostings() throws Exception {
		use(BOOK);
		BaseFrame form = app.createForm("ApuntesCuentas");
		Record key = new Record();
		key.put("CODIGO", "57200001");
		// locate opens the consult on 57200001, and the browser at editor index 1 lists its two
		// postings. Row 0 is entry 1 with 1000 in column 5; row 1 is entry 3 with 400 in column 6.
		form.locate(key);
		ColumnSet list = ((Browser) editor(form, 1)).getTable();
		assertEquals(2, list.table.getRowCount());
		assertEquals(List.of(1, "1.000,00"), List.of(list.table.getValueAt(0, 1), list.table.getValueAt(0, 5)));
		assertEquals(List.of(3, "400,00"), List.of(list.table.getValueAt(1, 1), list.table.getValueAt(1, 6)));
	}

	@Test
	void cuentasReviewMarksOnePostingOrAllOfTheAccount() throws Exception {
		Connection con = company("REPASO");
		// A new company with two postings on 57200001, so the review marks start empty.
		post(con, 20250115, 10, null, "57200001", true, 1000, "70000001", false, 1000);
		post(con, 20250220, 10, null, "40000001", true, 400, "57200001", false, 400);
		BaseFrame form = app.createForm("ApuntesRepasar");
		PanelBase account = editor(form, 0), postings = editor(form, 1);
		fill(account, "CODIGO", "57200001");
		account.search();
		// Refreshing on the first posting marks it reviewed (entry 1 gets REPASO true) and drops
		// it from the list.
		postings.first();
		postings.refreshData();
		assertEquals(List.of(List.of(1, true), List.of(2, false)), rows("SELECT ASIENTO,REPASO FROM APUNTES WHERE CUENTA='57200001' ORDER BY ASIENTO"));
		assertEquals(1, ((Browser) postings).getTable().table.getRowCount(), "el repasado deja la lista");
		// The account-wide action marks the rest; RDEBE and RHABER then hold the reviewed sums
		// 1000 and 400.
		account.extraAction();
		assertEquals(List.of(List.of(new BigDecimal("1000.00"), new BigDecimal("400.00"))), rows("SELECT RDEBE,RHABER FROM CUENTAS WHERE CODIGO='57200001'"));
		assertEquals(0, ((Browser) postings).getTable().table.getRowCount());
	}

	@Test
	void cuentasListing() throws Exception {
		use(BOOK);
		String text = print("CUENTAS", "CUENTAINI", "57", "CUENTAFIN", "57");
		assertTrue(text.contains("Listado de cuentas\n"), text);
		assertTrue(text.endsWith("Imputación\n57\nCuenta 57\n2\n572\nCuenta 572\n3\n5720\nCuenta 5720\n4\n57200001\nCuenta 57200001\n8\n5720\n"), text);
	}

	@Test
	void cuentasBalancesOfThePeriods() throws Exception {
		use(BOOK);
		String text = print("SaldosCuentas", "PERIODOINI", 1, "PERIODOFIN", 2);
		// The total debit over periods 1–2 is 1000 + 400 + 400 = 1800.
		assertTrue(text.contains("40000001\nCuenta 40000001\n400,00\n400,00\n0,00\n57200001\nCuenta 57200001\n1.000,00\n400,00\n600,00\n"), text);
		assertTrue(text.endsWith("Total\n1.800,00\n1.800,00\n0,00\n"), text);
		// Level 1, February only: group 4 has 400 debit and 400 credit, 5 has 400 credit (balance
		// -400), 6 has 400 debit, and the total is 800.
		text = print("SaldosCuentas", "NIVEL", 1, "PERIODOINI", 2, "PERIODOFIN", 2);
		assertTrue(text.endsWith("Saldo\n4\nCuenta 4\n400,00\n400,00\n0,00\n5\nCuentas financieras\n0,00\n400,00\n-400,00\n6\nCuenta 6\n400,00\n0,00\n400,00\n"
			+ "Total\n800,00\n800,00\n0,00\n"), text);
	}

	@Test
	void cuentasMonthlyBalances() throws Exception {
		use(BOOK);
		String text = print("SaldosCuentasMes", "CUENTAINI", "57200001", "CUENTAFIN", "57200001");
		// The balance runs from month to month: 1000 in January, 1000 − 400 = 600 in February.
		assertTrue(text.endsWith("Saldo\n57200001\nCuenta 57200001\nEnero\n1.000,00\n0,00\n1.000,00\nFebrero\n0,00\n400,00\n600,00\n"), text);
	}

	@Test
	void cuentasCards() throws Exception {
		use(BOOK);
		// 70000001 is printed, so codes under the final bound "70" fall inside the range.
		String text = print("FichasCuentas", "NIVEL", 8, "CUENTAINI", "57", "CUENTAFIN", "70");
		assertTrue(text.endsWith("Repasado\n57200001\nCuenta 57200001\n0,00\n0,00\n1.000,00\n400,00\n600,00\n0,00\n60000001\nCuenta 60000001\n"
			+ "0,00\n0,00\n400,00\n0,00\n400,00\n0,00\n70000001\nCuenta 70000001\n0,00\n0,00\n0,00\n1.000,00\n-1.000,00\n0,00\n"), text);
	}

	@Test
	void cuentasEvolutionOfOneAccount() throws Exception {
		use(BOOK);
		String text = print("EvolucionCuenta", "CUENTA", "57200001");
		assertTrue(text.contains("Evolución anual de la cuenta 57200001\n"), text);
		// Each month shows debit, credit, the month's result and the running balance; March
		// carries 600 with no movement.
		assertTrue(text.contains("Enero\n1.000,00\n0,00\n1.000,00\n1.000,00\nFebrero\n0,00\n400,00\n-400,00\n600,00\nMarzo\n0,00\n0,00\n0,00\n600,00\n"), text);
		assertTrue(text.endsWith("Diciembre\n0,00\n0,00\n0,00\n600,00\n"), "sin apertura ni periodo final vacíos");
	}

	@Test
	void cuentasMovementAccountChangeMovesThePostingsAndTheirSums() throws Exception {
		Connection con = company("CAMBIO");
		post(con, 20250115, null, null, "57200001", true, 100, "70000001", false, 100);
		exec(con, "UPDATE APUNTES SET CONTRAP='57200001' WHERE CUENTA='70000001'");
		run("CuentasmovCambiar", "CUENTA", "57200001", "NUEVA", "57200002");
		assertEquals(List.of(List.of(1, "57200002"), List.of(2, "70000001")), rows("SELECT LINEA,CUENTA FROM APUNTES ORDER BY LINEA"));
		// The January sum moves from 57200001 (now 0) to the new 57200002; 5720 keeps 100 because
		// both accounts accumulate in it.
		assertEquals(List.of(List.of("57200001", new BigDecimal("0.00")), List.of("57200002", new BigDecimal("100.00")), List.of("5720", new BigDecimal("100.00"))),
			rows("SELECT CODIGO,DEBE1 FROM CUENTAS WHERE CODIGO IN ('57200001','57200002','5720') ORDER BY NIVEL DESC,CODIGO"));
		assertEquals("Cuenta 57200001", rows("SELECT NOMBRE FROM CUENTAS WHERE CODIGO='57200002'").get(0).get(0), "creada con el nombre de la cuenta");
		assertEquals("57200002", rows("SELECT CONTRAP FROM APUNTES WHERE LINEA=2").get(0).get(0));
	}

	@Test
	void cuentasMovementLevelChangeRewritesTheMovementCodes() throws Exception {
		Connection con = company("NIVEL");
		post(con, 20250115, null, null, "57200001", true, 100, "70000001", false, 100);
		// Level 9 turns 57200001 into 572000001: a zero is added after the four-digit accumulation
		// account.
		run("CambioNivMov", "NIVEL", 9);
		assertEquals(List.of(List.of("572000001", "5720"), List.of("700000001", "7000")),
			rows("SELECT A.CUENTA,C.CACUM FROM APUNTES A,CUENTAS C WHERE A.CUENTA=C.CODIGO ORDER BY A.LINEA"), "un cero más tras la cuenta en que acumulan");
		assertEquals(List.of(List.of(9)), rows("SELECT NIVMOV FROM PARCONT"));
		assertEquals(9, app.session.getMovementLevel(), "parámetros leídos de nuevo");
		// Account codes held on contacts are rewritten too.
		assertEquals("430000001", rows("SELECT CUENTA FROM CONTACTOS WHERE TIPO='C'").get(0).get(0));
	}

	@Test
	void cuentasImportAddsNewAccountsAndRenamesTheOthers() throws Exception {
		company("CTAIMP");
		// The blank line is skipped, and the quoted name keeps its semicolon as part of one field.
		// 43000001 is renamed and 43000002 is added.
		File accounts = file("cuentas.csv", "43000002;Cliente dos\r\n\r\n43000001;\"Cliente uno; renombrado\"\r\n");
		run("ImportarCuentas", "FICHERO", accounts.getPath());
		assertEquals(List.of(List.of("43000001", "Cliente uno; renombrado", 8), List.of("43000002", "Cliente dos", 8)),
			rows("SELECT CODIGO,NOMBRE,NIVEL FROM CUENTAS WHERE CODIGO LIKE '4300000%' ORDER BY CODIGO"));
	}

	// ---- Asientos -----------------------------------------------------------------------------------

	@Test
	void asientosFormPostsBalancedEntriesAndRefusesAnUnbalancedOne() throws Exception {
		company("ASIFORM");
		BaseFrame form = app.createForm("ASIENTOS");
		PanelBase entry = editor(form, 0), lines = editor(form, 1);
		for (Object[] e : new Object[][] { { 20250115, "57200001", "70000001", "1000" }, { 20250210, "60000001", "40000001", "400" },
			{ 20250220, "40000001", "57200001", "400" }, { 20250301, "60000001", null, "50" } }) {
			entry.clear();
			fill(entry, "FECHA", new XDate((Integer) e[0]));
			entry.save();
			for (int i = 1; i <= 2 && e[i] != null; i++) {
				lines.clear();
				// The first account (i == 1) goes to the debit and the second to the credit.
				fill(lines, "CUENTA", e[i], "ESDEBE", i == 1, "VALOR", new BigDecimal((String) e[3]));
				lines.save();
			}
		}
		// Leaving an unbalanced entry is refused, both by clear and by moving to the previous one.
		assertEquals("El asiento 4 está descuadrado.", assertThrows(ValidationException.class, entry::clear).getMessage());
		assertThrows(ValidationException.class, entry::previous);
		assertEquals(4, entry.getRecord().get("CODIGO"), "sigue en el asiento descuadrado");
		lines.clear();
		// A 50 credit on 57200001 balances entry 4, so the following clear succeeds.
		fill(lines, "CUENTA", "57200001", "ESDEBE", false, "VALOR", new BigDecimal("50"));
		lines.save();
		entry.clear();
		assertEquals(List.of(List.of(1, "1000.00", "1000.00"), List.of(2, "400.00", "400.00"), List.of(3, "400.00", "400.00"), List.of(4, "50.00", "50.00")),
			rows("SELECT CODIGO,DEBE,HABER FROM ASIENTOS ORDER BY CODIGO").stream().map(r -> List.of(r.get(0), r.get(1).toString(), r.get(2).toString())).toList());
		// Monthly sums of 57200001: 1000 debit in period 1, 400 credit in period 2 and 50 credit
		// in period 3.
		assertEquals(List.of(List.of(new BigDecimal("1000.00"), new BigDecimal("400.00"), new BigDecimal("50.00"))),
			rows("SELECT DEBE1,HABER2,HABER3 FROM CUENTAS WHERE CODIGO='57200001'"), "sumas de la cuenta por mes");
		fill(entry, "CODIGO", 2); // la fecha por defecto, sin tocar, no es criterio de búsqueda
		entry.search();
		assertEquals(new XDate(20250210), entry.getRecord().get("FECHA"));
		entry.clear();
		fill(entry, "FECHA", new XDate(20250220));
		entry.search();
		assertEquals(3, entry.getRecord().get("CODIGO"));
		entry.clear();
		fill(entry, "CODIGO", 99);
		// An unknown entry number makes search throw a DbException instead of leaving the form
		// empty.
		assertEquals("No se ha encontrado ninguna fila.", assertThrows(DbException.class, entry::search).getMessage());
	}

	@Test
	void asientosFormLinesTakeTheImputationOfTheirAccount() throws Exception {
		company("ASIIMPUT");
		// The imputation must exist before account 70000001 can refer to it.
		PanelBase imputations = editor(app.createForm("IMPUTACIONES"), 0), accounts = editor(app.createForm("CUENTAS"), 0);
		imputations.clear();
		fill(imputations, "CODIGO", "TIENDA", "NOMBRE", "Tienda");
		imputations.save();
		fill(accounts, "CODIGO", "70000001");
		accounts.search();
		fill(accounts, "IMPUTACION", "TIENDA");
		accounts.save();
		BaseFrame form = app.createForm("ASIENTOS");
		PanelBase entry = editor(form, 0), lines = editor(form, 1);
		entry.clear();
		fill(entry, "FECHA", new XDate(20250115));
		entry.save();
		for (String account : new String[] { "57200001", "70000001" }) {
			lines.clear();
			fill(lines, "CUENTA", account, "ESDEBE", account.startsWith("5"), "VALOR", new BigDecimal("100"));
			lines.save();
		}
		// Arrays.asList allows the null imputation of 57200001, which List.of rejects.
		assertEquals(List.of(Arrays.asList("57200001", null), List.of("70000001", "TIENDA")), rows("SELECT CUENTA,IMPUTACION FROM APUNTES ORDER BY LINEA"));
	}

	@Test
	void asientosJournalPrintsThePostedEntries() throws Exception {
		use(BOOK);
		// With TOTALIZAR the February page opens with "Suma anterior", which carries January's
		// 1000/1000; the journal total is 1800.
		String text = print("Diario", "FECHAINI", new XDate(20250201), "FECHAFIN", new XDate(20250228), "TOTALIZAR", true);
		assertTrue(text.contains("Haber\n1.000,00\n1.000,00\nSuma anterior:\n10-02-2025\n2\n1\n60000001\nCuenta 60000001\nCompra\nR-7\n400,00\n"), text);
		assertTrue(text.endsWith("400,00\n400,00\nTotal Asiento\n400,00\n400,00\nTotal diario\n1.800,00\n1.800,00\nTotal  Hasta  28-02-2025\n"), text);
	}

	@Test
	void asientosMonthlyJournalSumsTheLevelOfEachMonth() throws Exception {
		use(BOOK);
		String text = print("DiarioMensual", "NIVEL", 1);
		assertTrue(text.contains("Enero\n5\nCuentas financieras\n1.000,00\n0,00\n7\nCuenta 7\n0,00\n1.000,00\n1.000,00\n1.000,00\nTotal Enero:\nFebrero\n"), text);
	}

	@Test
	void asientosByNumberPrintsTheRangeOfEntries() throws Exception {
		use(BOOK);
		// A range of one entry number; the absence of 20-02-2025 shows that entry 3 was left out.
		String text = print("AsientosPorNum", "ASIENTOINI", 2, "ASIENTOFIN", 2);
		assertTrue(text.contains("Listado de asientos por número\n"), text);
		assertTrue(text.contains("Suma anterior:\n10-02-2025\n2\n1\n60000001\n"), text);
		assertFalse(text.contains("20-02-2025"), "sólo el asiento 2");
	}

	@Test
	void asientosDiscrepanciesListTheUnbalancedEntries() throws Exception {
		Connection con = company("DESCUADRE");
		// A single debit line of 50 leaves the entry unbalanced by 50.
		post(con, 20250301, null, null, "60000001", true, 50);
		assertTrue(print("Descuadres").endsWith("Descuadre\n1\n01-03-2025\n50,00\n0,00\n50,00\n"));
	}

	@Test
	void asientosRenumberingOrdersByDateAndWithinADayByNumber() throws Exception {
		Connection con = company("RENUM");
		// Each entry's amount equals its original number, so it can be followed after renumbering.
		// Old 2 and old 4 share 10 January and keep their relative order, old 3 comes next and old
		// 1 comes last.
		for (int[] e : new int[][] { { 20250320, 1 }, { 20250110, 2 }, { 20250215, 3 }, { 20250110, 4 } })
			post(con, e[0], null, null, "57200001", true, e[1], "70000001", false, e[1]);
		run("RenumerarAsientos");
		assertEquals(List.of(List.of(1, new XDate(20250110), 2), List.of(2, new XDate(20250110), 4), List.of(3, new XDate(20250215), 3),
			List.of(4, new XDate(20250320), 1)), rows("SELECT A.CODIGO,A.FECHA,A.DEBE FROM ASIENTOS A ORDER BY A.CODIGO").stream()
			.map(r -> List.of(r.get(0), r.get(1), ((BigDecimal) r.get(2)).intValue())).toList());
		assertEquals(List.of(List.of(1, 2), List.of(2, 4), List.of(3, 3), List.of(4, 1)), rows("SELECT ASIENTO,VALOR FROM APUNTES WHERE LINEA=2"
			+ " ORDER BY ASIENTO").stream().map(r -> List.of(r.get(0), ((BigDecimal) r.get(1)).intValue())).toList(), "los apuntes siguen a su asiento");
	}

	@Test
	void asientosImportPostsTheEntriesOfTheFile() throws Exception {
		company("ASIIMP");
		// Both lines belong to entry 7 of the file. Amounts are read with either separator style
		// ("1.250,50" and "1250.50"), D and H set the side, and empty fields become null.
		File entries = file("asientos.csv", "7;15-01-2025;57200001;D;1.250,50;70000001;;F-9;;Venta al contado\r\n7;15-01-2025;70000001;H;1250.50;;;F-9;;\r\n");
		run("ImportarAsientos", "FICHERO", entries.getPath());
		assertEquals(List.of(List.of(new BigDecimal("1250.50"), new BigDecimal("1250.50"))), rows("SELECT DEBE,HABER FROM ASIENTOS"));
		assertEquals(List.of(List.of(1, "57200001", true, "70000001", "Venta al contado"), Arrays.asList(2, "70000001", false, null, null)),
			rows("SELECT LINEA,CUENTA,ESDEBE,CONTRAP,OBSERV FROM APUNTES ORDER BY LINEA"));
	}

	@Test
	void asientosDocumentsAreExportedToAFolder() throws Exception {
		Connection con = company("ASIDOC");
		int code = post(con, 20250115, null, null, "57200001", true, 10, "70000001", false, 10);
		// Bytes stored in DOCASIENTOS for the entry; the export must give back exactly these.
		byte[] pdf = "%PDF-1.4 factura".getBytes();
		try (PreparedStatement st = con.prepareStatement("INSERT INTO DOCASIENTOS (CODIGO,FICHERO,DATOS) VALUES (?,'factura 7.pdf',?)")) {
			st.setObject(1, code);
			st.setObject(2, pdf);
			st.executeUpdate();
		}
		File folder = new File(dir, "documentos");
		folder.mkdir();
		// The handler is registered before the process opens the folder chooser, and it approves
		// the temporary folder.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JFileChooser, w -> {
			JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		BaseAction process = app.getProcess("DOCASIENTOS");
		EventQueue.invokeAndWait(process::confirm);
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.dialog.accept()));
		// The exported file is named after the entry number.
		File exported = new File(folder, "Asiento-1.pdf");
		// The export finishes after accept returns, so the test polls for up to 200 × 50 ms, then
		// waits a little more before reading the bytes.
		for (int i = 0; i < 200 && !exported.exists(); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		assertArrayEquals(pdf, Files.readAllBytes(exported.toPath()));
	}

	// ---- Extractos ----------------------------------------------------------------------------------

	@Test
	void extractosStatementCarriesThePreviousAndRunningBalance() throws Exception {
		use(BOOK);
		// From 1 February, the previous balance 1000 is carried in, and entry 3's 400 credit
		// leaves 600. The account total counts only the period's movements.
		String text = print("ExtractoCuentas", "CUENTAINI", "57", "CUENTAFIN", "57", "FECHAINI", new XDate(20250201));
		assertTrue(text.endsWith("Saldo\n57200001\nCuenta 57200001\n1.000,00\n20-02-2025\n3\n400,00\n600,00\nTotal cuenta\n0,00\n400,00\n600,00\n"), text);
	}

	@Test
	void extractosPostingSelectionByAccountAndSide() throws Exception {
		use(BOOK);
		// Account prefix "4" with side D keeps only the debit postings, so only entry 3 on
		// 40000001 is printed.
		String text = print("SeleccionApuntes", "CUENTA", "4", "LADO", "D");
		assertTrue(text.endsWith("Haber\n20-02-2025\n3\n40000001\n400,00\nTotal\n400,00\n0,00\n"), text);
	}

	@Test
	void extractosIncomeAndExpensesOfEachMonth() throws Exception {
		use(BOOK);
		String text = print("IngresosGastos");
		// January has 1000 income and February 400 expense, with the accumulated result 1000 and
		// then 600.
		assertTrue(text.contains("Acumulado\nEnero\n1.000,00\n0,00\n1.000,00\n1.000,00\nFebrero\n0,00\n400,00\n-400,00\n600,00\nMarzo\n0,00\n0,00\n0,00\n600,00\n"), text);
	}

	@Test
	void extractosSpreadsheetsOfTheStatementAndOfIncomeAndExpenses() throws Exception {
		use(BOOK);
		// The procedure returns the name of a file on the server, which DbSession.readBytes
		// fetches. NULL dates give an opening row of 0,00 and every posting; amounts have no
		// thousands separator.
		String file = (String) rows("CALL INFORME_EXTRACTO_CUENTAS ('57200001','57200001',NULL,NULL)").get(0).get(0);
		List<String> lines = new String(DbSession.readBytes(app.getConnection(), file), Charset.forName("windows-1252")).lines().toList();
		assertEquals(List.of("CUENTA;NOMBRE;FECHA;ASIENTO;LINEA;CONCEPTO;DOCUM;CONTRAP;OBSERV;DEBE;HABER;SALDO", "57200001;Cuenta 57200001;;;;;;;;;;0,00",
			";;15-01-2025;1;1;Venta;F-1;;;1000,00;;1000,00", ";;20-02-2025;3;2;;;;;;400,00;600,00", ";;;;;Total cuenta;;;;1000,00;400,00;600,00"),
			lines);
		XMap dates = new XMap();
		dates.put("FECHAINI", new XDate(20250201));
		// With a start of 1 February, January shows zeros and February's 400 expense gives -400
		// accumulated; only the first three lines are compared.
		file = (String) rows("CALL INFORME_INGRESOS_GASTOS (?)", dates).get(0).get(0);
		lines = new String(DbSession.readBytes(app.getConnection(), file), Charset.forName("windows-1252")).lines().toList();
		assertEquals(List.of("Mes;Ingresos;Gastos;Resultado;Acumulado", "Enero;0;0;0;0", "Febrero;0;400,00;-400,00;-400,00"), lines.subList(0, 3));
	}
}
