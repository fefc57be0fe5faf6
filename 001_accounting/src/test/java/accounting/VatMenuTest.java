/*
 * Builds company VATMENU, enters issued and received first-quarter invoices through the real VAT
 * windows, and adds later-quarter rows with plain SQL. Each test then drives one VAT menu option
 * against those shared rows: reports are rendered to PDF and their text compared, processes are
 * run through their dialogs, and forms are edited and saved. The static connection, application,
 * session and issued-invoice form are created once in company(), so tests that change shared data
 * (lock date, deferred finishing, SII flags, imports, renumbering) undo it in finally blocks or by
 * deletion, keeping the totals other tests assert. The helpers pdf, runProcess and find wrap
 * report runs, process dialogs and the Swing component search. The SII test closes the connection,
 * runs this class's main in a child JVM and reconnects afterwards.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.ConnectionFactory;
import lib.util.XDate;
import smtp.SmtpServer;
import tax.TaxServices;

/**
 * El menú IVA sobre una empresa del stand-in de bd4: cuatro facturas emitidas y tres recibidas entradas por las
 * ventanas del IVA repercutido (IssuedVatForm) y soportado (SuppliedVatWindow), y con ellas los listados, libros, modelos,
 * cartas del 347, envío al SII, bloqueo, importación y demás opciones del menú, creadas como las crea AccountingFrame.
 */
class VatMenuTest {

	/**
	 * Replaced by lockingRefusesEditsUpToTheDate (with the application's new connection) and by
	 * the SII test after the child JVM, so code must read the field each time rather than keep an
	 * earlier value.
	 */
	static Connection con;
	/**
	 * The application whose failure field pdf and runProcess reset and check; in the child JVM,
	 * main assigns a fresh one.
	 */
	static ReportLayoutTest.App app;
	static AccountingParams session;
	static IssuedVatForm issued;
	/**
	 * Holds every file the tests write: PDFs, the CSV to import, the 340, 347 and 349 outputs and
	 * the child JVM's mail folder.
	 */
	@TempDir
	static File dir;


	@AfterAll
	static void restoreProcedures() throws Exception {
		// Closes whichever connection con holds last, which may be the one reopened by a test.
		con.close();
	}

	/**
	 * Clientes 1 (ServerDb), 2 sin NIF y 3 francés; proveedores 1 y 2 (alemán). Series A (ventas, con contrapartida) e
	 * I (entregas intracomunitarias) de IVA repercutido, B (compras) y E (adquisiciones intracomunitarias) de soportado.
	 * Las facturas se entran por las ventanas: A/1 a A/3 e I/1 emitidas, B/1, B/2 y E/1 recibidas, del primer trimestre.
	 */
	@BeforeAll
	static void company() throws Exception {
		con = ServerDb.company("VATMENU", 2025);
		// FR and DE must exist for the French customer and the German supplier. Payment method 1
		// on every customer and supplier gives each saved invoice a payment schedule, and E is a
		// received series of intra-community operations.
		exec(con, "INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('FR','Francia')", "INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('DE','Alemania')",
			"UPDATE CLIENTES SET FORMAPAGO=1", "UPDATE PROVEEDORES SET FORMAPAGO=1", "INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (10,'Facturas')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Cliente Sin NIF','ES')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,TIPONIF,DNICIF) VALUES ('C',3,'Client France','FR',2,'FR12345678901')",
			"INSERT INTO CLIENTES (CODIGO,FORMAPAGO) VALUES (2,1)", "INSERT INTO CLIENTES (CODIGO,FORMAPAGO) VALUES (3,1)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,TIPONIF,DNICIF) VALUES ('P',2,'Lieferant GmbH','DE',2,'DE123456789')",
			"INSERT INTO PROVEEDORES (CODIGO,FORMAPAGO) VALUES (2,1)",
			"INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG,TIPOPER) VALUES ('E','Adquisiciones intracomunitarias','C','I')");
		con.commit();
		app = new ReportLayoutTest.App() { // la factura y la lista de formatos, como las crea AccountingFrame
			// Only the names "IvaRepFacturas" and "FORIVAREP" are resolved; any other name yields
			// null.
			@Override protected ReportJob createReport(String name) { return name.equals("IvaRepFacturas") ? new IvaOutputReport(this, session) : null; }
			@Override protected ListDefinition createList(String name) { return name.equals("FORIVAREP") ? OutputVatFormatForm.createDescriptor(this) : null; }
		};
		app.setCredentials(null, null);
		app.connect(con);
		session = new AccountingParams(con);
		// La serie I por su ventana, sin tocar los regímenes de inmuebles y del modelo 369.
		PanelBase series = RecordEditorsTest.editor(new IvaSopDialog(app, session, "IVASREP", "Series de IVA repercutido"), 0);
		// Only code, name, TIPOREG and TIPOPER are set, so INMUEBLE and IVA369 stay null, as
		// seriesSavedWithoutRegimesKeepsThemNull checks.
		RecordEditorsTest.fill(series, "CODIGO", "I", "NOMBRE", "Entregas intracomunitarias", "TIPOREG", "V", "TIPOPER", "I");
		series.save();
		issued = new IssuedVatForm(app, session);
		// Amounts are column/value pairs. A/2 has two rates (21 % and 10 %), A/3 goes to customer
		// 2 without NIF, and I/1 to the French customer has only an exempt base of 5000.
		issue("A", 1, 1, 20250210, "IVABIM1", "2000", "IVAPOR1", "21", "IVAIMP1", "420");
		issue("A", 2, 1, 20250310, "IVABIM1", "1000", "IVAPOR1", "21", "IVAIMP1", "210", "IVABIM2", "500", "IVAPOR2", "10", "IVAIMP2", "50");
		issue("A", 3, 2, 20250315, "IVABIM1", "100", "IVAPOR1", "21", "IVAIMP1", "21");
		issue("I", 1, 3, 20250320, "BASEEX", "5000");
		SuppliedVatWindow received = new SuppliedVatWindow(app, session);
		receive(received, "B", 1, 1, 20250211, "IVABIM1", "4000", "IVAPOR1", "21", "IVAIMP1", "840");
		receive(received, "B", 2, 1, 20250312, "IVABIM1", "300", "IVAPOR1", "10", "IVAIMP1", "30");
		// E/1 comes from supplier 2, the German one, and is what forms 340 and 349 report as an
		// intra-community acquisition.
		receive(received, "E", 1, 2, 20250325, "IVABIM1", "1000", "IVAPOR1", "21", "IVAIMP1", "210");
		// Del segundo trimestre en adelante, para los listados que no son de las facturas anteriores.
		String rep = "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,FORMAPAGO,BASEEX,IVABIM1,IVAPOR1,IVAIMP1) VALUES (2025,";
		String sop = "INSERT INTO IVASOP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,FECHADOC,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1) VALUES (2025,";
		// O/1 is a one-stop-shop sale to France (200 at 20 % = 40) and S/1 and T/1 are
		// intra-community services. P/1 is a professional invoice withholding 150 of 1000, and D/1
		// is deferred VAT. R/1 is registered after R/2 so renumbering has work to do, and series M
		// starts empty for the import.
		exec(con, "INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG,IVA369,NSRLOC) VALUES ('O','Ventanilla única','V','U',TRUE)",
			rep + "'O',1,3,'15-04-2025','15-04-2025',1,0,200,20,40)",
			"INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG,TIPOPER,SERVICIOS) VALUES ('S','Servicios intracomunitarios','V','I',TRUE)",
			rep + "'S',1,3,'16-04-2025','16-04-2025',1,800,0,0,0)",
			"INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG,TIPOPER,SERVICIOS) VALUES ('T','Servicios intracomunitarios','C','I',TRUE)",
			sop + "'T',1,'P',2,'17-04-2025','17-04-2025',1,300,21,63)",
			"INSERT INTO TIPOSRET (CODIGO,NOMBRE,PORCENT) VALUES (1,'Profesionales',15)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS,DNICIF) VALUES ('A',1,'Asesor Uno','ES','12345678Z')",
			"INSERT INTO ACREEDORES (CODIGO,TIPORET,FORMAPAGO) VALUES (1,1,1)", "INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG) VALUES ('P','Profesionales','C')",
			"INSERT INTO IVASOP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,FORMAPAGO,BASERET,PORRET,IMPRET)"
				+ " VALUES (2025,'P',1,'A',1,'10-06-2025','10-06-2025','H-7',1,1000,15,150)",
			"INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG,TIPOFAC) VALUES ('D','IVA diferido','V','D')",
			rep + "'D',1,2,'01-10-2025','01-10-2025',1,0,100,21,21)",
			"INSERT INTO IVASSOP (CODIGO,NOMBRE,TIPOREG) VALUES ('R','Compras sin ordenar','C')",
			sop + "'R',1,'P',1,'20-11-2025','20-11-2025',1,0,0,0)", sop + "'R',2,'P',1,'05-11-2025','05-11-2025',1,0,0,0)",
			"INSERT INTO IVASREP (CODIGO,NOMBRE,TIPOREG) VALUES ('M','Importadas','V')");
		// A document attached to R/2, which renumbering must carry to R/2's new number 1.
		try (PreparedStatement st = con.prepareStatement("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FICHERO,DATOS) VALUES (2025,'R',2,'r2.pdf',?)")) {
			st.setBytes(1, new byte[] { 1 });
			st.executeUpdate();
		}
		con.commit();
	}

	/**
	 * Clearing first keeps the previous invoice's values from carrying into the next record.
	 */
	private static void issue(String series, int number, int customer, int date, String... amounts) throws Exception {
		issued.ivaForm.clear();
		enter(issued.ivaForm, series, number, customer, date, amounts);
	}

	private static void receive(SuppliedVatWindow window, String series, int number, int supplier, int date, String... amounts) throws Exception {
		window.ivaForm.clear(); // el tipo de sujeto, el que muestra: Proveedor
		enter(window.ivaForm, series, number, supplier, date, amounts);
	}

	/** Rellena el registro como el usuario (la fecha del documento es la de registro) y lo guarda con sus vencimientos. */
	private static void enter(VatForm form, String series, int number, int subject, int date, String... amounts) throws Exception {
		SuppliedVatWindowTest.fill(form, "ANYO", 2025, "SERIE", series, "NUMERO", number, "CONCOD", subject, "FECHAREG", new XDate(date),
			"FECHADOC", new XDate(date), "DOCUMENTO", "F-" + series + number);
		form.conceptoCod.checkValue(false);
		// amounts alternates column name and decimal text, so an odd length throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < amounts.length; i += 2)
			form.getRecord().set(amounts[i], new BigDecimal(amounts[i + 1]));
		SuppliedVatWindowTest.saveWithPayments(form);
	}

	// ---- Repercutido y soportado -----------------------------------------------------------------------------

	@Test
	void invoicesAreEnteredThroughTheTwoWindows() throws Exception {
		// I/1 shows 0.00 in IVABIM1 and IVAIMP1 because its amount went into BASEEX; CONTIP 'C'
		// was set by the window.
		assertEquals(List.of(List.of("A", 1, "C", 1, new BigDecimal("2000.00"), new BigDecimal("420.00")), List.of("A", 2, "C", 1,
			new BigDecimal("1000.00"), new BigDecimal("210.00")), List.of("A", 3, "C", 2, new BigDecimal("100.00"), new BigDecimal("21.00")),
			List.of("I", 1, "C", 3, new BigDecimal("0.00"), new BigDecimal("0.00"))),
			rows(con, "SELECT SERIE,NUMERO,CONTIP,CONCOD,IVABIM1,IVAIMP1 FROM IVAREP WHERE SERIE IN ('A','I') ORDER BY SERIE,NUMERO"));
		assertEquals(List.of(List.of("B", 1, "P", 1), List.of("B", 2, "P", 1), List.of("E", 1, "P", 2)),
			rows(con, "SELECT SERIE,NUMERO,CONTIP,CONCOD FROM IVASOP WHERE SERIE IN ('B','E') ORDER BY SERIE,NUMERO"));
		// A/1's collection is its total: 2000 + 420 = 2420.
		assertEquals(List.of(List.of(new BigDecimal("2420.00"))), rows(con, "SELECT C.IMPORTE FROM COBROSIVA X,COBROS C WHERE X.COBRO=C.CODIGO"
			+ " AND X.SERIE='A' AND X.NUMERO=1"), "el cobro de la factura");
		ColumnSet list = IssuedVatForm.list(app, session).getColumns();
		list.reload();
		// A/1 to A/3, I/1 and the SQL-inserted O/1, S/1 and D/1 make seven; A/4 and series M are
		// deleted by the tests that add them.
		assertEquals(7, list.table.getRowCount(), "la lista del registro");
	}

	@Test
	void seriesSavedWithoutRegimesKeepsThemNull() throws Exception {
		assertEquals("[[null, null]]", rows(con, "SELECT INMUEBLE,IVA369 FROM IVASREP WHERE CODIGO='I'").toString(), "régimen normal");
	}

	@Test
	void issuedVatListingPrintsTheInvoicesOfEachSeries() throws Exception {
		VatListReport job = new VatListReport(app, session, "IVAREP", "repercutido");
		String text = pdf(job, "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331), "SERIE", "A");
		assertTrue(text.contains("A : Ventas\n1\n10-02-2025\nCliente Uno\n11111111H\n2.000,00\n21,00\n420,00\n2.420,00\n"), text);
		// The 21 % total adds A/1, A/2 and A/3: 2000 + 1000 + 100 = 3100 base and 420 + 210 + 21 =
		// 651 quota.
		assertTrue(text.contains("% de IVA\n3.100,00\n21,00\n651,00\n"), "total del 21 %: " + text);
	}

	@Test
	void configurationOfIssuedAndReceivedVat() throws Exception {
		PanelBase issuedConfig = RecordEditorsTest.editor(new OutputIvaWindow(app, session), 0);
		issuedConfig.first();
		// Each window edits the single PARIVA row after first() loads it; PORRET comes back as 15
		// and DEDUCIBLE with scale two.
		RecordEditorsTest.fill(issuedConfig, "PORRET", new BigDecimal("15"));
		issuedConfig.save();
		PanelBase receivedConfig = RecordEditorsTest.editor(new InputIvaWindow(app, session), 0);
		receivedConfig.first();
		RecordEditorsTest.fill(receivedConfig, "DEDUCIBLE", new BigDecimal("90"));
		receivedConfig.save();
		assertEquals(List.of(List.of(new BigDecimal("15"), new BigDecimal("90.00"))), rows(con, "SELECT PORRET,DEDUCIBLE FROM PARIVA"));
		RecordEditorsTest.fill(receivedConfig, "DEDUCIBLE", new BigDecimal("120"));
		// 120 falls outside the 0–100 range and the save fails; 100 is then saved, so later tests
		// find a valid value.
		assertThrows(Exception.class, receivedConfig::save, "la prorrata va de 0 a 100");
		RecordEditorsTest.fill(receivedConfig, "DEDUCIBLE", new BigDecimal("100"));
		receivedConfig.save();
	}

	@Test
	void issuedInvoiceIsPrintedWithItsFormat() throws Exception {
		PanelBase format = RecordEditorsTest.editor(new OutputVatFormatForm(app, session), 0);
		format.clear();
		RecordEditorsTest.fill(format, "CODIGO", "1", "NOMBRE", "Español", "TITULO", "FACTURA", "FACTURA", "Factura", "TOTALF", "Total factura");
		// Creates format "1", the one the printed invoice picks from the format list.
		format.save();
		// Sin logotipo ni membrete; Imprimir en la ventana de la factura A/1, eligiendo el formato en su lista.
		ReportJob job = app.getReport("IvaRepFacturas");
		File pdf = new File(dir, "factura.pdf");
		job.setFileTarget(pdf.getPath(), "pdf");
		job.setDestinationValue("File");
		// Non-threaded, so the PDF is written before the click below returns and the file can be
		// read right away.
		job.setThreaded(false);
		app.failure = null;
		assertTrue(issued.ivaForm.locate(key(1)));
		// Registered before the click because the format list opens during printing; its Enter
		// action accepts the selected format.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getTitle().equals("Formatos de IVA repercutido"), w -> ((JComponent) ((JDialog) w)
			.getContentPane()).getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).actionPerformed(null));
		// The print button of the issued-invoice window's toolbar is clicked on the event thread,
		// as the user would.
		EventQueue.invokeAndWait(() -> find(issued.getRootPane(), RecordToolBar.class).get(0).printButton.doClick());
		assertNull(app.failure, () -> { app.failure.printStackTrace(); return app.failure.toString(); });
		String text = String.join("", ReportLayoutTest.pdfPages(pdf));
		// 2420.00 is A/1's total, proving A/1 was the invoice printed.
		assertTrue(text.contains("Cliente Uno") && text.contains("2.420,00"), text);
	}

	/** IVA / Soportado / Facturae: la página de la factura elegida va a la ventana abierta, no a la de empresas ya oculta. */
	@Test
	void facturaeFileIsShownInTheOpenWindow() throws Exception {
		// main is shown without focus, and selector is shown and then hidden. This checks that the
		// page view lands in main and not in a hidden window.
		ReportLayoutTest.App main = new ReportLayoutTest.App(), selector = new ReportLayoutTest.App();
		main.connect(con);
		File xml = FacturaeImportTest.facturae(dir, "ESB22222222");
		EventQueue.invokeAndWait(() -> {
			main.setFocusableWindowState(false); // sin el foco, como al cerrarse el diálogo de ficheros
			main.setVisible(true);
			selector.setVisible(true);
			selector.setVisible(false);
		});
		// Registered before execute, since the file chooser opens inside it; it picks the
		// generated Facturae file and approves it.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JFileChooser, w -> {
			((JFileChooser) ((JDialog) w).getContentPane().getComponent(0)).setSelectedFile(xml);
			((JFileChooser) ((JDialog) w).getContentPane().getComponent(0)).approveSelection();
		});
		EventQueue.invokeAndWait(new IvaSource(main)::execute);
		// Polls until a PageViewFrame appears inside main and checks its title.
		assertTrue(AppContextTest.waitFor(() -> find(main, PageViewFrame.class).stream().findFirst().orElse(null)).getTitle().startsWith("Factura Facturae"));
		EventQueue.invokeAndWait(() -> {
			main.dispose();
			selector.dispose();
		});
	}

	@Test
	void proratasOfTheReceivedInvoices() throws Exception {
		String text = pdf(new ProrataReport(app), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331));
		// Only B/1 shows: base 4000, quota 840 and zero for the other amounts.
		assertTrue(text.contains("B\n1\n11-02-2025\n4.000,00\n0,00\n840,00\n0,00\n"), text);
	}

	@Test
	void renumberingFollowsTheRegistrationDatesWithTheDocuments() throws Exception {
		SuppliedVatRenumbering process = new SuppliedVatRenumbering(app, session);
		// R/1 is dated after R/2, so ordering by registration date swaps both numbers, giving two
		// renumbered records.
		assertEquals("2 registros renumerados.\n", runProcess(process, true, () -> process.seriesField.setValue("R")));
		assertEquals(List.of(List.of(1, new XDate(20251105)), List.of(2, new XDate(20251120))),
			rows(con, "SELECT NUMERO,FECHAREG FROM IVASOP WHERE SERIE='R' ORDER BY NUMERO"));
		// After the swap, the document first stored on R/2 is listed under R/1.
		assertEquals(List.of(List.of(2025, "R", 1, "r2.pdf")), rows(con, "CALL GET_DOCIVA (?)", lib.util.XArray.valueOf("SOP", null, null, "R", null, null))
			.stream().map(r -> r.subList(0, 4)).toList(), "el documento sigue a su registro");
	}

	@Test
	void renumberingStopsAtTheLockDate() throws Exception {
		// Neither update is committed; the rollback in finally removes both the lock date and
		// R/2's changed date.
		exec(con, "UPDATE PARIVA SET FECHABLOQ='30-11-2025'");
		try {
			exec(con, "UPDATE IVASOP SET FECHAREG='01-11-2025' WHERE SERIE='R' AND NUMERO=2");
			assertEquals("El registro de IVA está bloqueado hasta la fecha '30-11-2025'.",
				assertThrows(SQLException.class, () -> rows(con, "CALL IVASOP_RENUMERAR (2025,'R')")).getMessage());
		} finally {
			con.rollback();
		}
	}

	// ---- Registro y liquidación --------------------------------------------------------------------------------

	@Test
	void vatBookListsTheIssuedInvoices() throws Exception {
		String text = pdf(new VatRegisterReport(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331), "LIBRO", "IVAREP");
		assertTrue(text.contains("Cliente Uno\n11111111H\n2.000,00\n21,00\n420,00\n"), text);
	}

	@Test
	void form303ComputesTheBoxesOfEachRate() throws Exception {
		String text = pdf(new Vat303Report(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331));
		// 21 %: A/1 2.000 + A/2 1.000 + A/3 100 = 3.100 de base, 420 + 210 + 21 = 651 de cuota.
		assertTrue(text.contains("Régimen general\n3.100,00\n21,00\n651,00\n"), text);
		// The 10 % line is only A/2: 500 base and 50 quota.
		assertTrue(text.contains("Régimen general\n500,00\n10,00\n50,00\n"), text);
	}

	@Test
	void form390SummarisesTheYearAndItsReturns() throws Exception {
		String text = pdf(new Vat390Report(app, session), "ANYO", 2025);
		assertTrue(text.contains("Régimen general\n3.100,00\n21,00\n651,00\n"), text);
		// Accrued 911 = 651 + 50 + 210 self-assessed on E/1; deductible 1080 = 840 + 30 + 210;
		// result 911 − 1080 = −169.
		assertTrue(text.contains("1T: IVA devengado\n911,00\n1T: IVA deducible\n1.080,00\n1T: Resultado\n-169,00\n"), text);
	}

	@Test
	void form369ListsTheOneStopShopSales() throws Exception {
		String text = pdf(new Vat369Report(app), "FECHAINI", new XDate(20250401), "FECHAFIN", new XDate(20250630));
		// Only O/1 falls in the second quarter: France, 20 % on 200 gives 40.
		assertTrue(text.endsWith("Cuota\nUnión\nFR Francia\n20,00\n200,00\n40,00\n"), text);
	}

	@Test
	void form340WritesTheRegisterLines() throws Exception {
		File file = new File(dir, "340.txt");
		Vat340Action process = new Vat340Action(app, session);
		runProcess(process, false, () -> {
			process.fromField.setValue(new XDate(20250101));
			process.toField.setValue(new XDate(20250331));
			process.fileField.setValue(file.getPath());
		});
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals("LIBRO;FECHA;FACTURA;DNICIF;NOMBRE;CODPAIS;BASE;PORCENT;CUOTA;RECPOR;RECCUOTA;TOTAL", lines.get(0));
		// One header line, five issued lines (A/1, A/2 twice, A/3, I/1) and three received lines
		// make nine.
		assertEquals(9, lines.size(), "cinco líneas de las emitidas (A/2 con dos tipos) y tres de las recibidas");
		// TOTAL repeats A/2's whole invoice, 1000 + 210 + 500 + 50 = 1760, on its 10 % line.
		assertTrue(lines.contains("E;10-03-2025;2025-A.2;11111111H;Cliente Uno;ES;500.00;10;50.00;1.4;0;1760.00"), lines.toString());
		// E/1 totals 1000 + 210 = 1210.
		assertTrue(lines.contains("R;25-03-2025;F-E1;DE123456789;Lieferant GmbH;DE;1000.00;21;210.00;21;0;1210.00"), lines.toString());
	}

	@Test
	void form347WritesThePartnersAboveTheThreshold() throws Exception {
		File file = new File(dir, "347.txt");
		Vat347Action process = new Vat347Action(app, session);
		runProcess(process, false, () -> process.fileField.setValue(file.getPath()));
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		// Fields 0 to 2, 3 and 6 are joined and sorted. Supplier 1: 4000 + 840 + 300 + 30 = 5170;
		// customer 1: A/1 2420 + A/2 1760 = 4180. Customer 2's 121 stays below the threshold.
		assertEquals(List.of("A;B22222222;Proveedor Uno;ES;5170.00", "B;11111111H;Cliente Uno;ES;4180.00"),
			lines.subList(1, lines.size()).stream().map(l -> String.join(";", List.of(l.split(";")).subList(0, 3)) + ";"
				+ l.split(";")[3] + ";" + l.split(";")[6]).sorted().toList(), "el cliente 2 (121,00) no llega a 3.005,06");
	}

	@Test
	void form349WritesTheIntraCommunityOperators() throws Exception {
		File file = new File(dir, "349.txt");
		Vat349Action process = new Vat349Action(app, session);
		runProcess(process, false, () -> {
			process.toField.setValue(new XDate(20250331));
			process.fileField.setValue(file.getPath());
		});
		// Up to the first quarter's end: the delivery to France (I/1, 5000) and the acquisition
		// from Germany (E/1, 1000).
		assertEquals(List.of("CLAVE;DNICIF;NOMBREF;CODPAIS;CONSUMO", "E;FR12345678901;Client France;FR;5000.00", "A;DE123456789;Lieferant GmbH;DE;1000.00"),
			Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void form349KeysOfServices() throws Exception {
		// Second quarter: column 4 holds the amount, 800 from S/1 and 300 from T/1.
		assertEquals(List.of(List.of("S", "FR12345678901", new BigDecimal("800.00")), List.of("I", "DE123456789", new BigDecimal("300.00"))),
			rows(con, "CALL INF_IVA_349 (?,?)", new XDate(20250401), new XDate(20250630)).stream().map(r -> List.of(r.get(0), r.get(1), r.get(4))).toList(),
			"prestaciones (S) y adquisiciones (I) de servicios");
	}

	// ---- Otros informes ---------------------------------------------------------------------------------------

	@Test
	void withholdingsOfTheProfessionals() throws Exception {
		// FACTURAS true lists each invoice under its withholding type; P/1 withholds 15 % of 1000
		// = 150.
		String text = pdf(new RetentionReport(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20251231), "FACTURAS", true);
		assertTrue(text.contains("Tipo de retención 1: Profesionales\n1  Asesor Uno  (12345678Z)\n2025-P.1\n10-06-2025\nH-7\n1.000,00\n15,00\n150,00\n"),
			text);
	}

	@Test
	void consumptionOfEachPartner() throws Exception {
		String text = pdf(new VatConsumptionReport(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331));
		// Customer 2 without NIF has 100 + 21 = 121; customer 1 has 2420 + 1760 = 4180.
		assertTrue(text.contains("Cliente Sin NIF\n121,00\nCliente Uno\n11111111H\n4.180,00\n"), text);
	}

	@Test
	void monthlySummaryByRate() throws Exception {
		String text = pdf(new MonthlyVatSummaryReport(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331));
		// February at 21 %: A/1 issued 2000/420 and B/1 received 4000/840.
		assertTrue(text.contains("Febrero\n21,00\n2.000,00\n420,00\n4.000,00\n840,00\n"), text);
	}

	@Test
	void incomeAndExpensesByPartner() throws Exception {
		String text = pdf(new IncomeExpensesVatReport(app, session), "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20250331));
		// Customer 1 income: base 2000 + 1000 + 500 = 3500, quota 420 + 210 + 50 = 680, total
		// 4180.
		assertTrue(text.contains("Ingresos\n1\nCliente Uno\n3.500,00\n680,00\n4.180,00\n"), text);
	}

	@Test
	void yearlyEvolutionAccumulatesTheResult() throws Exception {
		String text = pdf(new VatEvolutionReport(app, session));
		// February 420 − 840 = −420; March 281 (210 + 50 + 21) − 240 (30 + 210) = 41, cumulative
		// −379; April 40 − 63 = −23, cumulative −402.
		assertTrue(text.endsWith("Febrero\n420,00\n840,00\n-420,00\n-420,00\nMarzo\n281,00\n240,00\n41,00\n-379,00\n"
			+ "Abril\n40,00\n63,00\n-23,00\n-402,00\n"), text);
	}

	@Test
	void deferredVatIsFinishedOnce() throws Exception {
		Object[] dates = { "FECHAINI", new XDate(20250101), "FECHAFIN", new XDate(20251231) };
		assertTrue(pdf(new DeferredVatReport(app, session), dates).contains("2025-D.1\n01-10-2025\nCliente Sin NIF\n100,00\n21,00\nPendiente\n"));
		String finish = "CALL IVA_DIFERIDO ('REP',FALSE,2025,'D',1,2025,'A',NULL,?)";
		// Finishing D/1 into series A returns 4, the next free number after A/3.
		assertEquals(List.of(List.of(4)), rows(con, finish, new XDate(20251015)));
		try {
			// A/4 copies D/1's customer and base and points back to it through the DIF columns.
			assertEquals(List.of(List.of(2, new BigDecimal("100.00"), 2025, "D", 1)), rows(con, "SELECT CONCOD,IVABIM1,DIFANYO,DIFSERIE,DIFNUMERO FROM IVAREP"
				+ " WHERE SERIE='A' AND NUMERO=4"));
			assertTrue(pdf(new DeferredVatReport(app, session), dates).contains("21,00\n2025-A.4 15-10-2025\n"));
			// A second finish of D/1 is refused, naming the register that already finishes it.
			assertEquals("El IVA diferido 2025-D.1 ya está finalizado en el registro 2025-A.4.",
				assertThrows(SQLException.class, () -> rows(con, finish, new XDate(20251016))).getMessage());
		} finally {
			// Deleted and committed so series A again holds three invoices for the other tests.
			exec(con, "DELETE FROM IVAREP WHERE SERIE='A' AND NUMERO=4");
			con.commit();
		}
	}

	@Test
	void lettersOf347ReachTheMailServer() throws Exception {
		// Port 0 lets the server take a free port, read back with getPort. The password is bound
		// as bytes through a prepared statement.
		try (SmtpServer smtp = new SmtpServer(0, null); PreparedStatement pass = con.prepareStatement("UPDATE PARIVA SET MAILPASS=?")) {
			exec(con, "UPDATE PARIVA SET MAILSMTP='127.0.0.1',MAILPORT=" + smtp.getPort() + ",MAILSECUR=NULL,MAILUSER='iva',MAILFROM='iva@empresa.test',"
				+ "MAIL347SUBJ='Operaciones del año (modelo 347)',MAIL347TEXT='Nuestras operaciones con ustedes:\n%s'",
				"UPDATE CONTACTOS SET EMAIL='uno@cliente.test' WHERE TIPO='C' AND CODIGO=1");
			pass.setBytes(1, "clave".getBytes(StandardCharsets.ISO_8859_1));
			pass.executeUpdate();
			con.commit();
			Vat347MailForm window = new Vat347MailForm(app, session);
			// Builds the recipients: only customer 1, with 4180, appears, unsent.
			window.newMailing();
			String subjects = "SELECT NOMBREF,EMAIL,CONSUMO,ENVIADO FROM IVA347MAILSUJ";
			assertEquals(List.of(List.of("Cliente Uno", "uno@cliente.test", new BigDecimal("4180.00"), false)), rows(con, subjects));
			// The "Sí" answer is queued before sendPending asks for confirmation.
			RecordEditorsTest.answer("Sí");
			EventQueue.invokeAndWait(() -> assertDoesNotThrow(window::sendPending));
			assertEquals(List.of(List.of("Cliente Uno", "uno@cliente.test", new BigDecimal("4180.00"), true)), rows(con, subjects));
			SmtpServer.Message mail = smtp.getMessages().get(0);
			assertEquals(List.of("uno@cliente.test"), mail.to());
			// The body follows the first blank line of the message and is decoded as MIME Base64
			// text; the %s in the template became the yearly and quarterly amounts.
			String body = new String(Base64.getMimeDecoder().decode(mail.data().substring(mail.data().indexOf("\r\n\r\n") + 4).trim()),
				StandardCharsets.UTF_8);
			assertTrue(body.startsWith("Nuestras operaciones con ustedes:\nImporte anual: 4.180,00\nTrimestre 1: 4.180,00\n"), body);
			ColumnSet list = Vat347MailForm.list(app).getColumns();
			list.reload();
			assertEquals(1, list.table.getRowCount());
		}
	}

	/**
	 * El envío al SII de las facturas pendientes, en una JVM hija (main) que dirige a esta máquina los nombres de la AEAT
	 * y tiene el servicio del stand-in (como TaxSubmissionTest); después, la consulta de los envíos con su respuesta.
	 */
	@Test
	void siiSubmissionRecordsTheAnswerOfEachInvoice() throws Exception {
		File keys = new File("tax-keys").getAbsoluteFile(), mail = new File(dir, "mail");
		TaxServices.createKeys(keys);
		mail.mkdirs();
		// Enables the tax settings in the main database, which company(String) opens and closes on
		// its own connection.
		company("TRIBCONFIG=3,DNICIF='B12345674'");
		try (PreparedStatement cert = con.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (1,?,?)")) {
			cert.setBytes(1, Files.readAllBytes(new File(keys, "client.p12").toPath()));
			cert.setBytes(2, TaxServices.PASSWORD.getBytes(StandardCharsets.ISO_8859_1));
			cert.executeUpdate();
			exec(con, "UPDATE PARIVA SET MAILTO='fiscal@empresa.test',MAILFROM='iva@empresa.test',MAILSMTP='127.0.0.1',MAILPORT=2525,MAILSECUR=NULL",
				"UPDATE IVAREP SET TRIBPDTENV=TRUE WHERE SERIE IN ('A','I')", "UPDATE IVASOP SET TRIBPDTENV=TRUE WHERE SERIE IN ('B','E')");
			con.commit();
			app.closeConnection();
			con.close();
			// The child resolves the tax-service host names through the generated hosts file,
			// trusts the generated certificates, runs in Spanish, and starts this class's main
			// with the keys and mail folders.
			List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + new File(keys, "hosts"),
				"-Djavax.net.ssl.trustStore=" + new File(keys, "trust.p12"), "-Djavax.net.ssl.trustStorePassword=" + TaxServices.PASSWORD,
				"-Djavax.net.ssl.trustStoreType=PKCS12", "-Duser.language=es", "-Duser.country=ES", "-cp", System.getProperty("java.class.path"),
				VatMenuTest.class.getName(), keys.getPath(), mail.getPath());
			Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// All output is read before waiting, so the child never blocks on a full pipe;
			// readAllBytes returns when the child closes it.
			String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			boolean ended = child.waitFor(120, TimeUnit.SECONDS);
			// Reconnects before any assertion, so the finally block and later tests have a
			// connection even if the child failed.
			con = ConnectionFactory.connect("jdbc:bd4://VATMENU_2025_1", "DBA", "SQL");
			app.connect(con);
			assertTrue(ended && child.exitValue() == 0, out);
			assertEquals(List.of(List.of("Facturas emitidas"), List.of("Facturas recibidas")), rows(con, "SELECT NOMBRE FROM SIIENVIOS ORDER BY CODIGO"), out);
			// A/3, whose customer has no NIF, is rejected while A/1 is accepted.
			assertEquals(List.of("Correcto", "Incorrecto"), rows(con, "SELECT ESTADO FROM SIIIVAREP WHERE SERIE='A' AND NUMERO IN (1,3) ORDER BY NUMERO")
				.stream().map(r -> r.get(0)).toList(), "la factura del cliente sin NIF se rechaza");
			SiiSubmissionsForm window = new SiiSubmissionsForm(app, session);
			window.sendPanel.first();
			assertEquals("Facturas emitidas", window.sendPanel.getRecord().get("NOMBRE"));
			// The first send is the issued invoices flagged above: A/1 to A/3 and I/1.
			assertEquals(4, window.issuedPanel.getTable().table.getRowCount());
			ColumnSet list = SiiSubmissionsForm.list(app).getColumns();
			list.reload();
			assertEquals(2, list.table.getRowCount());
		} finally {
			// Clears the tax settings, the sends, the certificate and the pending flags so no
			// other test sees them.
			company("TRIBCONFIG=NULL");
			exec(con, "DELETE FROM SIIENVIOS", "DELETE FROM PARKEYSTORE", "UPDATE IVAREP SET TRIBPDTENV=FALSE", "UPDATE IVASOP SET TRIBPDTENV=FALSE");
			con.commit();
		}
	}

	/** Cambia los datos de la empresa en la base de datos principal, que se cierra (la JVM hija la abre). */
	private static void company(String set) throws Exception {
		try (Connection main = ConnectionFactory.connect("jdbc:bd4://VATMENU", "DBA", "SQL")) {
			exec(main, "UPDATE EMPRESAS SET " + set);
			main.commit();
		}
	}

	/** JVM hija: el servicio SII y el correo en esta máquina, y el proceso de envío al SII de la empresa, como lo acepta el usuario. */
	public static void main(String[] args) throws Exception {
		try {
			// The SMTP port 2525 matches the MAILPORT the parent stored; the tax service listens
			// on 443 for the redirected host names.
			new TaxServices(new File(args[0]), 443);
			new SmtpServer(2525, new File(args[1]));
			app = new ReportLayoutTest.App();
			app.setCredentials(null, null);
			app.connect(ConnectionFactory.connect("jdbc:bd4://VATMENU_2025_1", "DBA", "SQL"));
			// Runs the SII submission with confirmation; its messages go to standard output, which
			// the parent reads and shows on failure.
			System.out.println(runProcess(new SiiSubmissionAction(app, new AccountingParams(app.getConnection())), true, () -> {}));
			app.closeConnection();
			// exit ends the JVM even while the servers still run; any Throwable prints its trace
			// to standard output and exits with 1, which the parent asserts against.
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	// ---- Bloqueo, importación y configuración -----------------------------------------------------------------

	@Test
	void lockingRefusesEditsUpToTheDate() throws Exception {
		VatLockAction process = new VatLockAction(app, session);
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.newLockField.setValue(new XDate(20250228));
		});
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.dialog.accept()));
		con = app.getConnection(); // la aplicación vuelve a conectar para leer sus parámetros
		try {
			assertEquals(List.of(List.of(new XDate(20250228))), rows(con, "SELECT FECHABLOQ FROM PARIVA"));
			VatForm form = new IssuedVatForm(app, new AccountingParams(con)).ivaForm;
			assertTrue(form.locate(key(1)));
			RecordEditorsTest.fill(form, "DOCUMENTO", "F-A1 bis");
			// A/1 predates the lock and cannot be saved; A/3 comes after it and can.
			assertEquals("El registro de IVA está bloqueado hasta la fecha '28-02-2025'.", assertThrows(SQLException.class, form::save).getMessage());
			assertTrue(form.locate(key(3)));
			RecordEditorsTest.fill(form, "OBSERV", "Revisada");
			form.save();
			assertEquals(List.of(List.of("A.1", "Revisada")), rows(con, "SELECT A.DOCUMENTO,B.OBSERV FROM IVAREP A,IVAREP B WHERE A.SERIE='A'"
				+ " AND A.NUMERO=1 AND B.SERIE='A' AND B.NUMERO=3"), "se modifica la factura posterior al bloqueo, la anterior no");
		} finally {
			// Removes the lock on whichever connection the application now holds.
			exec(con, "UPDATE PARIVA SET FECHABLOQ=NULL");
			con.commit();
		}
	}

	private static Record key(int number) {
		// Every key built here is in year 2025, series A; only the number varies.
		Record key = new Record("ANYO", "SERIE", "NUMERO");
		key.set("ANYO", 2025);
		key.set("SERIE", "A");
		key.set("NUMERO", number);
		return key;
	}

	@Test
	void importThenDeleteRoundTrips() throws Exception {
		String registers = "SELECT * FROM IVAREP ORDER BY ANYO,SERIE,NUMERO";
		// Snapshot of all issued registers to compare after the import is undone.
		String before = rows(con, registers).toString();
		File csv = new File(dir, "iva.csv");
		// NUMERO is left empty so the import assigns M.1 and M.2; amounts use a comma as the
		// decimal mark.
		Files.writeString(csv.toPath(), "ANYO;SERIE;NUMERO;CONCOD;FECHAREG;FECHADOC;DOCUMENTO;FORMAPAGO;IVABIM1;IVAPOR1;IVAIMP1\n"
			+ "2025;M;;1;01-12-2025;01-12-2025;T-1;1;100,00;21;21,00\n2025;M;;2;02-12-2025;02-12-2025;T-2;1;50;10;5\n");
		VatImport importing = new VatImport(app, session);
		assertEquals("2025-M.1\n2025-M.2\n", runProcess(importing, false, () -> {
			importing.fileField.setValue(csv.getPath());
			importing.entryOption.setSelected(false);
		}));
		assertEquals(List.of(List.of(1, "C", 1, "M.1", new BigDecimal("100.00"), new BigDecimal("21.00")), List.of(2, "C", 2, "M.2",
			new BigDecimal("50.00"), new BigDecimal("5.00"))), rows(con, "SELECT NUMERO,CONTIP,CONCOD,DOCUMENTO,IVABIM1,IVAIMP1 FROM IVAREP WHERE SERIE='M'"));
		VatImportDelete deleting = new VatImportDelete(app);
		// Deletes series M within the date range, answering "Sí" to the confirmation.
		assertEquals("2 registros borrados.\n", runProcess(deleting, true, () -> {
			deleting.seriesField.setValue("M");
			deleting.fromField.setValue(new XDate(20251201));
			deleting.toField.setValue(new XDate(20251231));
		}));
		assertEquals(before, rows(con, registers).toString());
	}

	@Test
	void vatConfigurationKeepsTheRepresentativeAndTheMailServer() throws Exception {
		PanelBase editor = RecordEditorsTest.editor(new VatConfigForm(app, session), 0);
		editor.first();
		RecordEditorsTest.fill(editor, "REPRESENTANTE", "Ana Pérez", "REPNIF", "12345678Z", "MAILTO", "fiscal@empresa.test",
			"MAILPASS", "secreta".getBytes(StandardCharsets.ISO_8859_1));
		editor.save();
		List<Object> row = rows(con, "SELECT REPRESENTANTE,REPNIF,MAILTO,MAILPASS FROM PARIVA").get(0);
		assertEquals(List.of("Ana Pérez", "12345678Z", "fiscal@empresa.test"), row.subList(0, 3));
		// The password is stored as bytes, so it is compared as an array.
		assertArrayEquals("secreta".getBytes(StandardCharsets.ISO_8859_1), (byte[]) row.get(3));
	}

	/** El informe en PDF con las opciones de su ventana; el texto de todas sus páginas. */
	static String pdf(ReportJob job, Object... values) throws Exception {
		// Spaces in the title become underscores in the file name inside the temporary folder.
		File file = new File(dir, job.getTitle().replace(' ', '_') + ".pdf");
		app.failure = null;
		// values alternates option name and value, the way the report's window would set them.
		List<String> pages = ReportLayoutTest.runToPdf(job, ReportJobsTest.request(job, values), file);
		assertNull(app.failure);
		return String.join("", pages);
	}

	/** Abre el proceso, rellena su diálogo y lo acepta, contestando "Sí" si lo confirma; los mensajes de su trabajo. */
	static String runProcess(BaseAction process, boolean confirm, Runnable fill) throws Exception {
		// Frames open beforehand are remembered so only the new output frame is taken.
		List<JInternalFrame> before = find(app, JInternalFrame.class);
		app.failure = null;
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			fill.run();
		});
		// The answer is queued before accept, which asks for confirmation.
		if (confirm)
			RecordEditorsTest.answer("Sí");
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.dialog.accept()));
		// Polls up to 1000 times every 20 ms, about 20 seconds, before failing.
		for (int i = 0; i < 1000; i++) {
			String[] output = new String[1];
			EventQueue.invokeAndWait(() -> {
				// The output frame is new, has the process's title, a text area and a "Cerrar"
				// button; it is disposed after reading so later runs cannot pick it up.
				for (JInternalFrame f : find(app, JInternalFrame.class))
					if (!before.contains(f) && f.getTitle().equals(process.getTitle()) && !find(f, JTextArea.class).isEmpty()
							&& find(f, JButton.class).stream().anyMatch(b -> b.getText().equals("Cerrar"))) {
						output[0] = find(f, JTextArea.class).get(0).getText();
						f.dispose();
					}
			});
			if (output[0] != null) {
				assertNull(app.failure, () -> app.failure.toString());
				return output[0];
			}
			Thread.sleep(20);
		}
		throw new AssertionError("El proceso no ha terminado.");
	}

	/**
	 * Depth-first search: each matching child comes before the matches inside it, and nested
	 * containers are searched at every level.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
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
