/*
 * Drives the "Principal" menu's processes and reports through an App that connects to prepared
 * company databases instead of asking a user. App rebuilds its AccountingParams session on every
 * connect and switches to the prepared next connection in loadRecords. Its showError collects
 * messages in errors, which the tests expect to stay empty. openApp connects to the main test
 * database and posts the balanced entry 50 that the memoria tests print. Tests that move to
 * another database go back with use(DB), because the app and its connection are shared. choose,
 * taskOutput, waitFor and find script the file choosers and background task windows through the
 * Swing event thread.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

import lib.util.XDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The processes and reports of the "Principal" menu, created as AccountingFrame creates them, on company databases
 * of the bd4 stand-in: change of company/year, maximum date, year closing, backup and restore, transaction log and
 * the memorias.
 */
class PrincipalProcessesTest {

	/**
	 * The database that most tests switch back to with use.
	 */
	static final String DB = "PRINCIPAL_2024_1";
	static App app;
	/**
	 * One temporary directory, shared by all tests, for backups, zip files and PDFs.
	 */
	@TempDir
	static File dir;

	/** The main window with AccountingFrame's lines for this menu; the session is re-read on each connection. */
	static class App extends AppContext {
		/**
		 * Filled by showError; tests assert that it is empty after a process or report runs.
		 */
		final List<String> errors = new ArrayList<>();
		AccountingParams session;
		/**
		 * The connection loadRecords switches to when a process hands the change of company back
		 * to the app.
		 */
		Connection next;

		App() {
			super("Contabilidad");
		}

		@Override
		public void connect(Connection conn) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
				SocketException, SQLException {
			super.connect(conn);
			// A fixed company record in which only CODIGO and NOMBRE are set; the other columns
			// stay unset.
			Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
				"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
			company.set("CODIGO", 1);
			company.set("NOMBRE", "Empresa de prueba");
			// Because the session is built again on each connect, a process that reconnects leaves
			// parameters read anew in session.
			session = new AccountingParams(conn, company);
		}

		/** The company selector's choice: the connection the test has prepared. */
		@Override
		public void loadRecords() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
				SocketException, SQLException {
			// Closes the current connection before connecting to next, so the app keeps a single
			// connection.
			closeConnection();
			connect(next);
		}

		@Override
		protected ReportJob createReport(String name) {
			return switch (name) {
				case "MemoriaAbreviada" -> new AbridgedMemoryReport(this, session);
				case "MemoriaPymes" -> new ReportDocument(this, session);
				case "WalQuery" -> new WalQueryReport(this);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			return switch (name) {
				case "Backup" -> new BackupAction(this, false);
				case "CambioEjercicio" -> new FiscalYearChangeAction(this);
				case "CambioFechaMax" -> new MaxDateChangeAction(this, session);
				case "CierreEjercicio" -> new FiscalYearClosing(this, session, "CERRAR_EJERCICIO");
				case "MemoriaAbreviada" -> new AbridgedMemoryAction(this, session);
				case "MemoriaPymes" -> new SmeMemoryAction(this, session);
				case "Restore" -> new RestoreBackupAction(this);
				default -> null;
			};
		}

		@Override public void showError(Throwable error) { errors.add(error.getMessage()); }
		@Override protected MenuBase createSource() { return null; }
		@Override protected BaseFrame createForm(String name) { return null; }
		@Override protected ListDefinition createList(String name) { return null; }
		@Override protected void reopen() {}
		/**
		 * Matches CODIGO 1 of the company record built in connect.
		 */
		@Override public String getCompanyCode() { return "1"; }
		@Override public Object getKeys() { return null; }
	}

	@BeforeAll
	static void openApp() throws Exception {
		app = new App();
		app.setCredentials(null, null);
		app.connect(ServerDb.company("PRINCIPAL", 2024));
		// Entry 50 is balanced: 1234.5 on the debit side of one account and 1234.5 on the credit
		// side of another, which the memoria prints as 1.234,50.
		exec(app.getConnection(), "INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (50,'15-06-2024',1234.5,1234.5)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (50,1,'15-06-2024','57200001',TRUE,1234.5)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,FECHA,CUENTA,ESDEBE,VALOR) VALUES (50,2,'15-06-2024','70000001',FALSE,1234.5)");
		// The window is shown so that the visibility checks in taskOutput and printMemory can
		// succeed.
		app.setSize(900, 600);
		app.setVisible(true);
	}

	@AfterAll
	static void closeApp() throws Exception {
		app.closeConnection();
		// Disposed on the event thread, after its connection is closed.
		EventQueue.invokeAndWait(app::dispose);
	}

	/** The app works on this database from now on. */
	private static void use(String database) throws Exception {
		// The new connection is opened before the current one is closed; connect then rebuilds the
		// session on it.
		Connection con = app.openConnection(database);
		app.closeConnection();
		app.connect(con);
	}

	@Test
	void changeOfCompanyOrYearIsLeftToTheApp() throws Exception {
		// Only the database has to exist, so the connection that creates it is closed straight
		// away.
		ServerDb.company("PROTRA", 2025).close();
		app.next = app.openConnection("PROTRA_2025_1");
		// The app's database ending up as the prepared one shows that the process left the switch
		// to loadRecords.
		app.getProcess("CambioEjercicio").confirm();
		assertEquals("PROTRA_2025_1", app.getDatabase());
		// The session was rebuilt on the new connection, since period 12 now ends that company's
		// year.
		assertEquals(new XDate(20251231), app.session.periodDate(12));
		use(DB);
	}

	@Test
	void maxDateIsChangedAndTheSessionReloaded() throws Exception {
		use(DB);
		MaxDateChangeAction process = (MaxDateChangeAction) app.getProcess("CambioFechaMax");
		// confirm opens the dialog on the event thread; the previous-date field shows the current
		// FECHA13.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			assertEquals(new XDate(20250331), process.previousDateField.getValue());
			process.newDateField.setValue(new XDate(20250630));
		});
		// The answer is queued before accept so the confirmation question gets "Sí".
		RecordEditorsTest.answer("Sí");
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> process.dialog.accept()));
		assertEquals(List.of(List.of(new XDate(20250630))), rows(app.getConnection(), "SELECT FECHA13 FROM PARCONT"));
		assertEquals(new XDate(20250630), app.session.periodDate(13), "parámetros leídos de nuevo");
	}

	@Test
	void maxDateCannotEndTheYearEarlyNorLeaveEntriesOut() throws Exception {
		use(DB);
		XDate before = app.session.periodDate(13);
		MaxDateChangeAction process = (MaxDateChangeAction) app.getProcess("CambioFechaMax");
		process.confirm();
		process.newDateField.setValue(new XDate(20241130));
		// First refusal: a maximum date before the end of the year.
		assertEquals("La fecha máxima no puede ser anterior al fin del ejercicio, '31-12-2024'.",
			assertThrows(ValidationException.class, process.dialog::accept).getMessage());
		// Entry 90 is dated after the next maximum tried, so the second refusal is about entries
		// left out.
		exec(app.getConnection(), "INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (90,'15-02-2025',0,0)");
		process.newDateField.setValue(new XDate(20250131));
		assertEquals("Hay asientos posteriores a la fecha máxima: el último es del '15-02-2025'.",
			assertThrows(ValidationException.class, process.dialog::accept).getMessage());
		// The entry is removed so no other test sees it, and FECHA13 is checked to be unchanged by
		// either refusal.
		exec(app.getConnection(), "DELETE FROM ASIENTOS WHERE CODIGO=90");
		assertEquals(List.of(List.of(before)), rows(app.getConnection(), "SELECT FECHA13 FROM PARCONT"));
		// The dialog was never accepted, so it is closed here.
		process.dialog.close();
	}

	@Test
	void yearClosingRunsTheProcedureShowingItsMessages() throws Exception {
		ServerDb.company("PRCIERRE", 2024).close();
		use("PRCIERRE_2024_1");
		FiscalYearClosing process = (FiscalYearClosing) app.getProcess("CierreEjercicio");
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.accountField.setValue("12900000");
		});
		RecordEditorsTest.answer("Sí");
		String output = taskOutput(process, () -> process.dialog.accept());
		assertTrue(output.startsWith("Iniciando proceso...\nConectando con PRCIERRE...\n"), output);
		// Both FECHA13 and FECHABLOQ are set to the year end by the closing.
		assertEquals(List.of(List.of(new XDate(20241231), new XDate(20241231))), rows(app.getConnection(), "SELECT FECHA13,FECHABLOQ FROM PARCONT"));
		try (Connection main = app.openConnection("PRCIERRE")) {
			// The company's main database lists the following year as well, created by the
			// closing.
			assertEquals(List.of(List.of(2024), List.of(2025)), rows(main, "SELECT ANYO FROM BDDATOS ORDER BY ANYO"), "ejercicio siguiente");
		}
		use(DB);
	}

	@Test
	void backupThenRestoreRoundTripsACompanyDatabase() throws Exception {
		ServerDb.company("PRCOPIA", 2024).close();
		use("PRCOPIA_2024_1");
		String contacts = "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS ORDER BY TIPO,CODIGO";
		List<List<Object>> saved = rows(app.getConnection(), contacts);
		File copy = new File(dir, "PRCOPIA_2024_1.bd4");
		// The chooser handler is registered before the process starts, so it answers the chooser
		// when it opens.
		choose(copy);
		String output = taskOutput(app.getProcess("Backup"), () -> app.getProcess("Backup").confirm());
		// The size is reported in whole K, as length divided by 0x400 (1024) with integer
		// division: for example, 5000 bytes give 4 K.
		assertTrue(output.endsWith("Copia guardada en " + copy.getPath() + " (" + copy.length() / 0x400 + " K)\n"), output);

		// Changes made after the backup, which the restore must undo.
		exec(app.getConnection(), "UPDATE CONTACTOS SET NOMBREF='Cambiado'",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',2,'Cliente nuevo')");
		choose(copy);
		RecordEditorsTest.answer("Sí");
		app.getProcess("Restore").confirm();
		// The contacts match what they were before the backup.
		assertEquals(saved, rows(app.getConnection(), contacts));
		assertEquals(List.of(), app.errors);
		use(DB);
	}

	@Test
	void restoreRefusesWhatIsNotACopyAndADatabaseInUse() throws Exception {
		use(DB);
		// A zip holding only LEEME.txt is refused as not a copy.
		File other = zip("otra.bd4", "LEEME.txt");
		choose(other);
		assertEquals("'otra.bd4' no es una copia de seguridad de una base de datos.",
			assertThrows(SQLException.class, () -> app.getProcess("Restore").confirm()).getMessage());
		// A zip with these two entries gets past that check, and is then refused because the
		// second connection below keeps DB in use.
		File copy = zip("copia.bd4", "BD4.version", "PAGES.map");
		try (Connection user = app.openConnection(DB)) {
			choose(copy);
			RecordEditorsTest.answer("Sí");
			assertEquals("La base de datos " + DB + " está en uso: no se puede restaurar.",
				assertThrows(SQLException.class, () -> app.getProcess("Restore").confirm()).getMessage());
		}
		// The failed restores left the app working on DB.
		assertEquals(List.of(List.of(1)), rows(app.getConnection(), "SELECT CODIGO FROM CLIENTES"), "se sigue trabajando en la misma");
	}

	@Test
	void walQueryListsTheTransactionLogFiles() throws Exception {
		use(DB);
		File db = new File(DbPaths.resolveDbDir(DB)), wal = new File(db, "wal");
		wal.mkdir();
		// GregorianCalendar months start at 0, so 0 is the first month, as the expected report
		// text shows.
		long time = new GregorianCalendar(2025, 0, 15, 10, 30).getTimeInMillis();
		for (File f : new File[] { new File(db, "WAL.dat"), new File(wal, "WAL_0000000001.dat") }) {
			// The top-level file has 3000 bytes and the file in wal has 2048; the report prints 3
			// and 2, so 3000 bytes are not simply truncated to 2 K.
			Files.write(f.toPath(), new byte[f.getParentFile().equals(wal) ? 2048 : 3000]);
			f.setLastModified(time);
		}
		// The text of the report's first PDF page.
		String text = ReportLayoutTest.runToPdf(app.getReport("WalQuery"), null, new File(dir, "wal.pdf")).get(0);
		assertTrue(text.contains("Registro de transacción\n"), text);
		assertTrue(text.endsWith("Archivo\nFecha\nTamaño (K)\nWAL.dat\n15-01-2025 10:30:00\n3\nwal/WAL_0000000001.dat\n15-01-2025 10:30:00\n2\n"), text);
	}

	@Test
	void smeMemoryPrintsTheEditedNotesWithTheServersData() throws Exception {
		String text = printMemory("MemoriaPymes", "Las aplicaciones informáticas se amortizan en tres años.");
		assertTrue(text.contains("Memoria de PYMES\n"), text);
		// The company record built in connect has no DNICIF, so the NIF must come from the server;
		// 1.234,50 is entry 50's amount.
		assertTrue(text.contains("Empresa de prueba, con NIF B12345678.\n") && text.contains("1.234,50\n"), "datos del servidor");
		assertTrue(text.contains("4.1. Inmovilizado intangible\nLas aplicaciones informáticas se amortizan en tres años.\n"), "texto cambiado");
		assertTrue(text.contains("4.2. Inmovilizado material\nLos inmovilizados materiales se han valorado por su coste"), "texto inicial");
	}

	@Test
	void abridgedMemoryPrintsItsOwnReport() throws Exception {
		// A null note leaves 4.1 empty, so its initial text must be absent.
		String text = printMemory("MemoriaAbreviada", null);
		assertTrue(text.contains("Memoria abreviada\n") && text.contains("Empresa de prueba, con NIF B12345678.\n"), text);
		assertFalse(text.contains("4.1. Inmovilizado intangible\nComo norma general"), "texto borrado");
	}

	/** Opens the memoria of the code, sets the text of 4.1 and prints it to PDF; the text of all the pages. */
	private static String printMemory(String code, String intangible) throws Exception {
		use(DB);
		// Both memoria codes are cast to SmeMemoryAction here.
		SmeMemoryAction process = (SmeMemoryAction) app.getProcess(code);
		ReportJob job = app.getReport(code);
		File pdf = new File(dir, code + ".pdf");
		// The report is written to the PDF file on the calling thread, so the file is complete
		// when pdfPages reads it.
		job.setFileTarget(pdf.getPath(), "pdf");
		job.setDestinationValue("File");
		job.setThreaded(false);
		// Shows the process's host window, sets the 4.1 note and prints, all on the event thread.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			assertTrue(process.host.isVisible());
			process.notes.inmovilizadoIntangible.setObject(intangible);
			process.print();
		});
		assertEquals(List.of(), app.errors);
		// The pages' text is joined with no separator.
		return String.join("", ReportLayoutTest.pdfPages(pdf));
	}

	/** A zip file with empty entries of those names. */
	private static File zip(String name, String... entries) throws Exception {
		File file = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				// Each entry is opened and closed at once, so it is empty.
				out.putNextEntry(new ZipEntry(entry));
				out.closeEntry();
			}
		}
		return file;
	}

	/** The user picks this file in the next file chooser. */
	private static void choose(File file) {
		// Matches a JDialog whose first content component is a JFileChooser; approveSelection acts
		// like the user accepting the chosen file.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JFileChooser, w -> {
			JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Starts the process's background task, waits until it ends and returns its messages. */
	private static String taskOutput(BaseAction process, Executable start) throws Exception {
		// Frames already open are noted so the task's window can be told apart from them.
		List<JInternalFrame> before = find(app, JInternalFrame.class);
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(start));
		// The task window is the new, visible frame titled like the process and holding a text
		// area.
		JInternalFrame task = waitFor(() -> find(app, JInternalFrame.class).stream().filter(f -> !before.contains(f) && f.isVisible()
			&& f.getTitle().equals(process.getTitle()) && !find(f, JTextArea.class).isEmpty()).findFirst().orElse(null));
		// Waits until the window shows "Cerrar", which marks the end of the task.
		waitFor(() -> find(task, JButton.class).stream().anyMatch(b -> b.getText().equals("Cerrar")) ? task : null);
		String[] output = new String[1];
		// The text is read and the window disposed on the event thread.
		EventQueue.invokeAndWait(() -> {
			output[0] = find(task, JTextArea.class).get(0).getText();
			task.dispose();
		});
		assertEquals(List.of(), app.errors);
		return output[0];
	}

	private static <T> T waitFor(Callable<T> probe) throws Exception {
		// Polls up to 1000 times with 20 ms pauses, about 20 seconds plus the probes' own time; a
		// null result means not yet.
		for (int i = 0; i < 1000; i++) {
			List<T> result = new ArrayList<>();
			// The probe runs on the event thread; the list carries its result out of the lambda.
			EventQueue.invokeAndWait(() -> result.add(assertDoesNotThrow(probe::call)));
			if (result.get(0) != null)
				return result.get(0);
			Thread.sleep(20);
		}
		throw new AssertionError("Tiempo de espera agotado");
	}

	/**
	 * Searches depth first, including components nested in child containers.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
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
