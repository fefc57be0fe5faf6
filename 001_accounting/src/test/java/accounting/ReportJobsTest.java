/*
 * Runs the program's report jobs end to end against one shared company database and reads back the
 * text of the PDFs they produce. companyDatabase creates the application window once and seeds
 * accounts and entries. Each test adds its own rows to the same database, and those rows stay
 * there for the other tests. params fills the fiscal-year parameters, and request opens a report's
 * options dialog on the event thread to get its record. Most tests then pass the job to
 * ReportLayoutTest.runToPdf and match exact sequences of the extracted lines.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.SwingUtilities;

import lib.util.XDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Los informes del programa, desde su ReportJob hasta el PDF, con los datos de una empresa en el stand-in de bd4. */
class ReportJobsTest {

	/**
	 * Static, so one temporary directory serves every test in the class.
	 */
	@TempDir
	static File dir;
	/**
	 * One application window and one database connection, created once and shared by all tests.
	 */
	static ReportLayoutTest.App app;

	@BeforeAll
	static void companyDatabase() throws Exception {
		app = new ReportLayoutTest.App();
		app.connect(TestDb.create("REPORTES", "year"));
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('5700001','Caja',7)");
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('7000001','Ventas',7)");
			// Entry 1 balances at 100/100. Entry 2 has header totals of 250.5 debit and 200
			// credit. Entry 3 has zero totals and gets no lines.
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (1,'02-01-2025',100,100)");
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (2,'03-01-2025',250.5,200)");
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (3,'04-01-2025',0,0)");
			for (int entry = 1; entry <= 2; entry++) {
				// For entry 1 this builds " VALUES (1,'02-01-2025'," to match the header date. The
				// '0' prefix only holds while entry + 1 is a single digit.
				String values = " VALUES (" + entry + ",'0" + (entry + 1) + "-01-2025',";
				// Entries 1 and 2 get the same two lines of 100, so their lines balance even
				// though entry 2's header totals do not.
				st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR)" + values + "1,'5700001',TRUE,100)");
				st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR)" + values + "2,'7000001',FALSE,100)");
			}
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4300001','Clientes',7)");
			// Entry 4, in February, gives the monthly journal a second month and makes account
			// 4300001 used.
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (4,'10-02-2025',50,50)");
			st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR) VALUES (4,'10-02-2025',1,'4300001',TRUE,50)");
			st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR) VALUES (4,'10-02-2025',2,'7000001',FALSE,50)");
		}
	}

	@Test
	void discrepanciesListTheUnbalancedEntries() throws Exception {
		List<String> pages = ReportLayoutTest.runToPdf(new DiscrepancyReportType(app), null, new File(dir, "descuadres.pdf"));
		assertEquals(1, pages.size());
		String text = pages.get(0);
		assertTrue(text.contains("Listado de descuadres"));
		// Entry 2 is listed with debit 250,50, credit 200,00 and difference 50,50.
		assertTrue(text.contains("2\n03-01-2025\n250,50\n200,00\n50,50\n"), text);
		assertTrue(text.contains("3\n04-01-2025\nNo hay apuntes\n"), "asiento sin apuntes");
		assertFalse(text.contains("02-01-2025"), "el asiento cuadrado no sale");
	}

	@Test
	void responsibleDeclarationIsPreviewedWithItsQrLink() throws Exception {
		// execute produces the preview in the background, so the loop below polls for the frame.
		new ResponsibleDeclarationType(app).execute();
		PageViewFrame frame = null; // en la ventana principal activa, que puede ser la de otra prueba
		for (int i = 0; frame == null && i < 100; i++) { // se abre al terminar el trabajo en segundo plano
			SwingUtilities.invokeAndWait(() -> {});
			// Searches every open AppContext window, taking its first content component as the
			// JDesktopPane that holds the internal frames.
			frame = (PageViewFrame) Arrays.stream(java.awt.Frame.getFrames()).filter(f -> f instanceof AppContext)
					.flatMap(f -> Arrays.stream(((JDesktopPane) ((AppContext) f).getContentPane().getComponent(0)).getAllFrames()))
					.filter(f -> f instanceof PageViewFrame).findFirst().orElse(null);
			if (frame == null) Thread.sleep(100);
		}
		assertNotNull(frame, "vista previa");
		// The title ends with page 1 of 1.
		assertTrue(frame.getTitle().endsWith(":  1  /  1"), frame.getTitle());
		File pdf = new File(dir, "declaracion.pdf");
		// The previewed page is redrawn into a new PDF so its text and link can be read.
		try (PdfWriter writer = new PdfWriter(pdf)) {
			Graphics2D g = writer.newPage();
			Graphic.drawPage(Priority.high(), g, frame.canvas.page);
			g.dispose();
		}
		String text = ReportLayoutTest.pdfPages(pdf).get(0);
		assertTrue(text.startsWith("DECLARACIÓN RESPONSABLE DEL SISTEMA INFORMÁTICO DE FACTURACIÓN\n"), text);
		assertTrue(text.contains("-\nRazón social: EJEMPLO SOFTWARE SA\n"));
		assertTrue(text.contains("Versión: " + ResponsibleDeclarationType.VERSION));
		// The raw file is searched for a URI link action holding the declaration address.
		String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("/S /URI") && file.contains("(https://www.empresa.example/cont4/dr/)"), "enlace del código QR");
	}

	/** Los parámetros de la empresa: ejercicio 2025, cuentas de 7 cifras. */
	static AccountingParams params() throws Exception {
		// Upserts PARCONT row 1 with NIVMOV 7 and fourteen dates. FECHA0 is 1 January and FECHA13
		// is 31 December. FECHA1 to FECHA12 are month ends, so i = 2 gives 28-02-2025.
		try (Statement st = app.getConnection().createStatement()) {
			StringBuilder dates = new StringBuilder();
			for (int i = 0; i <= 13; i++)
				dates.append(",'").append(i == 0 ? "01-01-2025" : i == 13 ? "31-12-2025"
						: java.time.YearMonth.of(2025, i).atEndOfMonth().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy"))).append("'");
			st.executeUpdate("MERGE INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,"
					+ "FECHA9,FECHA10,FECHA11,FECHA12,FECHA13) KEY (CODIGO) VALUES (1,7" + dates + ")");
		}
		// Only CODIGO, NOMBRE and DNICIF get values. NOMBRE is the company line printed at the top
		// of the reports.
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
				"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 1);
		company.set("NOMBRE", "Empresa de prueba");
		company.set("DNICIF", "B12345678");
		return new AccountingParams(app.getConnection(), company);
	}

	@Test
	void vatRequirementExportsTheIssuedInvoicesToExcel() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,DNICIF) VALUES ('C',1,'Cliente Uno','ES','12345678Z')");
			st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE) VALUES ('A','Serie A')");
			// One issued invoice: base 1000 at 21% with 210 tax, so the exported total is 1210.
			st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,IVABIM1,IVAPOR1,IVAIMP1)"
					+ " VALUES (2025,'A',7,1,'15-03-2025','15-03-2025','F-7',1000,21,210)");
		}
		VatRequirementReport job = new VatRequirementReport(app, params());
		Record request = new Record("ANYO", "REGISTRO");
		request.set("ANYO", 2025);
		request.set("REGISTRO", "Facturas expedidas");
		File csv = new File(dir, "requerimiento.csv");
		job.setFileTarget(csv.getPath(), "csv");
		// The worker runs on the current thread and writes a semicolon-separated file, which is
		// read back as windows-1252.
		job.createWorker(request).run();
		List<String> rows = Files.readAllLines(csv.toPath(), Charset.forName("windows-1252"));
		assertEquals(2, rows.size(), String.join("\n", rows));
		assertTrue(rows.get(0).startsWith("Fecha;Fecha operación;Serie;Número;Documento;"));
		// The optional ',0+' groups accept amounts with or without trailing zero decimals, for
		// example 1210 or 1210,00.
		assertTrue(rows.get(1).matches("15-03-2025;;A;7;F-7;[^;]*;ES;12345678Z;Cliente Uno;;1210(,0+)?;1000(,0+)?;21(,0+)?;210(,0+)?;.*"), rows.get(1));
	}

	@Test
	void ratioSummaryShowsTheEpigraphsAndTheRatio() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO BALANCES (CODIGO,NOMBRE) VALUES (1,'Balance')");
			// Balance 1 has one epigraph, A1, fed by the cash account. Ratio 1 computes T / 2,
			// where T is that epigraph.
			st.executeUpdate("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (1,'1','A1','C','Tesorería')");
			st.executeUpdate("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (1,'1','A1','5700001')");
			st.executeUpdate("INSERT INTO RATIOS (CODIGO,NOMBRE,FORMULA) VALUES (1,'Liquidez','T / 2')");
			st.executeUpdate("INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,'T',1,'1','A1')");
		}
		RatioSummary job = new RatioSummary(app, params());
		AppDialog dialog = job.getFrame();
		// The dialog opens on the event thread. Its first NumberField, found by a depth-first
		// search, then selects ratio 1.
		EventQueue.invokeAndWait(dialog::open);
		NumberField firstRatio = find(dialog, NumberField.class);
		firstRatio.setValue(1);
		String text = ReportLayoutTest.runToPdf(job, dialog.getRecord(), new File(dir, "ratios.pdf")).get(0);
		assertTrue(text.contains("Ejercicio 2025: desde 01-01-2025 hasta 31-12-2025\n"), text);
		// Cash took 100 in each of entries 1 and 2, so the epigraph balance is 200,00 and T / 2
		// shows 100,0000.
		assertTrue(text.contains("Liquidez\nT\n1.1\nA1: Tesorería\n0,00\n0,00\n200,00\n"), "saldo del epígrafe");
		assertTrue(text.contains("100,0000\nT / 2\n=\n"), "fórmula y valor de la ratio");
	}

	/** Los parámetros que pone la ventana de opciones del informe al abrirla, con los valores dados (nombre, valor...). */
	static Record request(ReportJob job, Object... values) throws Exception {
		AppDialog dialog = job.getFrame();
		EventQueue.invokeAndWait(() -> {
			dialog.open();
			for (int i = 0; i < values.length; i += 2)
				dialog.getRecord().set((String) values[i], values[i + 1]);
		});
		return dialog.getRecord();
	}

	@Test
	void journalPrintsTheEntriesWithTheirLinesAndTotals() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (1,'Venta')");
			st.executeUpdate("UPDATE APUNTES SET CONCEP=1,DOCUM='F-2',OBSERV='Cobro “al contado”' WHERE ASIENTO=2 AND LINEA=1");
		}
		JournalReport job = new JournalReport(app, params());
		// Using 03-01-2025 as both start and end day selects entry 2 alone.
		XDate day = new XDate("03-01-2025");
		String text = ReportLayoutTest.runToPdf(job, request(job, "FECHAINI", day, "FECHAFIN", day, "TOTALIZAR", true, "OBSERV", true),
				new File(dir, "diario.pdf")).get(0);
		assertTrue(text.startsWith("Empresa de prueba\nListado de diario\n"), text);
		// The tail holds the previous sum of 100,00 per side, entry 2's lines, and the DESCUADRE
		// marker, because its header totals of 250,50 and 200,00 differ. The journal totals come
		// to 200,00 per side.
		assertTrue(text.endsWith("Haber\n100,00\n100,00\nSuma anterior:\n03-01-2025\n2\n1\n5700001\nCaja\nVenta\nF-2\n100,00\n"
				+ "Cobro “al contado”\n2\n7000001\n a Ventas\n100,00\n250,50\n200,00\n### DESCUADRE ###\nTotal Asiento\n250,50\n200,00\n"
				+ "Total diario\n200,00\n200,00\nTotal  Hasta  03-01-2025\n"), text);
	}

	@Test
	void monthlyJournalSumsTheAccountsOfEachMonth() throws Exception {
		MonthlyJournalReport job = new MonthlyJournalReport(app, params());
		String text = ReportLayoutTest.runToPdf(job, request(job), new File(dir, "mensual.pdf")).get(0);
		assertTrue(text.startsWith("Empresa de prueba\nListado de diario mensual\n"), text);
		// January adds the lines of entries 1 and 2 for each account (200,00). February adds entry
		// 4 (50,00). The grand total is 250,00 on each side.
		assertTrue(text.endsWith("Haber\nEnero\n5700001\nCaja\n200,00\n0,00\n7000001\nVentas\n0,00\n200,00\n200,00\n200,00\n"
				+ "Total Enero:\nFebrero\n4300001\nClientes\n50,00\n0,00\n7000001\nVentas\n0,00\n50,00\n50,00\n50,00\nTotal Febrero:\n"
				+ "250,00\n250,00\nTotal:\n"), text);
		job = new MonthlyJournalReport(app, params());
		// With NIVEL 3 no account matches, since every account inserted here has level 7.
		text = ReportLayoutTest.runToPdf(job, request(job, "NIVEL", 3), new File(dir, "mensual3.pdf")).get(0);
		assertTrue(text.contains("No se han obtenido resultados."), "ninguna cuenta de nivel 3");
	}

	@Test
	void retentionsListTheInvoicesByTypeAndParty() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO TIPOSRET (CODIGO,NOMBRE,PORCENT) VALUES (1,'Profesionales',15)");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('A',1,'Asesor Uno','B11111111')");
			st.executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPORET) VALUES (1,1)");
			st.executeUpdate("INSERT INTO IVASSOP (CODIGO,NOMBRE) VALUES ('B','Compras')");
			// Each string fills NUMERO, FECHAREG, DOCUMENTO, BASERET and IMPRET, all at a 15%
			// retention for creditor 1.
			String[] invoices = {"1,'10-02-2025','R-1',1000,150", "2,'10-03-2025','R-2',500,75", "3,'10-04-2025','R-3',100,15"};
			for (String invoice : invoices)
				st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,CONTIP,CONCOD,NOMBREF,DNICIF,PORRET,FECHADOC,NUMERO,FECHAREG,DOCUMENTO,BASERET,IMPRET)"
						+ " VALUES (2025,'B','A',1,'Asesor Uno','B11111111',15,'01-01-2025'," + invoice + ")");
		}
		RetentionReport job = new RetentionReport(app, params());
		// Ending on 31-03-2025 keeps R-1 and R-2 by FECHAREG. The totals are then 1000 + 500 =
		// 1.500,00 base and 150 + 75 = 225,00 retained.
		Record request = request(job, "FECHAINI", new XDate("01-01-2025"), "FECHAFIN", new XDate("31-03-2025"), "FACTURAS", true);
		String text = ReportLayoutTest.runToPdf(job, request, new File(dir, "retenciones.pdf")).get(0);
		assertTrue(text.startsWith("Empresa de prueba\nListado de retenciones - IVA soportado\n"), text);
		assertTrue(text.endsWith("Importe\nTipo de retención 1: Profesionales\n1  Asesor Uno  (B11111111)\n2025-B.1\n10-02-2025\nR-1\n"
				+ "1.000,00\n15,00\n150,00\n2025-B.2\n10-03-2025\nR-2\n500,00\n15,00\n75,00\nTotal sujeto:\n1.500,00\n225,00\n"
				+ "Total:\n1.500,00\n225,00\n"), text);
	}

	@Test
	void amortizationsListTheElementsOfEachType() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO AMORTIP (CODIGO,NOMBRE) VALUES (1,'Mobiliario')");
			st.executeUpdate("INSERT INTO AMORMET (CODIGO,NOMBRE) VALUES (1,'Lineal')");
			// tipo, código, nombre, adquisición, coste, amortización anterior, la del ejercicio (línea del 31-12-2025)
			String[] elements = {"1,'Mesa','01-03-2024',1000,100,100", "2,'Silla','15-06-2025',200,0,40", "3,'Armario','20-12-2026',900,0,0"};
			for (String element : elements) {
				// The values are split on commas, so names and dates must not contain any. v[4] is
				// the amount before this year and v[5] this year's. ACUMULADA is their sum, e.g.
				// 100 + 100 = 200 for Mesa.
				String[] v = element.split(",");
				st.executeUpdate("INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,ACUMULADA) VALUES (1," + v[0] + "," + v[1] + "," + v[2] + ","
						+ (Integer.parseInt(v[4]) + Integer.parseInt(v[5])) + ")");
				st.executeUpdate("INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,COEF,ACUMIMP) VALUES (1," + v[0] + "," + v[2]
						+ ",1," + v[3] + ",0.1," + v[4] + ")");
				// No AMORLIN row is inserted when this year's amount is 0.
				if (!v[5].equals("0"))
					st.executeUpdate("INSERT INTO AMORLIN (TIPO,CODIGO,FECHAINI,FECHA,IMPORTE) VALUES (1," + v[0] + "," + v[2] + ",'31-12-2025',"
							+ v[5] + ")");
			}
		}
		AmortizationReport job = new AmortizationReport(app, params());
		String text = ReportLayoutTest.runToPdf(job, request(job), new File(dir, "amortizaciones.pdf")).get(0);
		// Totals cover Mesa and Silla only: cost 1000 + 200, previous 100, year 100 + 40,
		// accumulated 240 and pending 1200 − 240 = 960. Armario, bought in 2026, is not listed.
		String totals = "1.200,00\n100,00\n140,00\n240,00\n960,00\n";
		assertTrue(text.startsWith("Empresa de prueba\nListado de amortizaciones\n"), text);
		assertTrue(text.endsWith("Pendiente\n1  Mobiliario\n1\nMesa\n01-03-2024\n1.000,00\n100,00\n100,00\n200,00\n800,00\n2\nSilla\n"
				+ "15-06-2025\n200,00\n0,00\n40,00\n40,00\n160,00\n" + totals + "Total tipo:\n" + totals + "Total general:\n"), text);
	}

	@Test
	void balanceCheckListsTheAccountsOutsideThePairOfBalances() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('6000001','Compras',7)");
			st.executeUpdate("INSERT INTO BALANCES (CODIGO,NOMBRE) VALUES (3,'Balance abreviado')");
			st.executeUpdate("INSERT INTO BALANCES (CODIGO,NOMBRE) VALUES (4,'Pérdidas y ganancias abreviada')");
			st.executeUpdate("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (3,'1','A','C','Tesorería')");
			st.executeUpdate("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (4,'2','B','C','Ventas')");
			st.executeUpdate("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (3,'1','A','5700001')");
			st.executeUpdate("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (4,'2','B','7000001')");
		}
		String text = ReportLayoutTest.runToPdf(new BalanceCheckReportType(app), null, new File(dir, "balances.pdf")).get(0);
		// Balances 3 and 4 assign only 5700001 and 7000001, so the other accounts are listed.
		// 4300001 is marked as used because entry 4 posts to it.
		assertTrue(text.endsWith("\nBalance abreviado\ny\nPérdidas y ganancias abreviada\nCuentas no asignadas a ningún epígrafe:\n"
				+ "Código\nNombre\nUtilizada\n4300001\nClientes\n*** SI ***\n55500000\nPartidas pendientes de aplicación\n6000001\nCompras\n"), text);
	}

	/**
	 * Depth-first search that returns the first component of the given type, or null when there is
	 * none.
	 */
	private static <T> T find(java.awt.Container container, Class<T> type) {
		for (java.awt.Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T inner = c instanceof java.awt.Container ? find((java.awt.Container) c, type) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
}
