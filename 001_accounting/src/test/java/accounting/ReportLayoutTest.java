/*
 * Tests the page composition classes directly (PageCanvas columns, wrapping and rows) and whole
 * report jobs written to PDF or drawn through a printer. App is a minimal AppContext that keeps
 * the last reported failure. NumberList is a small report whose PageSource carries a row counter
 * and a running total across createPage calls, so its pages must be requested in order. runToPdf
 * runs a job into a file on the calling thread. pdfPages turns each compressed content stream back
 * into lines of text, keeping only strings that fit the paper width. ReportJobsTest reuses both.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reglas de composición de las páginas (anchos, cortes de línea, saltos de página, totales) y su salida en PDF. */
class ReportLayoutTest {

	@TempDir
	File dir;

	/** Ventana de la aplicación de las pruebas de informes; guarda el último error notificado. */
	static class App extends AppContext {
		/**
		 * Volatile, so a failure stored by another thread is visible to the test thread.
		 */
		volatile Throwable failure;

		App() {
			super("Empresa de prueba");
		}

		@Override protected MenuBase createSource() { return null; }
		@Override protected BaseFrame createForm(String name) { return null; }
		@Override protected ReportJob createReport(String name) { return null; }
		@Override protected BaseAction createProcess(String name) { return null; }
		@Override protected ListDefinition createList(String name) { return null; }
		@Override public void loadRecords() {}
		@Override protected void reopen() {}
		@Override public String getCompanyCode() { return null; }
		@Override public Object getKeys() { return null; }
		@Override public void reportFailure(Throwable failure) { this.failure = failure; }
	}

	/** Lleva el informe al fichero PDF, sin hilo aparte, y devuelve el texto de cada página. */
	static List<String> runToPdf(ReportJob job, Record request, File pdf) throws Exception {
		job.setFileTarget(pdf.getPath(), "pdf");
		job.setDestinationValue("File");
		// The worker runs directly, so the PDF is complete when pdfPages reads it.
		job.createWorker(request).run();
		return pdfPages(pdf);
	}

	/**
	 * El texto de cada página del PDF: las cadenas de sus operadores Tj, una por línea. Como un PDF-to-text, sólo las que
	 * acaban dentro del ancho del papel (su x, por las matrices cm y Tm; su ancho, por la letra de Tf).
	 */
	static List<String> pdfPages(File pdf) throws Exception {
		// Read as ISO-8859-1 so each byte maps to one char. The compressed streams then turn back
		// into the same bytes for the Inflater.
		String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+)").matcher(file);
		// The paper width comes from the first MediaBox. Without one, no string is filtered out.
		double paper = box.find() ? Integer.parseInt(box.group(1)) : Double.MAX_VALUE;
		List<String> pages = new ArrayList<>();
		// Every stream object is inflated as page content, and each one becomes one entry of the
		// result.
		Matcher streams = Pattern.compile("stream\n(.*?)\nendstream", Pattern.DOTALL).matcher(file);
		while (streams.find()) {
			Inflater inflater = new Inflater();
			inflater.setInput(streams.group(1).getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!inflater.finished())
				out.write(buffer, 0, inflater.inflate(buffer));
			StringBuilder text = new StringBuilder();
			// q and Q save and restore only the horizontal scale and offset.
			LinkedList<double[]> saved = new LinkedList<>();
			double[] ctm = {1, 0}; // escala y desplazamiento horizontales
			double x = 0;
			FontStyle font = FontStyle.DEFAULT;
			// Matches a whole "(...) Tj" line and allows backslash escapes inside the parentheses.
			Pattern string = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\) Tj");
			for (String line : out.toString(Charset.forName("windows-1252")).split("\n")) {
				String[] op = line.trim().split("\\s+");
				Matcher strings = string.matcher(line);
				// cm composes with the current matrix: scale 1 and offset 0 followed by "0.5 0 0
				// 0.5 20 0 cm" give scale 0.5 and offset 20. Tm sets x from its fifth operand, and
				// Tf picks bold when the font name ends in B.
				if (line.equals("q"))
					saved.push(ctm);
				else if (line.equals("Q"))
					ctm = saved.pop();
				else if (line.endsWith(" cm"))
					ctm = new double[] {ctm[0] * Double.parseDouble(op[0]), ctm[1] + ctm[0] * Double.parseDouble(op[4])};
				else if (line.endsWith(" Tf"))
					font = FontStyle.latin(op[0].endsWith("B") ? java.awt.Font.BOLD : java.awt.Font.PLAIN, Integer.parseInt(op[1]));
				else if (line.endsWith(" Tm"))
					x = ctm[1] + ctm[0] * Double.parseDouble(op[4]);
				else if (strings.matches()) {
					// Drops the backslash in front of escaped characters such as \( and \).
					String value = strings.group(1).replaceAll("\\\\(.)", "$1");
					// A string is kept only when its right end, x plus its width scaled by the
					// matrix, stays within the paper.
					if (x + ctm[0] * font.measureWidth(value) <= paper)
						text.append(value).append('\n');
				}
			}
			pages.add(text.toString());
		}
		return pages;
	}

	@Test
	void columnsTakeTheirWidthAndShareTheRest() {
		// Width 300. The 4-character column A is widened to its bold title. A 10-point gap
		// follows. B (−2) and C (−1) share the rest 2:1, and the money column must fit
		// -9.999.999,00 and reach the right edge.
		PageCanvas c = new PageCanvas(new Dimension(300, 100), FontStyle.DEFAULT);
		c.addColumn("A", "Código", new TextFormat(4));
		c.addGap(10);
		c.addTextColumn("B", "Nombre", -2);
		c.addTextColumn("C", "", -1);
		c.addColumn("D", "Importe", new MoneyFormat(9, 2));
		Rectangle a = c.getBounds("A"), b = c.getBounds("B"), cc = c.getBounds("C"), d = c.getBounds("D");
		assertEquals(0, a.x);
		assertEquals((int) Math.ceil(FontStyle.DEFAULT.bold().measureWidth("Código")), a.width, "el título es más ancho que 9999");
		assertEquals(a.width + 10, b.x);
		assertTrue(Math.abs(b.width - 2 * cc.width) <= 1, "los anchos negativos reparten lo que sobra en proporción");
		assertTrue(d.width >= FontStyle.DEFAULT.measureWidth("-9.999.999,00"));
		assertTrue(300 - (d.x + d.width) <= 2, "la última columna llega al borde");
	}

	@Test
	void textWrapsInsideItsColumn() {
		// A 100-wide field wraps a long sentence and a word too long for the column. Leading
		// spaces must stay, the newline must start a new line, and no non-space character may be
		// lost.
		PageCanvas c = new PageCanvas(new Dimension(100, 100), FontStyle.DEFAULT);
		c.addField("T");
		String text = "  Relación de efectos remitidos para su cobro\nSegunda supercalifragilisticoespialidoso";
		LinkedList<String> lines = c.wrapText("T", text);
		for (String line : lines)
			assertTrue(FontStyle.DEFAULT.measureWidth(line) <= 100, line);
		assertTrue(lines.getFirst().startsWith("  Relación "), "se respetan los espacios del principio");
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("Segunda")), "el salto de línea empieza otra");
		assertEquals(text.replaceAll("\\s", ""), String.join("", lines).replaceAll("\\s", ""), "no se pierde texto");
	}

	@Test
	void rowsAdvanceByTheirLinesAndRulesSitOnTop() {
		PageCanvas c = new PageCanvas(new Dimension(300, 200), FontStyle.DEFAULT);
		c.addField("A", FontStyle.DEFAULT);
		c.addField("B", FontStyle.TITLE);
		c.addField("C", FontStyle.SPACER);
		// line is the DEFAULT line height; lines is the number of lines available before anything
		// is printed.
		int line = FontStyle.DEFAULT.getLineHeight(), lines = c.remainingLines();
		c.setValue("A", "uno");
		c.setValue("A", "dos");
		c.setValue("A", "tres");
		c.newLine();
		// Three values set in A stack up as three lines, so newLine leaves y at three lines.
		assertEquals(3 * line, c.getY(), "tres valores en la columna: tres líneas");
		c.setValue("B", "Título");
		// The rule is drawn above the row about to print, so its middle sits at three lines, the
		// top of that row.
		c.drawRule("A", "B");
		c.printRow("A", "B");
		assertEquals(4 * line, c.getY(), "una línea de letra grande ocupa una línea del lienzo");
		c.addSpacer("C");
		c.endRow();
		assertEquals(4 * line + FontStyle.SPACER.getLineHeight(), c.getY(), "el separador, su altura");
		// remainingLines drops by five: four text lines, plus the spacer counted as one line even
		// though its height differs.
		assertEquals(lines - 5, c.remainingLines());
		assertTrue(c.children.stream().anyMatch(g -> g instanceof HorizontalLine && g.getRect().y + g.getRect().height / 2 == 3 * line), "raya sobre la fila");
	}

	/** Filas numeradas con cabecera de columnas repetida en cada página y el total en la última. */
	static class NumberList extends ReportJob {
		final int rows;

		NumberList(AppContext app, int rows) {
			super(app, "Listado de números");
			this.rows = rows;
		}

		@Override
		public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
			// A negative row count makes createPage fail, which errorStopsTheJobWithItsMessage
			// relies on.
			if (rows < 0)
				throw new SQLException("No se puede leer la tabla de números.");
			PageCanvas template = new PageCanvas(new Dimension(bounds.getSize()), FontStyle.DEFAULT);
			template.addColumn("N", "Número", new TextFormat(4));
			template.addGap(-1);
			template.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
			template.setFields(template.getFields());
			return new PageSource(bounds) {
				// next and total live in the PageSource, so each createPage call continues where
				// the last page stopped. next goes past rows + 1 once the total is printed, and
				// the following call returns null to end the report.
				int next = 1;
				BigDecimal total = BigDecimal.ZERO;

				@Override
				public PageBox createPage(int number) {
					if (next > rows + 1)
						return null;
					PageBox page = newPage();
					PageCanvas c = new PageCanvas(template);
					page.add(c);
					// Rows stop with two lines still free, leaving room for the rule and the
					// total.
					for (; next <= rows && c.remainingLines() > 2; next++) {
						c.setValue("N", next);
						c.setValue("IMPORTE", BigDecimal.valueOf(next));
						total = total.add(BigDecimal.valueOf(next));
						c.printRow("N", "IMPORTE");
					}
					// The total goes on this page only if there is still room. Otherwise next
					// stays at rows + 1 and the next call makes a page with just the total.
					if (next > rows && c.remainingLines() > 2) {
						c.drawRule("IMPORTE", "IMPORTE");
						c.setValue("IMPORTE", total);
						c.newLine();
						next++;
					}
					return page;
				}
			};
		}
	}

	@Test
	void pagesRepeatTheHeaderAndTheLastOneTotals() throws Exception {
		File pdf = new File(dir, "numeros.pdf");
		// 150 rows fill three pages. Each page repeats the company, the title and the column
		// titles, and expected counts the number/amount line pairs across pages.
		List<String> pages = runToPdf(new NumberList(new App(), 150), null, pdf);
		assertEquals(3, pages.size());
		int expected = 1;
		for (int p = 0; p < pages.size(); p++) {
			String[] lines = pages.get(p).split("\n");
			assertEquals("Empresa de prueba", lines[0]);
			assertEquals("Listado de números", lines[1]);
			assertTrue(pages.get(p).contains("Pág " + (p + 1) + " / 3"), "pie con el número de página y el total");
			assertEquals("Número", lines[3]);
			assertEquals("Importe", lines[4]);
			for (int i = 5; i + 1 < lines.length && lines[i].matches("\\d+"); i += 2, expected++)
				assertEquals(expected + " " + expected + ",00", lines[i] + " " + lines[i + 1]);
		}
		assertEquals(151, expected, "todas las filas, en orden, sin repetir ni saltar");
		// The last page shows 1 + 2 + … + 150 = 150 × 151 / 2 = 11.325,00.
		assertTrue(pages.get(2).contains("11.325,00"), "total de 1 a 150");
		String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		// Each 10-digit offset in the last xref table must point at "id 0 obj", for objects
		// numbered from 1 in order.
		Matcher xref = Pattern.compile("(\\d{10}) 00000 n").matcher(file.substring(file.lastIndexOf("xref")));
		for (int id = 1; xref.find(); id++)
			assertTrue(file.startsWith(id + " 0 obj", Integer.parseInt(xref.group(1))), "posición del objeto " + id);
		// When pdftoppm is installed, rendering the file at 20 dpi must exit with status 0.
		if (new File("/usr/bin/pdftoppm").exists())
			assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "20", "-png", pdf.getPath(), new File(dir, "p").getPath())
					.inheritIO().start().waitFor(), "pdftoppm abre el PDF");
	}

	@Test
	void wideTablePrintsEveryColumn() throws Exception {
		String text = runToPdf(new ReportJob(new App(), "Listado ancho") {
			@Override
			public PageSource createPage(Rectangle bounds, Connection conn, Record request) {
				TablePage page = new TablePage(bounds);
				Object[] row = new Object[8];
				for (int i = 0; i < row.length; i++) {
					// Eight columns, each 20 characters wide. pdfPages drops text past the paper
					// width, so finding every title and value shows they were all printed within
					// the page.
					page.addColumn("C" + i, "Columna " + i, new AccountFormat("X".repeat(20)));
					row[i] = "Valor " + i;
				}
				page.addRow(row);
				return page;
			}
		}, null, new File(dir, "ancho.pdf")).get(0);
		for (int i = 0; i < 8; i++)
			assertTrue(text.contains("Columna " + i + "\n") && text.contains("Valor " + i + "\n"), text);
	}

	@Test
	void reportWithoutRowsSaysSo() throws Exception {
		// The PageSource returns null for the first page, and the job prints one page saying there
		// are no results.
		List<String> pages = runToPdf(new NumberList(new App(), 0) {
			@Override
			public PageSource createPage(Rectangle bounds, Connection conn, Record request) {
				return new PageSource(bounds) {
					@Override
					public PageBox createPage(int number) {
						return null;
					}
				};
			}
		}, null, new File(dir, "vacio.pdf"));
		assertEquals(1, pages.size());
		assertTrue(pages.get(0).contains("No se han obtenido resultados."));
	}

	@Test
	void errorStopsTheJobWithItsMessage() throws Exception {
		App app = new App();
		File pdf = new File(dir, "error.pdf");
		ReportJob job = new NumberList(app, -1);
		job.setFileTarget(pdf.getPath(), "pdf");
		job.setDestinationValue("File");
		// With rows −1 the SQLException reaches App.reportFailure, and no PDF file is left behind.
		job.createWorker(null).run();
		assertEquals("No se puede leer la tabla de números.", app.failure.getMessage());
		assertFalse(pdf.exists());
	}

	@Test
	void printerDrawsThePagesAndStopsAfterTheLast() throws Exception {
		// Built with a 500x700 area and no connection or request, neither of which NumberList
		// reads for a positive row count.
		PageSource pages = new NumberList(new App(), 3).createPage(new Rectangle(0, 0, 500, 700), null, null);
		PagePrinter printer = new PagePrinter(PageMetrics.getPageSize(), PageMetrics.getMargins(), true, true, pages, null, false, null, 1, 1);
		BufferedImage image = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 600, 850);
		PageFormat format = PrinterJob.getPrinterJob().defaultPage();
		// Page 0 is drawn onto the white image. More than 100 pixels with a blue component below
		// 128 count as printed text.
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 0));
		int dark = 0;
		for (int y = 0; y < 850; y++)
			for (int x = 0; x < 600; x++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					dark++;
		assertTrue(dark > 100, "la página tiene texto");
		// Three rows fit on one page, so page index 1 gives NO_SUCH_PAGE.
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(image.createGraphics(), format, 1));
	}
}
