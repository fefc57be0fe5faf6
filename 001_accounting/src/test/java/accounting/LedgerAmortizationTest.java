/*
 * Checks the amortization and inventory menus, then the depreciation arithmetic itself. Before
 * each test, company() connects the app to a fresh company, rebuilds its session and seeds
 * accounts 28100001, 68100001 and 30000001 with their parents, type 1, methods 1 and 3, and
 * concept 2. Tests drive forms and reports, and run processes through runProcess, which waits for
 * the results window and returns its text. Some tests call server procedures such as
 * AMORTIZ_REALIZAR directly or call DepreciationCalculator.amount. Assertions compare database
 * rows or PDF text, often against hand-worked figures.
 */
package accounting;

import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * Los submenús Amortizaciones e Inventario del menú Contable, creados como los crean las líneas de AccountingFrame, en
 * una empresa del stand-in de bd4 (ejercicio 2025); después, la aritmética de la amortización por periodos.
 */
class LedgerAmortizationTest {
	/**
	 * The same database name for every test; company() connects to it anew before each one.
	 */
	static final String DB = "LEDAMORT";
	@TempDir
	static File dir;
	static App app;

	/** La ventana principal con las líneas de AccountingFrame de estos submenús. */
	static class App extends RecordEditorsTest.TestApp {
		/**
		 * Set by company() after each connection; forms and reports created later receive it.
		 */
		AccountingParams session;

		@Override
		protected BaseFrame createForm(String name) {
			return switch (name) {
				case "AMORTIP" -> new AmortizationTypesForm(this, session);
				case "AMORTIZ" -> new AmortizationsForm(this, session);
				case "ConfigAmortiz" -> new AmortizationConfigForm(this);
				case "ConfigInven" -> new InventoryConfigForm(this);
				case "INVENCAB" -> new InventoryForm(this, session);
				default -> null;
			};
		}

		@Override
		protected ReportJob createReport(String name) {
			return switch (name) {
				case "AMORTIZ" -> new AmortizationReport(this, session);
				case "AmortizFichas" -> new AmortizationCardsReport(this, session);
				case "AmortizPrevision" -> new AmortizationForecastReport(this, session);
				case "InventarioContable" -> new InventoryAccountingReport(this, session);
				case "InventarioComprobacion" -> new InventoryCheckReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			return switch (name) {
				case "AmortizFactor" -> new AmortizationFactorModule(this, session);
				case "AmortizRealizar" -> new AmortizationRunModule(this);
				case "AmortizDeshacer" -> new AmortizationModule(this);
				case "ImportarAmortiz" -> new AmortizationImport(this, session);
				case "ImportarInventario" -> new InventoryImport(this, session);
				default -> null;
			};
		}

		@Override
		protected ListDefinition createList(String name) {
			return switch (name) {
				case "AMORMET" -> AmortizationTypesForm.methodsList(this);
				case "AMORTIP" -> AmortizationTypesForm.list(this);
				case "AMORTIZ" -> AmortizationsForm.list(this, session);
				case "INVENCAB" -> InventoryForm.list(this, session);
				default -> null;
			};
		}
	}

	/**
	 * No connection yet; company() provides one before each test.
	 */
	@BeforeAll
	static void openApp() {
		app = new App();
	}

	@AfterAll
	static void closeApp() throws Exception {
		app.closeConnection();
		EventQueue.invokeAndWait(app::dispose);
	}

	/** Una empresa nueva en cada prueba, con las cuentas de amortización y de existencias, un tipo y los métodos. */
	@BeforeEach
	void company() throws Exception {
		// Any previous test's connection is closed before the new company is connected.
		if (app.getConnection() != null)
			app.closeConnection();
		app.connect(ServerDb.company(DB, 2025));
		// errors comes from the base test app and is emptied per test, so an assertion on it only
		// sees this test's messages.
		app.errors.clear();
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
			"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 1);
		company.set("NOMBRE", "Empresa de prueba");
		app.session = new AccountingParams(app.getConnection(), company);
		// For each movement account, its one- to four-digit parents are created when missing
		// (28100001 needs 2, 28, 281 and 2810), then the account itself accumulating in the
		// four-digit one.
		for (String account : new String[] {"28100001", "68100001", "30000001"}) {
			for (int n = 1; n <= 4; n++)
				if (rows("SELECT CODIGO FROM CUENTAS WHERE CODIGO='" + account.substring(0, n) + "'").isEmpty())
					exec(app.getConnection(), "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account.substring(0, n) + "','Cuenta "
						+ account.substring(0, n) + "'," + n + ")");
			exec(app.getConnection(), "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM) VALUES ('" + account + "','Cuenta " + account + "',8,'"
				+ account.substring(0, 4) + "')");
		}
		// Method 2 is left out so that typesAndOnlyTheFourMethodsTheProgramKnows can add it
		// through the form.
		exec(app.getConnection(), "INSERT INTO AMORTIP (CODIGO,NOMBRE) VALUES (1,'Maquinaria')", "INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (1,'Lineal')",
			"INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (3,'Números dígitos decrecientes')", "INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (2,'Amortización')");
	}

	static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		return ServerDb.rows(app.getConnection(), sql, params);
	}

	/** Una ficha de tipo 1 con sus datos desde la adquisición y las cuentas de amortización. */
	static void card(int code, String name, String acquired, int method, String cost, String coef) throws SQLException {
		// The acquisition date is also the data's start date; cost and coefficient are written as
		// SQL number literals. The card's accumulated and expense accounts are 28100001 and
		// 68100001.
		exec(app.getConnection(), "INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,CUAMACU,CUDOTAC) VALUES (1," + code + ",'" + name + "','" + acquired
			+ "','28100001','68100001')", "INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,COEF) VALUES (1," + code + ",'" + acquired + "',"
			+ method + "," + cost + "," + coef + ")");
	}

	static String pdf(ReportJob job, String name, Object... values) throws Exception {
		// Each report gets its own file in the temporary folder.
		return String.join("", ReportLayoutTest.runToPdf(job, ReportJobsTest.request(job, values), new File(dir, name + ".pdf")));
	}

	/** Abre el diálogo del proceso, lo acepta y espera a que termine su trabajo; los mensajes del trabajo. */
	static String runProcess(BaseAction process) throws Exception {
		return runProcess(process, () -> {});
	}

	/** Lo mismo, con los campos del diálogo puestos antes de aceptarlo. */
	static String runProcess(BaseAction process, Runnable fields) throws Exception {
		// confirm, field setting and accept all run in one event-thread task; any exception fails
		// the test there.
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> {
			process.confirm();
			fields.run();
			process.dialog.accept();
		}));
		// The first component of the content pane is taken as the desktop that holds the internal
		// frames.
		JDesktopPane desktop = (JDesktopPane)app.getContentPane().getComponent(0);
		// Polls for up to 500 × 20 ms. The process is finished when a visible internal frame has a
		// "Cerrar" button; its first text area is returned and the frame is disposed, so the next
		// call starts clean.
		for (int i = 0; i < 500; i++) {
			String[] output = new String[1];
			EventQueue.invokeAndWait(() -> {
				for (JInternalFrame frame : desktop.getAllFrames())
					if (frame.isVisible() && find(frame, JButton.class).stream().anyMatch(b -> b.getText().equals("Cerrar"))) {
						output[0] = find(frame, JTextArea.class).get(0).getText();
						frame.dispose();
					}
			});
			if (output[0] != null)
				return output[0];
			Thread.sleep(20);
		}
		throw new AssertionError("El proceso no termina");
	}

	static <T> List<T> find(Container c, Class<T> type) {
		// Depth-first over the whole component tree; the container passed in is not itself tested.
		List<T> found = new java.util.ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container inner)
				found.addAll(find(inner, type));
		}
		return found;
	}

	@Test
	void typesAndOnlyTheFourMethodsTheProgramKnows() throws Exception {
		BaseFrame window = app.createForm("AMORTIP");
		PanelBase types = editor(window, 0), methods = editor(window, 1);
		types.clear();
		fill(types, "CODIGO", 2, "NOMBRE", "Mobiliario");
		types.save();
		methods.clear();
		fill(methods, "CODIGO", 2, "NOMBRE", "Porcentaje constante");
		methods.save();
		// Method 5 is refused on save; only methods 1 to 4 are accepted, as the test name says.
		fill(methods, "CODIGO", 5, "NOMBRE", "Libre");
		assertThrows(ValidationException.class, methods::save);
		assertEquals(List.of(List.of(1, "Maquinaria"), List.of(2, "Mobiliario")), rows("SELECT CODIGO,NOMBRE FROM AMORTIP ORDER BY CODIGO"));
		assertEquals(List.of(1, 2, 3), rows("SELECT CODIGO FROM AMORMET ORDER BY CODIGO").stream().map(r -> r.get(0)).toList());
		ColumnSet list = app.getTable("AMORMET").getColumns();
		list.reload();
		// The list shows method 1 first, "Lineal", after reload.
		assertEquals("Lineal", list.table.getValueAt(0, 1));
	}

	@Test
	void assetIsDepreciatedPostedAndUndone() throws Exception {
		PanelBase config = editor(app.createForm("ConfigAmortiz"), 0);
		config.clear();
		// The configuration gives the concept and the accumulated account, while the card supplies
		// only the expense account.
		fill(config, "CONCEP", 2, "CUAMACU", "28100001");
		config.save();
		BaseFrame window = app.createForm("AMORTIZ");
		PanelBase card = editor(window, 0), data = editor(window, 1);
		card.clear();
		fill(card, "TIPO", 1, "NOMBRE", "Torno", "FECHAADQ", new XDate(20250701), "CUDOTAC", "68100001");
		card.save();
		assertEquals(1, card.getRecord().get("CODIGO"), "AMORTIZ_INSERT numera la ficha en su tipo");
		data.clear();
		fill(data, "FECHAINI", new XDate(20250701), "METODO", 1, "COSTEINI", new BigDecimal("12000"), "COEF", new BigDecimal("0.1"));
		data.save();

		// 12000 × 0.1 = 1200 a year, and 1 July to 31 December is 184 days, so 1200 × 184 / 365 =
		// 604.93.
		assertEquals("Realizado hasta:  1/1\n", runProcess(app.getProcess("AmortizRealizar")));
		assertEquals(List.of(), app.errors);
		List<Object> line = rows("SELECT FECHA,IMPORTE,ASIENTO FROM AMORLIN").get(0);
		assertEquals(List.of(new XDate(20251231), new BigDecimal("604.93")), line.subList(0, 2), "12000 x 10 % x 184 / 365 días");
		assertEquals(List.of(List.of(new BigDecimal("604.93"), new XDate(20251231))), rows("SELECT ACUMULADA,FECHAFIN FROM AMORTIZ"));
		assertEquals(List.of(List.of("68100001", true, new BigDecimal("604.93"), 2), List.of("28100001", false, new BigDecimal("604.93"), 2)),
			rows("SELECT CUENTA,ESDEBE,VALOR,CONCEP FROM APUNTES WHERE ASIENTO=? ORDER BY LINEA", line.get(2)),
			"la cuenta de amortización acumulada de la configuración; la de dotación, la de la ficha");

		// Undoing removes the postings, the entry and the amortization line, and resets ACUMULADA
		// to 0 and FECHAFIN to null.
		assertEquals("Realizado hasta:  1/1\n", runProcess(app.getProcess("AmortizDeshacer")));
		assertEquals(List.of(), rows("SELECT ASIENTO FROM APUNTES UNION ALL SELECT CODIGO FROM ASIENTOS UNION ALL SELECT TIPO FROM AMORLIN"));
		assertEquals(List.of(Arrays.asList(new BigDecimal("0.00"), null)), rows("SELECT ACUMULADA,FECHAFIN FROM AMORTIZ"));
		ColumnSet list = app.getTable("AMORTIZ").getColumns();
		list.reload();
		assertEquals("Torno", list.table.getValueAt(0, 2));
	}

	/** Dos fichas amortizadas en 2025 sin asientos: la 1, desde julio; la 2, con 2.000 amortizados antes del programa. */
	static void twoCardsDepreciated() throws SQLException {
		// Card 2: 5000 × 0.2 = 1000 a year, with 2000 already counted before 2025.
		card(1, "Torno", "01-07-2025", 1, "12000", "0.1");
		card(2, "Fresadora", "01-01-2023", 1, "5000", "0.2");
		exec(app.getConnection(), "UPDATE AMORTIZ SET ACUMULADA=2000,FECHAFIN='31-12-2024' WHERE CODIGO=2");
		// With false no entry is posted, but one row per card comes back; the two AMORLIN lines
		// also stay saved.
		assertEquals(2, rows("CALL AMORTIZ_REALIZAR (?)", false).size());
	}

	@Test
	void factorChangeListsTheLinearCardsNotDepreciatedAndSavesTheNewFactor() throws Exception {
		card(1, "Torno", "01-07-2025", 1, "12000", "0.1");
		card(2, "Fresadora", "01-01-2023", 1, "5000", "0.2");
		// Card 3 uses method 3 and card 2 is marked depreciated up to 2024, so only card 1 is
		// listed.
		card(3, "Prensa", "01-01-2025", 3, "3000", "0.2");
		exec(app.getConnection(), "UPDATE AMORTIZ SET FECHAFIN='31-12-2024' WHERE CODIGO=2");
		AmortizationFactorModule process = (AmortizationFactorModule)app.getProcess("AmortizFactor");
		// The handler is set before confirm; it enters 1.5 in the dialog's first amount field and
		// accepts, while the other cards keep factor 1.
		RecordEditorsTest.whenShown(w -> w instanceof FactorUpdateDialog, w -> {
			find((Container)w, AmountField.class).get(0).setObject(new BigDecimal("1.5"));
			((FactorUpdateDialog)w).accept();
		});
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> {
			process.confirm();
			assertEquals(List.of(1), process.grid.rows.stream().map(r -> r.get("CODIGO")).toList(), "lineal y sin amortizar");
			process.grid.table.setRowSelectionInterval(0, 0);
			process.dialog.accept();
		}));
		assertEquals(List.of(), app.errors);
		assertEquals(List.of(List.of(1, new BigDecimal("1.5")), List.of(2, BigDecimal.ONE), List.of(3, BigDecimal.ONE)),
			rows("SELECT CODIGO,FACTOR FROM AMORTIZ ORDER BY CODIGO"));
	}

	@Test
	void listingShowsWhatWasDepreciatedBeforeAndInThePeriod() throws Exception {
		twoCardsDepreciated();
		String text = pdf(app.getReport("AMORTIZ"), "listado");
		// Cost 12000 + 5000 = 17000; previous 2000; period 604.93 + 1000 = 1604.93; accumulated
		// 3604.93; pending 11395.07 + 2000 = 13395.07.
		assertTrue(text.contains("Pendiente\n1  Maquinaria\n1\nTorno\n01-07-2025\n12.000,00\n0,00\n604,93\n604,93\n11.395,07\n"
			+ "2\nFresadora\n01-01-2023\n5.000,00\n2.000,00\n1.000,00\n3.000,00\n2.000,00\n17.000,00\n2.000,00\n1.604,93\n3.604,93\n"
			+ "13.395,07\nTotal tipo:\n"), text);
	}

	@Test
	void cardsShowTheirLinesWithTheAccumulatedAndThePending() throws Exception {
		twoCardsDepreciated();
		// Card 2 shows 2000 previous, then 1000 for 2025, which leaves 2000 pending; coefficient
		// 0.2 gives a five-year life.
		String text = pdf(app.getReport("AmortizFichas"), "fichas", "CODIGO", 2);
		assertTrue(text.endsWith("Asiento\n1/2\n01-01-2023\nFresadora\n5.000,00\n5.000,00\n1/2\n01-01-2023\nLineal, vida útil 5 años\n"
			+ "1/2\nAmortización anterior\n2.000,00\n2.000,00\n3.000,00\n1/2\n31-12-2025\nAmortización\n1.000,00\n3.000,00\n2.000,00\n"), text);
	}

	@Test
	void forecastCalculatesWithoutPosting() throws Exception {
		twoCardsDepreciated();
		String text = pdf(app.getReport("AmortizPrevision"), "prevision", "FECHA", new XDate(20261231));
		// Card 1 takes a full 1200 in 2026, leaving 11395.07 − 1200 = 10195.07; card 2 takes 1000,
		// leaving 1000; the total is 2200.
		assertTrue(text.endsWith("Pendiente\n1/1\nTorno\n01-01-2026\n31-12-2026\n1.200,00\n10.195,07\n1/2\nFresadora\n01-01-2026\n"
			+ "31-12-2026\n1.000,00\n1.000,00\nTotal\n2.200,00\n"), text);
		// The two rows are the ones twoCardsDepreciated saved.
		assertEquals(2, rows("SELECT * FROM AMORLIN").size(), "la previsión no guarda nada");
	}

	@Test
	void importAddsTheCardsOrNoneIfALineIsWrong() throws Exception {
		File csv = new File(dir, "fichas.csv");
		Files.write(csv.toPath(), List.of("1;;Prensa;01-03-2025;1;2.400,00;;0,25;;;;28100001;68100001", "1;7;Taladro;01-04-2025;1;300;;0.5;;;;999;"),
			Charset.forName("windows-1252"));
		AmortizationImport process = (AmortizationImport)app.getProcess("ImportarAmortiz");
		runProcess(process, () -> process.fileField.setObject(csv.getPath()));
		EventQueue.invokeAndWait(() -> assertEquals(List.of("Línea 2: No existe la cuenta: 999"), app.errors));
		assertEquals(List.of(), rows("SELECT * FROM AMORTIZ"), "la importación se deshace");
		// The blank line is skipped. An empty code numbers the card within its type (1), while 7
		// is kept. The first card brings 100 already depreciated up to 31-12-2024; the second has
		// no accounts, which stay null.
		Files.write(csv.toPath(), List.of("1;;Prensa;01-03-2025;1;2.400,00;;0,25;;100;31-12-2024;28100001;68100001", "", "1;7;Taladro;01-04-2025;3;300;;0.5"),
			Charset.forName("windows-1252"));
		assertEquals("Ficha 1/1: Prensa\nFicha 1/7: Taladro\n", runProcess(process, () -> process.fileField.setObject(csv.getPath())));
		assertEquals(List.of(List.of(1, "Prensa", new BigDecimal("100.00"), new XDate(20241231), "28100001"), Arrays.asList(7, "Taladro",
			new BigDecimal("0.00"), null, null)), rows("SELECT CODIGO,NOMBRE,ACUMULADA,FECHAFIN,CUAMACU FROM AMORTIZ ORDER BY CODIGO"));
		assertEquals(List.of(List.of(new XDate(20250301), 1, new BigDecimal("2400.00"), new BigDecimal("0.25")), List.of(new XDate(20250401), 3,
			new BigDecimal("300.00"), new BigDecimal("0.5"))), rows("SELECT FECHAINI,METODO,COSTEINI,COEF FROM AMORDAT ORDER BY CODIGO"));
	}

	@Test
	void lineChangeMovesTheDifferenceToTheCardAndItsEntry() throws Exception {
		card(1, "Torno", "01-07-2025", 1, "12000", "0.1");
		// True posts the entry, which the line change below must update.
		rows("CALL AMORTIZ_REALIZAR (?)", true);
		BaseFrame window = app.createForm("AMORTIZ");
		PanelBase card = editor(window, 0), lines = editor(window, 2);
		card.first();
		assertEquals(new BigDecimal("604.93"), lines.getRecord().get("IMPORTE"));
		// The difference 604.93 − 600 moves into the card's accumulated amount and into both
		// postings and the entry totals.
		fill(lines, "IMPORTE", new BigDecimal("600"));
		lines.save();
		assertEquals(List.of(List.of(new BigDecimal("600.00"))), rows("SELECT ACUMULADA FROM AMORTIZ"));
		assertEquals(List.of(List.of(new BigDecimal("600.00"), new BigDecimal("600.00"))), rows("SELECT DEBE,HABER FROM ASIENTOS"));
		assertEquals(List.of(List.of(new BigDecimal("600.00")), List.of(new BigDecimal("600.00"))), rows("SELECT VALOR FROM APUNTES"));
	}

	@Test
	void postedCardKeepsWhatItsLinesLeftAndIsNotDeleted() throws Exception {
		card(1, "Torno", "01-07-2025", 1, "12000", "0.1");
		rows("CALL AMORTIZ_REALIZAR (?)", true);
		PanelBase card = editor(app.createForm("AMORTIZ"), 0);
		card.first();
		// The accumulated amount and date are not taken from the form: the server keeps what the
		// card's lines give, 604.93 up to 31-12-2025.
		fill(card, "NOMBRE", "Torno grande", "ACUMULADA", BigDecimal.ZERO, "FECHAFIN", null);
		card.save();
		assertEquals(List.of(List.of("Torno grande", new BigDecimal("604.93"), new XDate(20251231))), rows("SELECT NOMBRE,ACUMULADA,FECHAFIN FROM AMORTIZ"),
			"AMORTIZ_MODIFICAR");
		assertEquals("La ficha 1/1 tiene asientos de amortización: primero hay que deshacer la amortización.",
			assertThrows(SQLException.class, card::delete).getMessage());
		assertEquals(1, rows("SELECT * FROM AMORTIZ").size());
	}


	@Test
	void inventoryIsEnteredPrintedUnderItsAccountAndChecked() throws Exception {
		PanelBase level = editor(app.createForm("ConfigInven"), 0);
		level.clear();
		// Level 3 groups inventory amounts under three-digit accounts such as 300.
		fill(level, "NIVEL", 3);
		level.save();
		assertEquals(List.of(List.of(1, 3)), rows("SELECT CODIGO,NIVEL FROM PARINVEN"));
		BaseFrame window = app.createForm("INVENCAB");
		PanelBase inventory = editor(window, 0), lines = editor(window, 1);
		inventory.clear();
		fill(inventory, "CODIGO", 1, "NOMBRE", "Mercaderías", "CUENTA", "30000001");
		inventory.save();
		for (Object[] line : new Object[][] {{1, "Tornillos", "100", "0.25"}, {2, "Tuercas", "200", "0.1"}}) {
			lines.clear();
			fill(lines, "LINEA", line[0], "NOMBRE", line[1], "CANTIDAD", new BigDecimal((String)line[2]), "PRECIO", new BigDecimal((String)line[3]));
			lines.save();
		}
		// A posted balance of 50 on 30000001 gives the accounting figure to compare: the lines add
		// 100 × 0.25 + 200 × 0.1 = 45, so the check shows a difference of -5.
		exec(app.getConnection(), "INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (1,'31-12-2025',50,50)",
			"INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,'31-12-2025',1,'30000001',TRUE,50)",
			"INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,'31-12-2025',2,'57200001',FALSE,50)");
		String text = pdf(app.getReport("InventarioContable"), "inventario");
		assertTrue(text.endsWith("Importe\n300\nCuenta 300\n50,00\nMercaderías\n45,00\n   Tornillos\n100,000\n0,2500\n25,00\n   Tuercas\n200,000\n"
			+ "0,1000\n20,00\n572\nCuenta 572\n-50,00\n"), text);
		// The same report written to a CSV file; quantities and prices there lose their trailing
		// zeros.
		ReportJob job = new InventoryAccountingReport(app, app.session);
		File csv = new File(dir, "inventario.csv");
		job.setFileTarget(csv.getPath(), "csv");
		job.setDestinationValue("File");
		job.createWorker(ReportJobsTest.request(job)).run();
		assertEquals(List.of("Cuenta;Nombre;Cantidad;Precio;Importe", "300;Cuenta 300;;;50,00", ";Mercaderías;;;45,00", ";   Tornillos;100;0,25;25,00",
			";   Tuercas;200;0,1;20,00", "572;Cuenta 572;;;-50,00"), Files.readAllLines(csv.toPath(), Charset.forName("windows-1252")),
			"la hoja de INFORME_INVENTARIO_CONTABLE");
		text = pdf(app.getReport("InventarioComprobacion"), "comprobacion");
		assertTrue(text.endsWith("Diferencia\n1\nMercaderías\n30000001\n45,00\n50,00\n-5,00\n"), text);
		ColumnSet list = app.getTable("INVENCAB").getColumns();
		list.reload();
		assertEquals("Mercaderías", list.table.getValueAt(0, 1));
	}

	@Test
	void inventoryImportAddsTheLinesAfterTheOnesThereAre() throws Exception {
		exec(app.getConnection(), "INSERT INTO INVENCAB (CODIGO,NOMBRE) VALUES (1,'Mercaderías')",
			"INSERT INTO INVENLIN (CODIGO,LINEA,NOMBRE,PRECIO) VALUES (1,1,'Tornillos',0.25)");
		File csv = new File(dir, "inventario-importado.csv");
		Files.write(csv.toPath(), List.of("1;;;Tuercas;200;0,10", "2;Envases;30000001;Cajas;;2"), Charset.forName("windows-1252"));
		AmortizationImport process = (AmortizationImport)app.getProcess("ImportarInventario");
		String output = runProcess(process, () -> process.fileField.setObject(csv.getPath()));
		EventQueue.invokeAndWait(() -> assertEquals(List.of(), app.errors));
		assertEquals("Inventario 1, línea 2: Tuercas\nInventario 2, línea 1: Cajas\n", output);
		assertEquals(List.of(List.of(1, "Mercaderías"), List.of(2, "Envases")), rows("SELECT CODIGO,NOMBRE FROM INVENCAB ORDER BY CODIGO"));
		assertEquals(List.of(List.of(1, 1, "Tornillos"), List.of(1, 2, "Tuercas"), List.of(2, 1, "Cajas")),
			rows("SELECT CODIGO,LINEA,NOMBRE FROM INVENLIN ORDER BY CODIGO,LINEA"));
	}

	@Test
	void calculationStartsAfterTheDepreciatedDateAndEndsAtTheRetirement() throws Exception {
		// 3650 × 0.1 gives 365 a year, one a day. Depreciation done up to 30 June and retirement
		// on 30 September leave 1 July to 30 September: 92 days, so 92, and the pending amount is
		// 3650 − 181 − 92 = 3377.
		card(1, "Furgoneta", "01-01-2025", 1, "3650", "0.1");
		exec(app.getConnection(), "UPDATE AMORTIZ SET ACUMULADA=181,FECHAFIN='30-06-2025',FECHABAJ='30-09-2025'");
		List<Object> row = rows("CALL AMORTIZ_CALCULAR (?)", new XDate(20251231)).get(0);
		assertEquals(List.of(new XDate(20250701), new XDate(20250930), new BigDecimal("92.00"), new BigDecimal("3377.00")),
			List.of(row.get(4), row.get(5), row.get(7), row.get(8)), "365 al año: uno por día de julio a septiembre");
	}

	static BigDecimal amount(int method, String coef, String percent, String pending, LocalDate start, LocalDate from, LocalDate to) throws SQLException {
		// Cost fixed at 6000 and factor ONE, so only the method, coefficient, percentage, pending
		// amount and dates vary.
		return DepreciationCalculator.amount(method, new BigDecimal("6000"), new BigDecimal(coef), new BigDecimal(percent), BigDecimal.ONE,
			new BigDecimal(pending), start, from, to);
	}

	@Test
	void linearSharesEachYearOfDepreciationByItsDays() throws Exception {
		// 6000 × 0.1 = 600 a year. The depreciation year running from 2023-07-01 to 2024-06-30
		// contains 29 February, so it has 366 days.
		LocalDate start = LocalDate.of(2023, 7, 1);
		assertEquals(new BigDecimal("301.64"), amount(1, "0.1", "0", "6000", start, start, LocalDate.of(2023, 12, 31)),
			"el año de amortización que empieza el 2023-07-01 tiene 366 días: 600 x 184 / 366");
		assertEquals(new BigDecimal("298.36"), amount(1, "0.1", "0", "6000", start, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 6, 30)),
			"600 x 182 / 366");
		assertEquals(new BigDecimal("600.83"), amount(1, "0.1", "0", "6000", start, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 12, 31)),
			"parte de dos años de amortización: 600 x (182 / 366 + 184 / 365)");
		// A coefficient of 0.5 would give 3000 a year, but the result is capped at the 250 still
		// pending.
		assertEquals(new BigDecimal("250.00"), amount(1, "0.5", "0", "250", start, start, LocalDate.of(2024, 6, 30)), "no pasa de lo pendiente");
	}

	@Test
	void digitsAndConstantPercentageFollowTheYearOfLife() throws Exception {
		// A coefficient of 0.3333 gives a three-year life, whose digits add to 1 + 2 + 3 = 6.
		LocalDate start = LocalDate.of(2025, 1, 1), end = LocalDate.of(2025, 12, 31);
		assertEquals(new BigDecimal("3000.00"), amount(3, "0.3333", "0", "6000", start, start, end), "6000 x 3 / 6 el primer año");
		assertEquals(new BigDecimal("2000.00"), amount(3, "0.3333", "0", "3000", start, start.plusYears(1), end.plusYears(1)), "6000 x 2 / 6");
		assertEquals(new BigDecimal("1000.00"), amount(4, "0.3333", "0", "6000", start, start, end), "crecientes: 6000 x 1 / 6");
		assertEquals(new BigDecimal("0.00"), amount(3, "0.3333", "0", "1000", start, start.plusYears(3), end.plusYears(3)), "pasada la vida útil");
		// Method 2 takes the 20 percent on the pending 4000, not on the cost.
		assertEquals(new BigDecimal("800.00"), amount(2, "0.1", "20", "4000", start, start, end), "20 % de lo pendiente");
		assertThrows(SQLException.class, () -> amount(5, "0.1", "0", "6000", start, start, end));
	}
}
