/*
 * Exercises the forms of the "Principal" menu end to end against one company database created for
 * this class. createDatabase builds a single connection and App that every test shares, and
 * dropDatabase disposes the App and drops the database. Each test gets its form from
 * App.createForm and uses saveAndReread to insert a row through the first editor and load it
 * again. It then checks the stored columns with rows and the list with listedName, and deletes the
 * row so its table is empty again. The preferences test also starts main in a second JVM to see
 * the saved settings applied at start-up.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;
import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.ConnectionFactory;
import lib.util.ObjectHolder;
import lib.util.XDate;
import tax.TaxServices;

/**
 * The forms of the "Principal" menu made as AccountingFrame's createForm and createList lines make them, on a company
 * database of the bd4 stand-in: each saves a row through its editor, reads it back (also in its list) and deletes it.
 */
class PrincipalFormsTest {
	/**
	 * Name of the database created in createDatabase and dropped by name in dropDatabase.
	 */
	static final String DB = "PRI_2099_1";
	/**
	 * Directory where TaxServices.createKeys writes its files; both keystore tests read client.p12
	 * from it.
	 */
	static final File KEYS = new File("tax-keys").getAbsoluteFile();
	/**
	 * Shared by all tests and by rows, so each test must leave its tables as it found them.
	 */
	static Connection conn;
	static App app;

	/** The main window with AccountingFrame's lines for the codes of these forms. */
	static class App extends RecordEditorsTest.TestApp {
		@Override
		protected BaseFrame createForm(String formName) {
			// Only these six codes open a form; any other code gives null.
			return switch (formName) {
				case "FORMASPAGOT" -> new PaymentMethodTypesForm(this);
				case "MEMBRETES" -> new LetterheadsForm(this);
				case "MONEDAS" -> new CurrenciesForm(this);
				case "PAISES" -> new CountriesForm(this);
				case "PARKEYSTORE" -> new KeystoreSettingsForm(this);
				case "QUERYDEF" -> new QueryDefinitionsForm(this);
				default -> null;
			};
		}

		@Override
		protected ListDefinition createList(String listName) {
			// PARKEYSTORE has no entry here, so listedName is never called for it.
			return switch (listName) {
				case "FORMASPAGOT" -> PaymentMethodTypesForm.list(this);
				case "MEMBRETES" -> LetterheadsForm.list(this);
				case "MONEDAS" -> CurrenciesForm.list(this);
				case "PAISES" -> CountriesForm.list(this);
				case "QUERYDEF" -> QueryDefinitionsForm.list(this);
				default -> null;
			};
		}
	}

	@BeforeAll
	static void createDatabase() throws Exception {
		// Opens the connection the app, the editors and rows all work on.
		conn = TestDb.create(DB, "year");
		app = new App();
		app.connect(conn);
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		// The app is disposed and its connection closed before the DROP, which runs on a separate
		// connection whose URL names no database.
		app.dispose();
		conn.close();
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL")) {
			server.createStatement().executeUpdate("DROP DATABASE " + DB);
		}
	}

	static List<List<Object>> rows(String sql) throws SQLException {
		// Each row comes back as a list of column values, so the assertions compare it with nested
		// List.of values.
		return ServerDb.rows(conn, sql);
	}

	/** Saves a new row with the values (column, value...) through the window's first editor, then shows it read again. */
	static PanelBase saveAndReread(BaseFrame window, Object... values) throws Exception {
		PanelBase editor = editor(window, 0);
		// Clearing first makes sure no field keeps a value from a record shown earlier.
		editor.clear();
		fill(editor, values);
		editor.save();
		// Clearing and then moving to the first record reads the row back from the database, so
		// the callers' assertions check stored values rather than the values fill set.
		editor.clear();
		editor.first();
		return editor;
	}

	/** The name column of the first row of the menu code's list. */
	static Object listedName(String code) {
		// reload picks up rows saved since the list was last loaded.
		ColumnSet list = app.getTable(code).getColumns();
		list.reload();
		// Row 0 is the first listed record; column 1 is its second column.
		return list.table.getValueAt(0, 1);
	}

	@Test
	void paymentMethodTypesOnlyTheFiveTheProgramKnows() throws Exception {
		PanelBase types = saveAndReread(app.createForm("FORMASPAGOT"), "CODIGO", 5, "NOMBRE", "Contado");
		assertEquals("Contado", types.getRecord().get("NOMBRE"));
		assertEquals("Contado", listedName("FORMASPAGOT"));
		types.clear();
		fill(types, "CODIGO", 6, "NOMBRE", "Transferencia");
		// Code 6 is refused on save, so the table still holds only code 5.
		assertEquals("El tipo debe ser del 1 al 5: giro, recibo, reposición, pagaré o contado.",
			assertThrows(ValidationException.class, types::save).getMessage());
		// first() moves the editor back onto the stored code 5 row, so delete removes that row and
		// not the unsaved one.
		types.first();
		types.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM FORMASPAGOT"));
	}

	@Test
	void letterheads() throws Exception {
		PanelBase letterheads = saveAndReread(app.createForm("MEMBRETES"), "CODIGO", 1, "NOMBRE", "Principal", "MEMBRETN",
			"Empresa de prueba SL", "MEMBRETR", "Calle Mayor 1\n28001 Madrid");
		// The multi-line value is read back with its line break intact.
		assertEquals("Calle Mayor 1\n28001 Madrid", letterheads.getRecord().get("MEMBRETR"));
		assertEquals(List.of(List.of(1, "Principal", "Empresa de prueba SL")), rows("SELECT CODIGO,NOMBRE,MEMBRETN FROM MEMBRETES"));
		assertEquals("Principal", listedName("MEMBRETES"));
		letterheads.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM MEMBRETES"));
	}

	@Test
	void countries() throws Exception {
		PanelBase countries = saveAndReread(app.createForm("PAISES"), "CODIGO", "PT", "NOMBRE", "Portugal", "ALFA3", "PRT");
		assertEquals("PRT", countries.getRecord().get("ALFA3"));
		assertEquals(List.of(List.of("PT", "Portugal", "PRT")), rows("SELECT CODIGO,NOMBRE,ALFA3 FROM PAISES"));
		assertEquals("Portugal", listedName("PAISES"));
		countries.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM PAISES"));
	}

	@Test
	void currenciesWithTheirExchangeRates() throws Exception {
		BaseFrame window = app.createForm("MONEDAS");
		// The second editor of the currencies window holds the exchange rates of the current
		// currency.
		PanelBase currency = saveAndReread(window, "CODIGO", 2, "NOMBRE", "Dólar", "SIMBOLO", "USD"), rates = editor(window, 1);
		// The new company already has currency 1, so last() moves to the code 2 row just saved and
		// the rates below are stored under it.
		currency.last();
		for (int date : new int[] {20990101, 20990301}) {
			rates.clear();
			// Saves two rates on different dates, the earlier one being 1.085.
			fill(rates, "FECHA", new XDate(date), "CAMBIO", new BigDecimal(date == 20990101 ? "1.085" : "1.1"));
			rates.save();
		}
		ObjectHolder rate = new ObjectHolder(), since = new ObjectHolder();
		// The lookup date falls between the two rates, so loadRate returns the earlier rate and
		// fills since with the date that rate starts.
		ExchangeRateLoader.loadRate(conn, 2, new XDate(20990215), rate, since);
		// compareTo is used because BigDecimal.equals also compares scale.
		assertEquals(0, new BigDecimal("1.085").compareTo((BigDecimal)rate.getObject()), "el cambio vigente en esa fecha");
		assertEquals(new XDate(20990101), since.getObject());
		// Row 0 of the list is currency 1, not the currency saved here.
		assertEquals("Euro", listedName("MONEDAS"), "la moneda 1 de la empresa nueva");
		currency.delete();
		// Deleting currency 2 leaves currency 1 and also removes all of currency 2's rates in
		// CAMBIOS.
		assertEquals(List.of(List.of(1)), rows("SELECT CODIGO FROM MONEDAS"));
		assertEquals(List.of(), rows("SELECT MONEDA FROM CAMBIOS"));
	}

	@Test
	void keystoreWithItsPassword() throws Exception {
		TaxServices.createKeys(KEYS);
		byte[] p12 = Files.readAllBytes(new File(KEYS, "client.p12").toPath());
		// The password is stored as bytes, encoded as ISO-8859-1.
		byte[] password = TaxServices.PASSWORD.getBytes(StandardCharsets.ISO_8859_1);
		PanelBase keystore = saveAndReread(app.createForm("PARKEYSTORE"), "KEYSTORE", p12, "PASSWD", password, "PASSWSIG", true);
		assertArrayEquals(password, (byte[])keystore.getRecord().get("PASSWD"));
		List<Object> row = rows("SELECT CODIGO,KEYSTORE,PASSWD,PASSWSIG FROM PARKEYSTORE").get(0);
		// CODIGO 1 is assigned on save, and PASSWSIG keeps the true that was filled in.
		assertEquals(List.of(1, true), List.of(row.get(0), row.get(3)));
		assertArrayEquals(p12, (byte[])row.get(1));
		// Building a ClientIdentity from the stored bytes shows that the saved keystore and
		// password open together.
		assertNotNull(new ClientIdentity((byte[])row.get(1), (byte[])row.get(2)), "los envíos abren el certificado guardado");
		keystore.delete();
		assertEquals(List.of(), rows("SELECT CODIGO FROM PARKEYSTORE"));
	}

	@Test
	void keystoreRefusedWhenThePasswordDoesNotOpenIt() throws Exception {
		TaxServices.createKeys(KEYS);
		PanelBase keystore = editor(app.createForm("PARKEYSTORE"), 0);
		keystore.clear();
		// A password that is not the keystore's own, so save must refuse it.
		fill(keystore, "KEYSTORE", Files.readAllBytes(new File(KEYS, "client.p12").toPath()), "PASSWD", "otra".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(assertThrows(ValidationException.class, keystore::save).getMessage().startsWith("La contraseña no abre el certificado"));
		// The refused save leaves no row behind.
		assertEquals(List.of(), rows("SELECT CODIGO FROM PARKEYSTORE"));
	}

	@Test
	void queryDefinitionsWithColumnsReadByTheServer() throws Exception {
		QueryDefinitionsForm window = (QueryDefinitionsForm)app.createForm("QUERYDEF");
		// The statement has one "?" parameter, described by the parameters editor below.
		PanelBase query = saveAndReread(window, "CODIGO", 1, "NOMBRE", "Países", "SENTENCIA", "SELECT CODIGO,NOMBRE FROM PAISES WHERE CODIGO<>?");
		// The window's editors 1 to 3 are its detail panels: parameters, columns and users.
		PanelBase parameters = editor(window, 1), columns = editor(window, 2), users = editor(window, 3);
		parameters.clear();
		fill(parameters, "INDICE", 1, "NOMBRE", "Excluido", "DEFVAL", "ES");
		parameters.save();
		users.clear();
		fill(users, "USUARIO", "PEPE");
		users.save();
		// readColumns fills QUERYCOL from the statement's result columns, one row per column
		// numbered from 1.
		window.readColumns();
		assertEquals(List.of(List.of(1, "1", "CODIGO"), List.of(2, "2", "NOMBRE")), rows("SELECT INDICE,COLUMNA,NOMBRE FROM QUERYCOL ORDER BY INDICE"),
			"GET_QUERYDEF (QueryFetcher) guarda las columnas de la sentencia");
		assertEquals("CODIGO", columns.getRecord().get("NOMBRE"));
		// TIPO 1 and NULLS true were not filled in by the test, so save supplied them.
		assertEquals(List.of(List.of(1, "Excluido", 1, true, "ES")), rows("SELECT INDICE,NOMBRE,TIPO,NULLS,DEFVAL FROM QUERYPAR"));
		assertEquals("Países", listedName("QUERYDEF"));
		query.delete();
		// Deleting the query also empties its three detail tables; UNION ALL would return any row
		// left in any of them.
		assertEquals(List.of(), rows("SELECT CODIGO FROM QUERYDEF UNION ALL SELECT CODIGO FROM QUERYPAR UNION ALL SELECT CODIGO FROM QUERYCOL"
			+ " UNION ALL SELECT CODIGO FROM QUERYUSR"));
	}

	/** Font 14 and large icons saved in "Preferencias" are those of the program at its next start (main below, another JVM). */
	@Test
	void preferencesTakeEffectAtTheNextStart() throws Exception {
		PreferencesDialog dialog = new PreferencesDialog(app);
		// The handler runs once the dialog is shown: it picks size 14, ticks the first check box,
		// queues "Aceptar" for the question that follows, and presses the first tool button.
		RecordEditorsTest.whenShown(dialog::equals, w -> {
			AppContextTest.find(dialog, ComboField.class, f -> true).get(0).setObject(14);
			AppContextTest.find(dialog, CheckBox.class, f -> true).get(0).setChecked(true);
			RecordEditorsTest.answer("Aceptar");
			AppContextTest.find(dialog, ToolButton.class, b -> true).get(0).doClick();
		});
		dialog.showDialog();
		File output = File.createTempFile("start", ".txt");
		// Starts this class's main in a new JVM with the same class path and preferences root, so
		// it reads the preferences just saved; its output goes to a temporary file.
		Process start = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), PrincipalFormsTest.class.getName())
			.redirectErrorStream(true).redirectOutput(output).start();
		// Waits up to 60 seconds, then kills the process whether or not it has ended.
		start.waitFor(60, TimeUnit.SECONDS);
		start.destroyForcibly();
		output.deleteOnExit();
		// Removing the saved node keeps later runs from starting with these preferences.
		Preferences.userRoot().node("bd4/preferences").removeNode();
		String printed = Files.readString(output.toPath());
		// 24 is the icon width printed by main when large icons are set.
		assertTrue(printed.contains("Letra 14, iconos 24"), printed);
	}

	/** The program's start: prints the size of a label of the company selector and of the icons, and leaves. */
	public static void main(String[] args) throws Exception {
		// AccountingFrame.main runs on its own thread so this thread can go on to watch for the
		// company selector.
		new Thread(() -> AccountingFrame.main(args)).start();
		AccountingFrameTest.inSelector(s -> {
			System.out.println("Letra " + AppContextTest.find(s, JLabel.class, l -> l.getText().equals("Grupo:")).get(0).getFont().getSize()
				+ ", iconos " + Icons.SETTINGS.getIconWidth());
			s.cancel.doClick();
		});
	}
}
