/*
 * Tests the start path and the company and year procedures of the main database, all against the
 * bd4 JDBC server as user DBA with password SQL. The first test builds CONT through
 * AccountingSchema, then runs CompanySelector.select on a worker thread while the test thread
 * fills in and clicks the window on the event thread. The window is kept in the shared static
 * selector field, which the helpers read. The other two tests call CREAR_EMPRESA, CREAR_EJERCICIO,
 * BORRAR_EJERCICIO, BORRAR_EMPRESA and IMPORTAR_BD directly and check the year databases and
 * folders they leave.
 */
package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import bd4.jdbc.ConnectionFactory;
import lib.util.XDate;
import org.junit.jupiter.api.Test;

/**
 * The start path and the companies and years of the main database CONT: a new installation's CONT built by
 * AccountingSchema, the company selector creating companies and years through their procedures, the new year's copy,
 * the deletions and the import of a database.
 */
class CompaniesTest {


	/**
	 * Set by the first test once the window is showing; click, selectRow and listed read it, so
	 * they only work after that point.
	 */
	private static CompanySelector selector;

	/** Clicks the selector's button in the event thread, as the user does. */
	private static void click(JButton button) throws Exception {
		// invokeAndWait returns only after the button's handler has run, so the assertions that
		// follow see its effects.
		EventQueue.invokeAndWait(button::doClick);
	}

	private static void selectRow(int row) throws Exception {
		EventQueue.invokeAndWait(() -> selector.table.setRowSelectionInterval(row, row));
	}

	/**
	 * Copies the first three model columns of each row, for example [1, "Prueba", 2027], in the
	 * order the selector shows them.
	 */
	private static List<List<Object>> listed() {
		List<List<Object>> rows = new java.util.ArrayList<>();
		for (int i = 0; i < selector.model.getRowCount(); i++)
			rows.add(List.of(selector.model.getValueAt(i, 0), selector.model.getValueAt(i, 1), selector.model.getValueAt(i, 2)));
		return rows;
	}

	private static boolean exists(String database) {
		// Deleting a year or a company is expected to remove this directory under
		// DbPaths.baseDir().
		return new File(DbPaths.baseDir() + database).isDirectory();
	}

	/** Removes what an earlier run left. */
	static void drop(String... databases) throws SQLException {
		// Connects with no database in the URL, so DROP DATABASE can name any database.
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL")) {
			for (String db : databases)
				try {
					// Each drop has its own try, so a database that is absent does not stop the
					// drops after it.
					exec(server, "DROP DATABASE " + db);
				} catch (SQLException e) {
					// no existía
				}
		}
	}

	@Test
	void startCreatesTheMainDatabaseAndTheSelectorItsCompanies() throws Exception {
		// Starting without CONT makes the assertions on an empty EMPRESAS table and on the first
		// company code hold on every run.
		drop("CONT_2026_1", "CONT_2027_1", "CONT_2026_2", "CONT");
		RecordEditorsTest.TestApp app = new RecordEditorsTest.TestApp();
		app.setCredentials(null, null);
		SystemGuard guard = new SystemGuard(app);
		guard.begin();
		Connection conn = app.openConnection("CONT");
		// update closes the connection it is given, which the next assertion checks, so CONT is
		// opened again for the rest of the test.
		new AccountingSchema(app).update(conn, "SQL");
		assertTrue(conn.isClosed(), "la actualización cierra la conexión");
		Connection cont = app.openConnection("CONT");
		assertEquals(List.of(List.of("8.4.6")), rows(cont, "SELECT NOMBRE FROM VERSION"));
		// EMPRESAS is still empty; the query passes only if the columns TRIBCONFIG and VRFTNUMINS
		// exist.
		assertEquals(List.of(), rows(cont, "SELECT TRIBCONFIG,VRFTNUMINS FROM EMPRESAS"), "EMPRESAS con la configuración tributaria");

		// select waits for the user's choice, so it runs off the test thread while the test drives
		// the window; an SQLException becomes an AssertionError, and that makes chosen.get fail.
		CompletableFuture<Record> chosen = CompletableFuture.supplyAsync(() -> {
			try {
				return CompanySelector.select(app, cont, true);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		});
		// Polls until a CompanySelector window is showing.
		selector = AppContextTest.waitFor(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof CompanySelector
			&& w.isShowing()).map(w -> (CompanySelector) w).findFirst().orElse(null));
		// Opened with the third argument true, the cancel button reads "Salir".
		assertEquals("Salir", selector.cancel.getText());
		String[] message = new String[1];
		// Answers the next JOptionPane dialog with "Aceptar" and keeps its message, so the modal
		// message box does not hold up the click that raises it.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponentCount() > 0
			&& d.getContentPane().getComponent(0) instanceof JOptionPane,
			w -> {
				JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				message[0] = (String) pane.getMessage();
				pane.setValue("Aceptar");
			});
		// The name field is still empty here, so newCompany only shows a message and creates no
		// company.
		click(selector.newCompany);
		assertEquals("Falta el nombre de la empresa nueva.", message[0]);
		assertEquals(List.of(), rows(cont, "SELECT CODIGO FROM EMPRESAS"));

		// Swing fields are set on the event thread, like every other change this test makes to the
		// window.
		EventQueue.invokeAndWait(() -> {
			selector.name.setText("Prueba");
			selector.year.setObject(2026);
		});
		click(selector.newCompany);
		EventQueue.invokeAndWait(() -> selector.name.setText("Segunda"));
		click(selector.newCompany);
		// Row 0 is company 1 ("Prueba"), so newYear adds 2027 to that company.
		selectRow(0);
		EventQueue.invokeAndWait(() -> selector.year.setObject(2027));
		click(selector.newYear);
		// Within a company the years are listed newest first: Prueba 2027 comes before Prueba
		// 2026, and Segunda follows.
		assertEquals(List.of(List.of(1, "Prueba", 2027), List.of(1, "Prueba", 2026), List.of(2, "Segunda", 2026)), listed());
		// Each company and year created gives the current user DBA a row in ACCESOS.
		assertEquals(List.of(List.of(1, 2026, "DBA"), List.of(1, 2027, "DBA"), List.of(2, 2026, "DBA")),
			rows(cont, "SELECT EMPRESA,ANYO,USUARIO FROM ACCESOS ORDER BY EMPRESA,ANYO"));
		// Row 1 is Prueba 2026, so accepting returns company 1 with year 2026.
		selectRow(1);
		click(selector.accept);
		Record record = chosen.get(60, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(List.of(1, "Prueba", 2026, ""), List.of(record.get("CODIGO"), record.get("NOMBRE"), record.get("ANYO"),
			record.get("EBUSQUEDA")));
		// Called with two NULLs, ACCESOS_ULTIMO returns the company and year accepted last, here 1
		// and 2026.
		assertEquals(List.of(List.of(1, 2026)), rows(cont, "CALL ACCESOS_ULTIMO (NULL,NULL)"), "el último acceso se anota");
		guard.end();

		// Year databases are named after the main database, the year and the company: company 1,
		// year 2026 gives CONT_2026_1.
		try (Connection year = app.openConnection("CONT_2026_1")) {
			// A database that is already at the program's version is left open by runUpgrade.
			new SchemaUpgrades(app).runUpgrade(year, "SQL");
			assertFalse(year.isClosed(), "ya está en la versión del programa");
			AccountingParams params = new AccountingParams(year, record);
			// Period 0 is the first day of the year and period 13 is the last, so for 2026 they
			// are 01-01-2026 and 31-12-2026.
			assertEquals(List.of(8, new XDate(20260101), new XDate(20261231)), List.of(params.getMovementLevel(), params.periodDate(0),
				params.periodDate(13)));
		}
		// With AccountingHelpSite set, showing the "Pro_Backup" topic opens exactly one internal
		// frame titled "Ayuda - Pruebas".
		app.setHelpSite(new AccountingHelpSite());
		EventQueue.invokeAndWait(() -> assertDoesNotThrow(() -> app.showHelp("Pro_Backup")));
		assertEquals(1, AppContextTest.find(app, javax.swing.JInternalFrame.class, f -> f.getTitle().equals("Ayuda - Pruebas")).size());
		cont.close();
		app.dispose();
	}

	@Test
	void aNewYearKeepsAllButTheEntriesAndDeletionsRemoveTheFolders() throws Exception {
		drop("ANY_2025_1", "ANY_2028_1");
		try (Connection main = TestDb.create("ANY", "main")) {
			assertEquals(List.of(List.of("Creando tablas..."), List.of("Datos iniciales..."), List.of("Creada la empresa 1: ANY_2025_1")),
				rows(main, "CALL CREAR_EMPRESA (NULL,'Años',2025)"));
			try (Connection old = ConnectionFactory.connect("jdbc:bd4://ANY_2025_1", "DBA", "SQL")) {
				// Seeds the 2025 year with an account that has sums, one entry with a line, and a
				// second period date and a lock date, so the copy can be checked for what it keeps
				// and what it resets.
				exec(old, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,DEBE3,HABERANT) VALUES ('5720','Bancos',4,100,50)",
					"INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO) VALUES (1,'15-03-2025',1)",
					"INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,1,'5720',TRUE,100)",
					"UPDATE PARCONT SET FECHA2='28-02-2025',FECHABLOQ='31-01-2025'");
			}
			// A second user, so the test can check that accesses are copied for every user.
			exec(main, "INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (1,2025,'ANA')");
			// A year needs an earlier year to copy from; 2025 is the company's only year, so
			// nothing is earlier.
			SQLException none = assertThrows(SQLException.class, () -> rows(main, "CALL CREAR_EJERCICIO (1,2025)"));
			assertEquals("La empresa 1 no tiene ningún ejercicio anterior a 2025.", none.getMessage());
			// 2028 is built from 2025, even though the years in between are missing.
			rows(main, "CALL CREAR_EJERCICIO (1,2028)");
			try (Connection next = ConnectionFactory.connect("jdbc:bd4://ANY_2028_1", "DBA", "SQL")) {
				// The account is copied with its sums DEBE3 and HABERANT reset to zero at scale 2.
				assertEquals(List.of(List.of("Bancos", BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2))),
					rows(next, "SELECT NOMBRE,DEBE3,HABERANT FROM CUENTAS WHERE CODIGO='5720'"), "el plan de cuentas, sin sumas");
				assertEquals(List.of(List.of("General")), rows(next, "SELECT NOMBRE FROM TDIARIOS"));
				assertEquals(List.of(), rows(next, "SELECT CODIGO FROM ASIENTOS"), "los asientos son de cada ejercicio");
				// The dates move to the new year: 28-02-2025 becomes 29-02-2028, since 2028 is a
				// leap year, and the lock date is cleared.
				assertEquals(List.of(List.of(new XDate(20280101), new XDate(20280229), new XDate(20281231))),
					rows(next, "SELECT FECHA0,FECHA2,FECHA13 FROM PARCONT WHERE FECHABLOQ IS NULL"), "fechas del nuevo año, sin bloqueo");
				assertEquals(List.of(List.of("8.4.8")), rows(next, "SELECT NOMBRE FROM VERSION"));
			}
			// Both users, ANA and DBA, get access to 2028 as they had to 2025.
			assertEquals(List.of(List.of(2025, "ANA"), List.of(2025, "DBA"), List.of(2028, "ANA"), List.of(2028, "DBA")),
				rows(main, "SELECT ANYO,USUARIO FROM ACCESOS ORDER BY ANYO,USUARIO"));

			// Deleting the year removes its folder and its BDDATOS row, and leaves 2025.
			rows(main, "CALL BORRAR_EJERCICIO (1,2028)");
			assertFalse(exists("ANY_2028_1"));
			assertEquals(List.of(List.of(2025)), rows(main, "SELECT ANYO FROM BDDATOS"));
			// While this connection to the company's year is open, BORRAR_EMPRESA fails; once it
			// is closed, the same call succeeds.
			try (Connection inUse = ConnectionFactory.connect("jdbc:bd4://ANY_2025_1", "DBA", "SQL")) {
				assertThrows(SQLException.class, () -> rows(main, "CALL BORRAR_EMPRESA (1)"), "base de datos en uso");
			}
			rows(main, "CALL BORRAR_EMPRESA (1)");
			assertFalse(exists("ANY_2025_1"));
			assertEquals(List.of(), rows(main, "SELECT CODIGO FROM EMPRESAS"));
		}
	}

	@Test
	void importsADatabaseAsAYearOfACompany() throws Exception {
		drop("IMP_2024_3");
		// The source database has the year schema; its PARCONT dates are in 2024 and it holds a
		// bank contact with its BANCOS row.
		try (Connection source = TestDb.create("IMPORTADA", "year")) {
			exec(source, "INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,"
				+ "FECHA11,FECHA12,FECHA13) VALUES (1,8,'01-01-2024','31-01-2024','29-02-2024','31-03-2024','30-04-2024','31-05-2024',"
				+ "'30-06-2024','31-07-2024','31-08-2024','30-09-2024','31-10-2024','30-11-2024','31-12-2024','31-12-2024')",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco')", "INSERT INTO BANCOS (CODIGO) VALUES (1)");
		}
		try (Connection main = TestDb.create("IMP", "main")) {
			// Company 3 is registered directly, with no year database, for the import to attach
			// one to.
			exec(main, "INSERT INTO EMPRESAS (CODIGO,NOMBRE,VRFTNUMINS) VALUES (3,'Importada','')");
			// The imported year becomes IMP_2024_3: the main database name, the year 2024 found in
			// the source's PARCONT dates, and company 3; DBA is given access to it.
			rows(main, "CALL IMPORTAR_BD ('schema-year.sql',3,'IMPORTADA')");
			assertEquals(List.of(List.of(3, 2024, "DBA")), rows(main, "SELECT EMPRESA,ANYO,USUARIO FROM ACCESOS"));
			try (Connection imported = ConnectionFactory.connect("jdbc:bd4://IMP_2024_3", "DBA", "SQL")) {
				assertEquals(List.of(List.of("Banco")), rows(imported, "SELECT NOMBREF FROM CONTACTOS"));
				// Bank 2 has no CONTACTOS row, so the insert is refused, which shows the foreign
				// keys are in force after the copied data.
				SQLException orphan = assertThrows(SQLException.class, () -> exec(imported, "INSERT INTO BANCOS (CODIGO) VALUES (2)"));
				assertTrue(orphan.getMessage().contains("CONTACTOS"), "las claves ajenas del guion van tras los datos copiados");
			}
		}
	}
}
