package accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JToolBar;

import lib.util.SystemInfo;

/**
 * Ejecución de un informe (ReportJob) con unos parámetros: hace sus páginas,
 * con la cabecera de su página por defecto, y las lleva al destino elegido: la
 * vista previa ("Pantalla"), la impresora, un PDF ("PDF", o "PDF separados" con
 * el nombre del documento), el fichero destino del informe (o el del correo), o
 * Excel (las filas de su exportador, en CSV). Un informe sin filas lo dice en su
 * única página. El diálogo de progreso permite cancelarlo; un error detiene el
 * trabajo y se muestra su mensaje.
 */
public class ExportableReportType extends Thread {
	final ReportJob job;
	final Record request;
	private ProgressDialog progress;
	private Connection connection;
	private PageSource background;

	public ExportableReportType(ReportJob job, Record request) {
		super(job.getTitle());
		this.job = job;
		this.request = request;
	}

	public PageSource createPage(Rectangle bounds, Connection conn, Record fields) throws SQLException {
		return job.createPage(bounds, conn, fields);
	}

	public PageSource createDefaultPage(Rectangle bounds, Connection conn, Record fields) {
		return job.createDefaultPage(bounds, conn, fields);
	}

	@Override
	public void run() {
		progress = new ProgressDialog(job);
		connection = job.getParentWindow().getConnection();
		progress.setConnection(connection);
		// onEdt waits, so the dialog is showing before any work starts.
		onEdt(progress::display);
		try {
			// String.valueOf keeps a null destination from throwing in the switch. Null falls
			// through to the preview.
			switch (String.valueOf(job.getDestinationValue())) {
				case "Excel" -> exportRows();
				case "File", "Mail" -> exportFile(true);
				case "PDF", "PDF separados" -> exportFile(false);
				case "Impresora" -> print();
				default -> preview();
			}
		} catch (AssertionError | Exception ex) {
			job.reportFailure(ex);
		} finally {
			// The dialog is disposed whether the run succeeded or failed.
			onEdt(progress::dispose);
		}
	}

	/** Escribe un fichero: el destino fichero del informe (o el elegido para el correo), o un PDF que elige el usuario. */
	protected void exportFile(boolean toFile) {
		try {
			if (!toFile) {
				// Pages are built on this thread. Only the PDF window is created on the event
				// thread.
				BufferedPageSource pages = loadPages();
				PageSource header = background;
				// "PDF separados" names the file after the document, and plain PDF uses the title.
				String name = "PDF separados".equals(job.getDestinationValue()) ? job.getDocumentName(request) : job.getTitle();
				onEdt(() -> new PdfExportFrame(job.getTitle(), job.pageSize, job.margins, pages, header).writePdf(name, null, null, false));
				return;
			}
			File file;
			if ("Mail".equals(job.getDestinationValue())) {
				EmailMessage mail = job.createEmail(request);
				if (!choose(mail))
					return;
				file = mail.getFile();
			} else
				file = new File(job.fileName);
			// A report-specific exporter takes precedence. Here it is only given the progress
			// callback and closed.
			ConsumerCloseable exporter = job.createFileExporter(file, connection, request);
			if (exporter != null) {
				exporter.setConsumer(text -> progress.setStatus((String) text));
				exporter.close();
			} else if ("pdf".equalsIgnoreCase(job.fileExtension))
				writePdf(file);
			else
				writeRows(file);
		} catch (AssertionError | Exception ex) {
			job.reportFailure(ex);
		}
	}

	/** Hace todas las páginas, con el progreso, y las guarda; la cabecera sabe así cuántas son. */
	private BufferedPageSource loadPages() throws SQLException, IOException {
		progress.setStatus("Consultando...");
		// Without job bounds, the area is the page minus margins. For example, 595 wide with 28
		// left and right gives 539.
		Rectangle area = job.getBounds() != null ? job.getBounds() : new Rectangle(0, 0,
				job.pageSize.width - job.margins.left - job.margins.right, job.pageSize.height - job.margins.top - job.margins.bottom);
		background = createDefaultPage(area, connection, request);
		// With a header, the body gets the area the header leaves free.
		PageSource pages = createPage(background == null ? area : background.copyBounds(), connection, request);
		BufferedPageSource buffer = new BufferedPageSource(pages, true);
		buffer.loadPages(text -> progress.setStatus((String) text));
		// This is set after all pages are loaded, so the header knows the page count.
		if (background != null)
			background.setIndex(buffer.getIndex());
		return buffer;
	}

	private void preview() throws SQLException, IOException {
		BufferedPageSource pages = loadPages();
		// Copied before the hand-off, so the window gets this run's header.
		PageSource header = background;
		onEdt(() -> {
			ToolButton zoom = new ToolButton(Icons.SEARCH), search = new ToolButton(Icons.SEARCH_AGAIN);
			ToolButton[] moves = {new ToolButton(Icons.FIRST), new ToolButton(Icons.PREVIOUS), new ToolButton(Icons.NEXT), new ToolButton(Icons.LAST)};
			JToolBar bar = new JToolBar();
			bar.setFloatable(false);
			for (ToolButton button : moves)
				bar.add(button);
			bar.addSeparator();
			bar.add(zoom);
			bar.add(search);
			PageViewFrame frame = new PageViewFrame(job.getTitle(), moves[0], moves[1], moves[2], moves[3], zoom, search);
			frame.getContentPane().add(bar, BorderLayout.NORTH);
			frame.setDocument(pages, header);
			frame.display();
		});
	}

	private void print() throws SQLException, IOException {
		BufferedPageSource pages = loadPages();
		PageSource header = background;
		PrintSettings format = job.createFormatFor(request);
		// Without a report-specific format, default settings are used.
		PrintSettings settings = format != null ? format : new PrintSettings(null, true, true);
		onEdt(() -> new PrintProgressFrame(job.getTitle()).print(job.pageSize, job.margins, job.landscape, settings, pages, header,
				job.sheets, job.copies));
	}

	private void writePdf(File file) throws SQLException, IOException {
		BufferedPageSource pages = loadPages();
		try (PdfWriter pdf = new PdfWriter(file)) {
			pdf.setSize(job.pageSize);
			pdf.setMargins(job.margins);
			// Pages are numbered from 1 to getIndex() inclusive.
			for (int i = 1; i <= pages.getIndex(); i++) {
				progress.setStatus("Escribiendo página:  " + i);
				Graphics2D g = pdf.newPage();
				// The header is drawn first and the body on top of it.
				if (background != null)
					Graphic.drawPage(Priority.high(), g, background.createPage(i));
				Graphic.drawPage(Priority.high(), g, pages.createPage(i));
				g.dispose();
			}
		} finally {
			// The buffer is reset even when writing fails.
			pages.reset();
		}
	}

	/** Excel: las filas del exportador del informe, en el fichero destino o en el que se elija. */
	private void exportRows() throws SQLException, IOException {
		File file;
		// A job with a set file name writes there without asking.
		if (job.fileName != null)
			file = new File(job.fileName);
		else {
			EmailMessage dialog = new EmailMessage();
			dialog.setDialogTitle(job.getTitle());
			dialog.setFileName(job.getDocumentName(request) + ".csv");
			dialog.setExtension("csv");
			if (!choose(dialog))
				return;
			file = dialog.getFile();
		}
		writeRows(file);
	}

	private void writeRows(File file) throws SQLException, IOException {
		progress.setStatus("Consultando...");
		try (CsvWriter source = new CsvWriter(file); DelegatingWriter rows = job.createExporter(source, connection, request)) {
			// Reports without an exporter fail with a message naming the report.
			if (rows == null)
				throw new SQLException("El informe \"" + job.getTitle() + "\" no se exporta a Excel.");
			// Each advance writes one row and updates the count shown.
			while (rows.advance())
				progress.setStatus("Filas:  " + rows.size());
		}
	}

	private boolean choose(EmailMessage dialog) {
		// An array lets the lambda store the answer. invokeAndWait makes sure it is set before
		// returning.
		boolean[] chosen = {false};
		onEdt(() -> chosen[0] = dialog.showSaveDialog(job.getParentWindow()));
		return chosen[0];
	}

	private static void onEdt(Runnable code) {
		// invokeAndWait throws an Error when called from the event thread, so the code runs
		// directly there.
		if (EventQueue.isDispatchThread())
			code.run();
		else
			try {
				EventQueue.invokeAndWait(code);
			} catch (InterruptedException | InvocationTargetException ex) {
				// An InvocationTargetException is unwrapped, so the code's own failure is the one
				// reported.
				throw SystemInfo.wrap(ex instanceof InvocationTargetException ? ex.getCause() : ex);
			}
	}
}
