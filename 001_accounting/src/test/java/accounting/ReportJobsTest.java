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

import bd4.jdbc.XDriver;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Los informes del programa, desde su ReportJob hasta el PDF, con los datos de una empresa en el stand-in de bd4. */
class ReportJobsTest {

	@TempDir
	static File dir;
	static ReportLayoutTest.App app;

	@BeforeAll
	static void companyDatabase() throws Exception {
		app = new ReportLayoutTest.App();
		app.connect(TestDb.create("REPORTES", "year"));
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('5700001','Caja',7)");
			st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('7000001','Ventas',7)");
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (1,'02-01-2025',100,100)");
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (2,'03-01-2025',250.5,200)");
			st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (3,'04-01-2025',0,0)");
			for (int entry = 1; entry <= 2; entry++) {
				String values = " VALUES (" + entry + ",'0" + (entry + 1) + "-01-2025',";
				st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR)" + values + "1,'5700001',TRUE,100)");
				st.executeUpdate("INSERT INTO APUNTES (ASIENTO,FECHA,LINEA,CUENTA,ESDEBE,VALOR)" + values + "2,'7000001',FALSE,100)");
			}
		}
	}

	@Test
	void discrepanciesListTheUnbalancedEntries() throws Exception {
		List<String> pages = ReportLayoutTest.runToPdf(new DiscrepancyReportType(app), null, new File(dir, "descuadres.pdf"));
		assertEquals(1, pages.size());
		String text = pages.get(0);
		assertTrue(text.contains("Listado de descuadres"));
		assertTrue(text.contains("2\n03-01-2025\n250,50\n200,00\n50,50\n"), text);
		assertTrue(text.contains("3\n04-01-2025\nNo hay apuntes\n"), "asiento sin apuntes");
		assertFalse(text.contains("02-01-2025"), "el asiento cuadrado no sale");
	}

	@Test
	void responsibleDeclarationIsPreviewedWithItsQrLink() throws Exception {
		new ResponsibleDeclarationType(app).execute();
		PageViewFrame frame = null; // en la ventana principal activa, que puede ser la de otra prueba
		for (int i = 0; frame == null && i < 100; i++) { // se abre al terminar el trabajo en segundo plano
			SwingUtilities.invokeAndWait(() -> {});
			frame = (PageViewFrame) Arrays.stream(java.awt.Frame.getFrames()).filter(f -> f instanceof AppContext)
					.flatMap(f -> Arrays.stream(((JDesktopPane) ((AppContext) f).getContentPane().getComponent(0)).getAllFrames()))
					.filter(f -> f instanceof PageViewFrame).findFirst().orElse(null);
			if (frame == null) Thread.sleep(100);
		}
		assertNotNull(frame, "vista previa");
		assertTrue(frame.getTitle().endsWith(":  1  /  1"), frame.getTitle());
		File pdf = new File(dir, "declaracion.pdf");
		try (PdfWriter writer = new PdfWriter(pdf)) {
			Graphics2D g = writer.newPage();
			Graphic.drawPage(Priority.high(), g, frame.canvas.page);
			g.dispose();
		}
		String text = ReportLayoutTest.pdfPages(pdf).get(0);
		assertTrue(text.startsWith("DECLARACIÓN RESPONSABLE DEL SISTEMA INFORMÁTICO DE FACTURACIÓN\n"), text);
		assertTrue(text.contains("-\nRazón social: EJEMPLO SOFTWARE SA\n"));
		assertTrue(text.contains("Versión: " + ResponsibleDeclarationType.VERSION));
		String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("/S /URI") && file.contains("(https://www.empresa.example/cont4/dr/)"), "enlace del código QR");
	}

	/** Los parámetros de la empresa: ejercicio 2025, cuentas de 7 cifras. */
	static AccountingParams params() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			StringBuilder dates = new StringBuilder();
			for (int i = 0; i <= 13; i++)
				dates.append(",'").append(i == 0 ? "01-01-2025" : i == 13 ? "31-12-2025" : String.format("01-%02d-2025", i)).append("'");
			st.executeUpdate("MERGE INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,"
					+ "FECHA9,FECHA10,FECHA11,FECHA12,FECHA13) KEY (CODIGO) VALUES (1,7" + dates + ")");
		}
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
			st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,IVABIM1,IVAPOR1,IVAIMP1)"
					+ " VALUES (2025,'A',7,1,'15-03-2025','15-03-2025','F-7',1000,21,210)");
		}
		XDriver.register("INF_IVA_REQUERIMIENTO", VatRegisterSource.class);
		VatRequirementReport job = new VatRequirementReport(app, params());
		Record request = new Record("ANYO", "REGISTRO");
		request.set("ANYO", 2025);
		request.set("REGISTRO", "Facturas expedidas");
		File csv = new File(dir, "requerimiento.csv");
		job.setFileTarget(csv.getPath(), "csv");
		job.createWorker(request).run();
		List<String> rows = Files.readAllLines(csv.toPath(), Charset.forName("windows-1252"));
		assertEquals(2, rows.size(), String.join("\n", rows));
		assertTrue(rows.get(0).startsWith("Fecha;Fecha operación;Serie;Número;Documento;"));
		assertTrue(rows.get(1).matches("15-03-2025;;A;7;F-7;[^;]*;ES;12345678Z;Cliente Uno;;1210(,0+)?;1000(,0+)?;21(,0+)?;210(,0+)?;.*"), rows.get(1));
	}

	@Test
	void ratioSummaryShowsTheEpigraphsAndTheRatio() throws Exception {
		try (Statement st = app.getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO BALANCES (CODIGO,NOMBRE) VALUES (1,'Balance')");
			st.executeUpdate("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,TIPO,NOMBRE) VALUES (1,'1','A1','C','Tesorería')");
			st.executeUpdate("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (1,'1','A1','5700001')");
			st.executeUpdate("INSERT INTO RATIOS (CODIGO,NOMBRE,FORMULA) VALUES (1,'Liquidez','T / 2')");
			st.executeUpdate("INSERT INTO RATIOSEPI (RATIO,CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,'T',1,'1','A1')");
		}
		XDriver.register("INF_RATIOS_RESUMEN", RatioSummaryReport.class);
		RatioSummary job = new RatioSummary(app, params());
		AppDialog dialog = job.getFrame();
		EventQueue.invokeAndWait(dialog::open);
		NumberField firstRatio = find(dialog, NumberField.class);
		firstRatio.setValue(1);
		String text = ReportLayoutTest.runToPdf(job, dialog.getRecord(), new File(dir, "ratios.pdf")).get(0);
		assertTrue(text.contains("Ejercicio 2025: desde 01-01-2025 hasta 01-12-2025\n"), text);
		assertTrue(text.contains("Liquidez\nT\n1.1\nA1: Tesorería\n0,00\n0,00\n200,00\n"), "saldo del epígrafe");
		assertTrue(text.contains("100,0000\nT / 2\n=\n"), "fórmula y valor de la ratio");
	}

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
