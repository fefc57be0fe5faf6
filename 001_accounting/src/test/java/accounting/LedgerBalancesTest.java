/*
 * Tests the ledger's balance, ratio, concept, imputation and settings screens and reports against
 * one company database shared by every test. postEntries opens the database once, posts three
 * two-line entries through the same form procedures the screens use, and builds the balance
 * definitions before any test runs. Each test then opens a form, report or process through App's
 * switches by its menu code, just as the main window would. Some tests change rows and undo them
 * in a finally block, while others leave their changes, such as concepts, ratios and imputations,
 * in place for later tests.
 */
package accounting;

import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.map;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

import lib.util.XDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Balances, Ratios, Conceptos and Imputaciones submenus of "Contable" and its settings form, made as
 * AccountingFrame's lines make them, on a company database of the bd4 stand-in with three entries posted through
 * FRM_ASIENTOS and FRM_APUNTES: sales of 1.000 in cash and 500 on credit and a purchase of 300.
 */
class LedgerBalancesTest {

	/**
	 * Both dates span the fiscal year the three entries fall in, so queries bounded by them see
	 * all the movements.
	 */
	static final XDate FROM = new XDate(20250101), TO = new XDate(20251231);
	/**
	 * Static, so all tests share one folder for PDFs, annual books and other output, which is
	 * deleted after the class.
	 */
	@TempDir
	static File dir;
	static App app;

	/** The main window with AccountingFrame's lines for the codes of these submenus. */
	static class App extends PrincipalProcessesTest.App {
		/**
		 * Maps each submenu code to its window and returns null for any other code, so codes not
		 * listed here produce no form.
		 */
		@Override
		protected BaseFrame createForm(String name) {
			return switch (name) {
				case "BALANCES" -> new BalancesWindow(this);
				case "BALEPICU" -> new AccountLinkWindow(this);
				case "BALEPISUM" -> new BalanceSumsForm(this);
				case "CONCONT" -> new AccountingConceptsForm(this);
				case "IMPUTACIONES" -> new ImputationsForm(this, session);
				case "PARCONT" -> new AccountingSettingsForm(this);
				case "RATIOS" -> new RatiosForm(this);
				default -> null;
			};
		}

		/**
		 * Report codes as the dialogs and menu use them; CONCONT is also a form and list code, and
		 * each switch is looked up on its own.
		 */
		@Override
		protected ReportJob createReport(String reportName) {
			return switch (reportName) {
				case "Balance" -> new BalanceReport(this, session);
				case "BalanceSumasYSaldos" -> new TrialBalanceReport(this, session);
				case "BalanceComprobacion" -> new TrialBalanceCheckReport(this, session);
				case "CompBalances" -> new BalanceCheckReportType(this);
				case "CONCONT" -> new SimpleTableReport(this, "Conceptos contables", reportName, 3, 20, 3);
				case "DefBalance" -> new BalanceDefinitionReport(this);
				case "SumasImputaciones" -> new ImputationSumsReport(this, session);
				case "RATIOS" -> new RatiosReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			return switch (name) {
				case "LibrosAnuales" -> new AnnualBooksAction(this, session);
				case "Modelo200" -> new Form200Action(this, session);
				default -> null;
			};
		}

		/**
		 * The CONCONT list comes from here when conceptsAreListedAndKeptWhileLinesUseThem reloads
		 * it after saving.
		 */
		@Override
		protected ListDefinition createList(String name) {
			return switch (name) {
				case "CONCONT" -> AccountingConceptsForm.list(this);
				case "IMPUTACIONES" -> ImputationsForm.list(this);
				case "RATIOS" -> RatiosForm.list(this);
				default -> null;
			};
		}
	}

	/**
	 * Order matters: the app must be connected before entries are posted, and NIC_CREAR_BALANCES
	 * needs the chart and entries in place. The commit makes the data visible to reports that read
	 * on their own.
	 */
	@BeforeAll
	static void postEntries() throws Exception {
		app = new App();
		app.setCredentials(null, null);
		app.connect(ServerDb.company("LBAL", 2025));
		entry(20250115, "57200001", "70000001", "1000.00");
		entry(20250220, "60000001", "40000001", "300.00");
		entry(20250410, "43000001", "70000001", "500.00");
		rows(con(), "CALL NIC_CREAR_BALANCES");
		con().commit();
	}

	@AfterAll
	static void close() throws Exception {
		app.closeConnection();
		EventQueue.invokeAndWait(app::dispose);
	}

	/** The connection of the app, which reading the settings again renews. */
	private static Connection con() {
		return app.getConnection();
	}

	/** Shows the row of the key (column, value...) in the editor. */
	private static void show(PanelBase editor, Object... key) throws Exception {
		Record record = new Record();
		// Key arrives as alternating column and value, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < key.length; i += 2)
			record.put((String) key[i], new lib.util.ConstantValue(key[i + 1]));
		assertTrue(editor.locate(record), "fila mostrada");
	}

	private static void entry(int day, String debit, String credit, String amount) throws SQLException {
		Integer code = (Integer) ServerDb.form(con(), "FRM_ASIENTOS", "INSERT", "ASIENTOS", "CODIGO", map("FECHA", new XDate(day)), null, false).get(0);
		int line = 1;
		for (String account : new String[] { debit, credit })
			ServerDb.form(con(), "FRM_APUNTES", "INSERT", "APUNTES", "ASIENTO,LINEA", map("ASIENTO", code, "LINEA", line++, "FECHA", new XDate(day),
				"CUENTA", account, "ESDEBE", account.equals(debit), "VALOR", new BigDecimal(amount)), null, null);
	}

	/** The report of the code with the dialog's values (name, value...) printed to PDF: the text of its pages. */
	private static String print(String code, Object... values) throws Exception {
		ReportJob job = app.createReport(code);
		// Reports with no dialog frame run with a null request, so any values passed for them are
		// ignored.
		Record request = job.getFrame() == null ? null : ReportJobsTest.request(job, values);
		return String.join("", ReportLayoutTest.runToPdf(job, request, new File(dir, code + ".pdf")));
	}

	// -- Balances -------------------------------------------------------------------------------------------------------

	@Test
	void sumsAndBalancesPrintTheAccountsOfTheLevelWithTotals() throws Exception {
		// The debit and credit totals each equal 1.000 + 300 + 500 = 1.800, and sales account
		// 70000001 collects the two credits, 1.000 + 500.
		String text = print("BalanceSumasYSaldos");
		assertTrue(text.contains("57200001\nCuenta 57200001\n1.000,00\n0,00\n1.000,00\n0,00\n"), text);
		assertTrue(text.contains("70000001\nCuenta 70000001\n0,00\n1.500,00\n0,00\n1.500,00\n"), text);
		assertTrue(text.endsWith("Totales\n1.800,00\n1.800,00\n1.800,00\n1.800,00\n"), text);
		text = print("BalanceSumasYSaldos", "NIVEL", 1);
		assertTrue(text.contains("7\nCuenta 7\n0,00\n1.500,00\n0,00\n1.500,00\n"), "el grupo suma sus subcuentas");
	}

	@Test
	void trialBalanceLevelsSumTheSameUnlessTheChartLacksAnAccount() throws Exception {
		String text = print("BalanceComprobacion");
		// Level 1 has four accounts (groups 4, 5, 6 and 7), while the other levels have five,
		// because 40 and 43 split group 4. Every level still totals 1.800.
		for (int level : new int[] { 1, 2, 3, 4, 8 })
			assertTrue(text.contains("\n" + level + "\n" + (level == 1 ? 4 : 5) + "\n1.800,00\n1.800,00\n"), level + ": " + text);
		// Without 572, level 3 loses the 1.000 cash debit, so its debit falls to 800 while the
		// credit stays at 1.800. The finally block puts the account back for later tests.
		exec(con(), "DELETE FROM CUENTAS WHERE CODIGO='572'");
		try {
			assertTrue(print("BalanceComprobacion").contains("\n3\n4\n800,00\n1.800,00\n"), "el nivel 3 no tiene la cuenta de bancos");
		} finally {
			exec(con(), "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('572','Cuenta 572',3)");
		}
	}

	@Test
	void balanceAddsEpigraphsUpToTheTotalOfEachGroup() throws Exception {
		// Current assets are the 1.000 in cash plus the 500 receivable. The result is 1.500 in
		// sales minus 300 in purchases, which gives 1.200.
		String text = print("Balance", "BALANCE", 3);
		assertTrue(text.contains("B.VII\n    VII. Efectivo y otros activos líquidos equivalentes\n1.000,00\n0,00\n"), text);
		assertTrue(text.contains("B\n  B) ACTIVO CORRIENTE\n1.500,00\n"), "acumulador de sus hijos");
		assertTrue(text.contains("Total Activo\n1.500,00\n") && text.contains("Total Patrimonio neto y pasivo\n1.500,00\n"), text);
		assertTrue(text.contains("A.1.VII\n      VII. Resultado del ejercicio\n1.200,00\n"), "resultado de los grupos 6 y 7");
		// The second-to-last row of balance 4 is formula epigraph D with 1.200. The last row, the
		// total, is also 1.200, which shows formula rows are not added into it.
		List<List<Object>> loss = rows(con(), "CALL INF_BALANCE (4,?,?)", FROM, TO);
		assertEquals(List.of("D", new BigDecimal("1200.00")), List.of(loss.get(loss.size() - 2).get(1), loss.get(loss.size() - 2).get(3)));
		assertEquals(new BigDecimal("1200.00"), loss.get(loss.size() - 1).get(3), "el total no suma los resultados, que son fórmulas");
		assertEquals(List.of(List.of(new BigDecimal("1500.00"))), rows(con(), "CALL UTBALANCES_SALDO (3,'1','B',?,?,FALSE)", FROM, TO));
	}

	@Test
	void balanceMaintenanceListsTheEpigraphsWithTheirType() throws Exception {
		BaseFrame window = app.createForm("BALANCES");
		editor(window, 0).first();
		ColumnSet list = ((Browser) editor(window, 1)).getTable();
		assertEquals(List.of("A", "Acumulador", "A.I", "Cuenta"), List.of(list.table.getValueAt(0, 1), list.table.getValueAt(0, 2),
			list.table.getValueAt(1, 1), list.table.getValueAt(1, 2)));
	}

	@Test
	void balanceDefinitionListsAccountsAndTerms() throws Exception {
		String text = print("DefBalance", "BALANCE", 4);
		assertTrue(text.contains("2\n1\nCuenta\n1. Importe neto de la cifra de negocios\n70\nCuenta 70\n"), text);
		assertTrue(text.contains("2\nD\nFórmula\nD) RESULTADO DEL EJERCICIO\n17\nC\n"), text);
	}

	@Test
	void balanceCheckListsTheAccountsOutsideThePair() throws Exception {
		// A new account is linked to no epigraph, so the check report lists it at the end. The
		// finally block removes it so other reports stay the same.
		exec(con(), "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('13000001','Subvenciones oficiales',8)");
		try {
			String text = print("CompBalances");
			assertTrue(text.endsWith("Balance abreviado\ny\nPérdidas y ganancias abreviada\nCuentas no asignadas a ningún epígrafe:\n"
				+ "Código\nNombre\nUtilizada\n13000001\nSubvenciones oficiales\n"), text);
		} finally {
			exec(con(), "DELETE FROM CUENTAS WHERE CODIGO='13000001'");
		}
	}

	@Test
	void epigraphAccountsAndTerms() throws Exception {
		BaseFrame links = app.createForm("BALEPICU");
		PanelBase epigraph = editor(links, 0), accounts = editor(links, 1);
		// Balance 3, group 1, epigraph A.I is selected first, so the account saved next belongs to
		// that epigraph.
		show(epigraph, "BALANCE", 3, "GRUPO", "1", "EPIGRAFE", "A.I");
		accounts.clear();
		fill(accounts, "CUENTA", "12");
		accounts.save();
		assertEquals(List.of(List.of("12")), rows(con(), "SELECT CUENTA FROM BALEPICU WHERE BALANCE=3 AND EPIGRAFE='A.I'"));
		accounts.delete();
		BaseFrame sums = app.createForm("BALEPISUM");
		PanelBase formula = editor(sums, 0), terms = editor(sums, 1);
		show(formula, "BALANCE", 4, "GRUPO", "2", "EPIGRAFE", "B");
		terms.clear();
		// A term names another epigraph of the same group, and a leading minus subtracts it. X
		// names no epigraph in group 2, so the save is rejected before it reaches the database.
		fill(terms, "SUMANDO", "-17");
		terms.save();
		assertTrue(rows(con(), "SELECT SUMANDO FROM BALEPISUM WHERE BALANCE=4 AND EPIGRAFE='B'").contains(List.of("-17")));
		terms.delete();
		terms.clear();
		fill(terms, "SUMANDO", "X");
		assertEquals("No existe el epígrafe X en el grupo 2 del balance.", assertThrows(ValidationException.class, terms::save).getMessage());
	}

	@Test
	void annualBooksWriteTheQuarterlySumsAndEachBalance() throws Exception {
		AnnualBooksAction process = (AnnualBooksAction) app.getProcess("LibrosAnuales");
		// confirm opens the dialog and the folder is set on the event thread, before taskOutput
		// accepts the dialog.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.folderField.setValue(dir.getPath());
		});
		String output = taskOutput(process, () -> process.dialog.accept());
		assertTrue(output.contains("Escrito " + new File(dir, "Balance 4 2025 Pérdidas y ganancias abreviada.csv").getPath()), output);
		// Files are written in windows-1252 with semicolons and decimal commas. The first quarter
		// holds only the January and February entries, so 70000001 shows 1000 instead of 1500, and
		// 43000001 is absent.
		List<String> first = Files.readAllLines(new File(dir, "Sumas y saldos 2025 T1.csv").toPath(), Charset.forName("windows-1252"));
		assertEquals(List.of("CODIGO;NOMBRE;DEBE;HABER;SALDOD;SALDOH", "40000001;Cuenta 40000001;0,00;300,00;0,00;300,00",
			"57200001;Cuenta 57200001;1000,00;0,00;1000,00;0,00", "60000001;Cuenta 60000001;300,00;0,00;300,00;0,00",
			"70000001;Cuenta 70000001;0,00;1000,00;0,00;1000,00"), first, "el primer trimestre no tiene la venta de abril");
	}

	@Test
	void form200TakesTheResultAndTheRate() throws Exception {
		Form200Action process = (Form200Action) app.getProcess("Modelo200");
		EventQueue.invokeAndWait(process::confirm);
		String output = taskOutput(process, () -> process.dialog.accept());
		// The payable amount is 25% of 1.200, which is 300.
		assertTrue(output.contains("Resultado de la cuenta de pérdidas y ganancias: 1.200,00\nImpuesto sobre sociedades: 0,00\n"
			+ "Base imponible: 1.200,00\nTipo de gravamen: 25,00\nCuota íntegra: 300,00\n"), output);
		// The procedure checks the rate range itself, so 150 fails as an SQLException rather than
		// as a form validation.
		assertEquals("El tipo de gravamen debe estar entre 0 y 100.", assertThrows(SQLException.class, () -> rows(con(), "CALL MODELO_200 (150)")).getMessage());
	}

	@Test
	void smeMemoryDataComeFromTheAccounts() throws Exception {
		Map<Object, Object> data = new HashMap<>();
		// Each row pairs a field name with its value, and the amounts come back as text.
		for (List<Object> row : rows(con(), "CALL MEMORIA_PYMES"))
			data.put(row.get(0), row.get(1));
		assertEquals("Empresa de prueba, con NIF B12345678.", data.get("TextoActividad"));
		assertEquals(List.of("1200.00", "1500.00", "300.00"), List.of(data.get("SaldoPerdidasGanancias"), data.get("CifraNegociosTotal"),
			data.get("AprovisionTotal")));
	}

	@Test
	void standardRootAccountsAndRatios() throws Exception {
		// CACUM points the new account at 6290, and NIC_CREAR_CUENTAS_RAIZ returns the missing
		// ancestors it creates: 62, 629 and 6290.
		exec(con(), "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('62900001','Otros servicios',8,'6290')");
		assertEquals(List.of(List.of("62", "Servicios exteriores"), List.of("629", "Otros servicios"), List.of("6290", "Otros servicios")),
			rows(con(), "CALL NIC_CREAR_CUENTAS_RAIZ"));
		// This removes the new subaccount and the ancestors created above in one range.
		exec(con(), "DELETE FROM CUENTAS WHERE CODIGO>='62' AND CODIGO<'63'");
		assertThrows(SQLException.class, () -> rows(con(), "CALL NIC_CREAR_BALANCES"), "los balances ya existen");
		// Ratio codes continue after the highest existing one, or start at 1 when RATIOS is empty,
		// so this predicts the code of the first ratio NIC_CREAR_RATIOS adds.
		Object last = rows(con(), "SELECT MAX(CODIGO) FROM RATIOS").get(0).get(0);
		rows(con(), "CALL NIC_CREAR_RATIOS");
		List<List<Object>> liquidity = rows(con(), "CALL INF_RATIOS (?,?,?)", last == null ? 1 : (Integer) last + 1, FROM, TO);
		// Current assets over current liabilities is 1.500 / 300 = 5. compareTo ignores the scale
		// the procedure returns.
		assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) liquidity.get(2).get(5)), "activo corriente entre pasivo corriente");
	}

	// -- Ratios ---------------------------------------------------------------------------------------------------------

	@Test
	void ratioDefinitionPrintsFromTheRowsEntered() throws Exception {
		BaseFrame window = app.createForm("RATIOS");
		PanelBase ratio = editor(window, 0), lines = editor(window, 1);
		ratio.clear();
		// The unmatched parenthesis makes the formula fail to parse, and the message repeats the
		// formula as entered.
		fill(ratio, "CODIGO", 90, "NOMBRE", "Liquidez general", "FORMULA", "AC / (PC");
		assertEquals("Fórmula errónea: AC / (PC", assertThrows(ValidationException.class, ratio::save).getMessage());
		fill(ratio, "FORMULA", "AC / PC");
		ratio.save();
		// AC is read from balance 3 group 1 epigraph B, and PC from group 2 epigraph C, the
		// current assets and liabilities.
		for (Object[] line : new Object[][] { { "AC", "1", "B" }, { "PC", "2", "C" } }) {
			lines.clear();
			fill(lines, "CODIGO", line[0], "BALANCE", 3, "GRUPO", line[1], "EPIGRAFE", line[2]);
			lines.save();
		}
		String text = print("RATIOS", "RATIO", 90);
		assertTrue(text.contains("AC\n3.1.B\nB) ACTIVO CORRIENTE\n1.500,00\n0,00\n0,00\nPC\n3.2.C\nC) PASIVO CORRIENTE\n300,00\n"), text);
		assertTrue(text.contains("Fórmula\nAC / PC\n5,0000\n-\n-\n"), text);
		// The procedure returns the name of a file on the server, and readBytes fetches its
		// content over the same connection.
		String file = (String) rows(con(), "CALL INFORME_RATIOS (90,?,?)", FROM, TO).get(0).get(0);
		assertTrue(new String(bd4.jdbc.DbSession.readBytes(con(), file), "windows-1252").contains(";AC / PC;"), "hoja de cálculo");
	}

	// -- Conceptos, Imputaciones, configuración ------------------------------------------------------------------------

	@Test
	void conceptsAreListedAndKeptWhileLinesUseThem() throws Exception {
		PanelBase concepts = editor(app.createForm("CONCONT"), 0);
		for (Object[] concept : new Object[][] { { 10, "Venta" }, { 11, "Compra" } }) {
			concepts.clear();
			fill(concepts, "CODIGO", concept[0], "NOMBRE", concept[1]);
			concepts.save();
		}
		// The printed header repeats the column pair three times before the rows.
		assertTrue(print("CONCONT").contains("Código\nNombre\nCódigo\nNombre\nCódigo\nNombre\n10\nVenta\n11\nCompra\n"));
		ColumnSet list = app.getTable("CONCONT").getColumns();
		list.reload();
		assertEquals("Venta", list.table.getValueAt(0, 1));
		// Entry 1's lines now use concept 10, so its delete is refused, while concept 11 has no
		// lines and is removed.
		exec(con(), "UPDATE APUNTES SET CONCEP=10 WHERE ASIENTO=1");
		concepts.first();
		assertEquals("El concepto 10 tiene apuntes: no se puede borrar.", assertThrows(SQLException.class, concepts::delete).getMessage());
		concepts.last();
		concepts.delete();
		assertEquals(List.of(List.of(10)), rows(con(), "SELECT CODIGO FROM CONCONT"));
	}

	@Test
	void imputationSumsByAccount() throws Exception {
		PanelBase imputations = editor(app.createForm("IMPUTACIONES"), 0);
		imputations.clear();
		fill(imputations, "CODIGO", "TIENDA", "NOMBRE", "Tienda del centro");
		imputations.save();
		exec(con(), "UPDATE APUNTES SET IMPUTACION='TIENDA' WHERE CUENTA='70000001'");
		String text = print("SumasImputaciones");
		// Balance is debit minus credit, 0 − 1.500, and each imputation closes with its own total
		// line.
		assertTrue(text.contains("TIENDA\nTienda del centro\n70000001\nCuenta 70000001\n0,00\n1.500,00\n-1.500,00\nTotal TIENDA\n"), text);
	}

	@Test
	void settingsSaveTheGroupAccountsAndReloadTheSession() throws Exception {
		PanelBase settings = editor(app.createForm("PARCONT"), 0);
		settings.first();
		fill(settings, "GCLIENTES", "43000001");
		// 43000001 has as many digits as the posting accounts, so the form rejects it, while 430
		// is shorter and saves.
		assertEquals("La cuenta de clientes debe tener menos cifras que las de movimiento.", assertThrows(ValidationException.class, settings::save)
			.getMessage());
		fill(settings, "GCLIENTES", "430");
		settings.save();
		assertEquals(List.of(List.of("430", new XDate(20250101))), rows(con(), "SELECT GCLIENTES,FECHA0 FROM PARCONT"));
		// Saving rereads the settings into the session, which is also why con() always fetches the
		// current connection.
		assertEquals("430", app.session.getClientsAccount(), "parámetros leídos de nuevo");
	}

	/** Starts the process's background task, waits until it ends and returns its messages. */
	private static String taskOutput(BaseAction process, org.junit.jupiter.api.function.Executable start) throws Exception {
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(start));
		for (int i = 0; i < 500; i++) {
			String[] text = new String[1];
			EventQueue.invokeAndWait(() -> {
				// The desktop pane is taken to be the content pane's first child, and a visible
				// frame with the process title and a Cerrar button counts as finished.
				for (JInternalFrame f : ((javax.swing.JDesktopPane) app.getContentPane().getComponent(0)).getAllFrames())
					if (f.getTitle().equals(process.getTitle()) && f.isVisible() && all(f, JButton.class).stream().anyMatch(b -> "Cerrar".equals(b.getText()))) {
						text[0] = all(f, JTextArea.class).get(0).getText();
						// Disposing the frame stops a later call from finding this run's output
						// again.
						f.dispose();
					}
			});
			if (text[0] != null)
				return text[0];
			Thread.sleep(20);
		}
		throw new AssertionError("Tiempo de espera agotado");
	}

	/**
	 * Searches depth-first, so nested components come after their container and order follows
	 * getComponents at each level.
	 */
	private static <T> List<T> all(java.awt.Container c, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof java.awt.Container inner)
				found.addAll(all(inner, type));
		}
		return found;
	}
}
