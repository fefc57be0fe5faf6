/*
 * Drives the record editor windows directly: it calls PanelBase clear, save, search, first and
 * delete, then reads the tables back with plain SQL. @BeforeAll builds a year database DB and a
 * main database MAIN, plus a TestApp connected to the year one, and every test builds its window
 * on that app. The static conn is what rows() reads, so the test that works on the main database
 * swaps it together with the app connection and restores both. Refusals show up two ways: direct
 * editor calls throw, while a toolbar click sends the error to TestApp.errors.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * The record editors of the first commit's windows on a company database of the bd4 stand-in: each window
 * adds two rows, modifies one, searches and deletes one through its own editor class; the refusals of its
 * save/delete overrides reach the user as messages.
 */
class RecordEditorsTest {
	/**
	 * DB is the year database and MAIN the companies database; both are dropped by name after all
	 * tests.
	 */
	static final String DB = "UIA_2099_7", MAIN = "UIA";
	/**
	 * conn is the connection rows() queries; companyGroupsAssignCompanies points it at main and
	 * then back.
	 */
	static Connection conn, main;
	static AccountingParams params;
	static TestApp app;

	/** The main window with only what the windows use: the connection, the lists and the error display. */
	static class TestApp extends AppContext {
		/**
		 * Messages of every error passed to showError, in arrival order; tests read and remove the
		 * last one.
		 */
		final List<String> errors = new ArrayList<>();

		TestApp() {
			super("Pruebas");
		}

		@Override
		public void showError(Throwable error) {
			errors.add(error.getMessage());
		}

		@Override
		protected ListDefinition createList(String name) {
			// Only the TDIARIOS list is provided; any other name gives null.
			return name.equals("TDIARIOS") ? DiaryTypesWindow.list(this) : null;
		}

		@Override
		protected MenuBase createSource() {
			return null;
		}

		@Override
		protected BaseFrame createForm(String name) {
			return null;
		}

		@Override
		protected ReportJob createReport(String name) {
			return null;
		}

		@Override
		protected BaseAction createProcess(String name) {
			return null;
		}

		@Override
		public void loadRecords() {
		}

		@Override
		protected void reopen() {
		}

		@Override
		public String getCompanyCode() {
			// Matches the CODIGO 7 of the company record used to build params.
			return "7";
		}

		@Override
		public Object getKeys() {
			return null;
		}
	}

	@BeforeAll
	static void createDatabases() throws Exception {
		// The year database then gets the accounts that the retention and VAT types point to, a
		// bank, two clients and the period dates in PARCONT.
		conn = TestDb.create(DB, "year");
		Statement st = conn.createStatement();
		for (String sql : new String[] {
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('200','Inmovilizado intangible',3)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4751000','H.P. acreedora por retenciones',7)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4770000','H.P. IVA repercutido',7)",
			"INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('4720000','H.P. IVA soportado',7)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco uno')",
			"INSERT INTO BANCOS (CODIGO) VALUES (1)",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',10,'Cliente diez')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',11,'Cliente once')",
			"INSERT INTO CLIENTES (CODIGO) VALUES (10)",
			"INSERT INTO CLIENTES (CODIGO) VALUES (11)",
			"INSERT INTO PARCONT (CODIGO,NIVMOV,FECHA0,FECHA1,FECHA2,FECHA3,FECHA4,FECHA5,FECHA6,FECHA7,FECHA8,FECHA9,FECHA10,"
				+ "FECHA11,FECHA12,FECHA13) VALUES (1,7,'01-01-2099','31-01-2099','28-02-2099','31-03-2099','30-04-2099',"
				+ "'31-05-2099','30-06-2099','31-07-2099','31-08-2099','30-09-2099','31-10-2099','30-11-2099','31-12-2099','31-12-2099')",
			"UPDATE PARIVA SET IVAREPSPL='4770000',IVASOPSPL='4720000',BANCO=1"})
			st.executeUpdate(sql);
		// Commit the setup rows before any window starts reading them.
		conn.commit();
		main = TestDb.create(MAIN, "main");
		// Companies 1 and 2 are the ones companyGroupsAssignCompanies puts in a group, and company
		// 1 is the one companyDataUpdatesTheMainDatabase edits.
		main.createStatement().executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE,VRFTNUMINS) VALUES (1,'Empresa uno','1')");
		main.createStatement().executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE,VRFTNUMINS) VALUES (2,'Empresa dos','2')");
		main.commit();
		app = new TestApp();
		app.connect(conn);
		// Only CODIGO and NOMBRE are set; the other columns stay empty.
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
			"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 7);
		company.set("NOMBRE", "Empresa de prueba");
		params = new AccountingParams(conn, company);
	}

	@AfterAll
	static void dropDatabases() throws Exception {
		// Both connections are closed before the databases are dropped through a connection that
		// names no database.
		app.dispose();
		conn.close();
		main.close();
		try (Connection server = ConnectionFactory.connect("jdbc:bd4://", "DBA", "SQL")) {
			server.createStatement().executeUpdate("DROP DATABASE " + DB);
			server.createStatement().executeUpdate("DROP DATABASE " + MAIN);
		}
	}

	/**
	 * Reads every row of the query on whichever connection conn holds at that moment, column by
	 * column, keeping the driver's Java types.
	 */
	static List<List<Object>> rows(String sql) throws SQLException {
		List<List<Object>> rows = new ArrayList<>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next()) {
			List<Object> row = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.add(rs.getObject(i));
			rows.add(row);
		}
		return rows;
	}

	static PanelBase editor(BaseFrame window, int index) {
		// Index 0 is the window's main editor; two-level windows have their detail editor at index
		// 1.
		return PanelBase.editorsOf(window).get(index);
	}

	/** Fills the fields of the editor's record: column, value, column, value... */
	static void fill(PanelBase editor, Object... values) {
		// Values go to the record by column name. The array must alternate name and value, or
		// values[i + 1] runs past the end.
		for (int i = 0; i < values.length; i += 2)
			editor.getRecord().set((String)values[i], values[i + 1]);
	}

	/**
	 * When a window that passes the test is showing, runs the action on it in the event thread; a tick after it
	 * appears, once a message dialog has taken its initial value.
	 */
	static void whenShown(Predicate<Window> which, Consumer<Window> action) {
		// Windows already matched once; the action waits for the second sighting.
		Set<Window> seen = new HashSet<>();
		// A Swing Timer fires on the event thread every 20 ms, so both the check and the action
		// run there.
		Timer timer = new Timer(20, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && which.test(w) && !seen.add(w)) {
					// Stopping before the action makes it run at most once.
					timer.stop();
					action.accept(w);
					return;
				}
		});
		timer.start();
	}

	/** Answers with the button the next message dialog (Dialogs) that offers it, as the user would. */
	static void answer(String button) {
		// Matches a JDialog whose first content component is a JOptionPane that lists the button
		// among its options. setValue then sets that button as the pane's chosen value.
		whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0)
			instanceof JOptionPane pane && List.of(pane.getOptions()).contains(button),
			w -> ((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).setValue(button));
	}

	/**
	 * The common job: insert two rows, modify the second, find it by a search field, delete the first; the
	 * table keeps the second row, modified. The key is the first column of the rows.
	 */
	static void addModifySearchDelete(PanelBase editor, String table, Object[] first, Object[] second, Object[] modified,
		Object[] search) throws Exception {
		// Starts from an empty record so that no values from the record shown before carry into
		// the first new row.
		editor.clear();
		fill(editor, first);
		editor.save();
		editor.clear();
		fill(editor, second);
		editor.save();
		// There is no clear here: the modified values apply to the second record, which is still
		// current after its save.
		fill(editor, modified);
		editor.save();
		editor.clear();
		fill(editor, search);
		// Every caller picks search values that match only the second row.
		editor.search();
		String key = (String)first[0];
		// toString compares the keys whatever Java type the record holds them in.
		assertEquals(second[1].toString(), editor.getRecord().get(key).toString());
		// first goes back to the first row, the one inserted first, which is deleted next.
		editor.first();
		editor.delete();
		// The table must end with a single row: the second key with the modified column's value,
		// both compared as strings.
		assertEquals(List.of(List.of(second[1].toString(), modified[1].toString())),
			rows("SELECT " + key + "," + modified[0] + " FROM " + table).stream().map(r -> List.of(r.get(0).toString(),
				r.get(1).toString())).toList(), table);
	}

	@Test
	void diaryTypesRefuseTypeOne() throws Exception {
		DiaryTypesWindow window = new DiaryTypesWindow(app);
		PanelBase editor = editor(window, 0);
		// Type 1, General, already exists in the new database, as the final row check shows.
		editor.clear();
		fill(editor, "CODIGO", 2, "NOMBRE", "Ventas");
		editor.save();
		editor.clear();
		fill(editor, "CODIGO", 3, "NOMBRE", "Compras");
		editor.save();
		fill(editor, "NOMBRE", "Compras y gastos");
		editor.save();
		editor.clear();
		// Searching the name Compras lands on code 3 even though its name is now Compras y gastos.
		fill(editor, "NOMBRE", "Compras");
		editor.search();
		assertEquals(3, editor.getRecord().get("CODIGO"));
		// previous steps back to code 2, which is then deleted.
		editor.previous();
		assertEquals(2, editor.getRecord().get("CODIGO"));
		editor.delete();
		assertEquals(List.of(List.of(1, "General"), List.of(3, "Compras y gastos")), rows("SELECT CODIGO,NOMBRE FROM TDIARIOS ORDER BY CODIGO"));
		editor.first();
		fill(editor, "NOMBRE", "Otro");
		// Saving through the toolbar button sends the refusal to showError, so the message is read
		// from app.errors; the direct delete below throws instead.
		RecordToolBar bar = (RecordToolBar)((JMenuBar)window.getRootPane().getJMenuBar()).getComponent(0);
		bar.saveButton.doClick();
		assertEquals("No se puede modificar el tipo de diario 1 porque es el general.", app.errors.remove(app.errors.size() - 1));
		// undo restores the stored record before the delete is tried.
		editor.undo();
		SQLException refused = assertThrows(SQLException.class, editor::delete);
		assertEquals("No se puede borrar el tipo de diario 1 porque es el general.", refused.getMessage());
		// Neither refusal changed the row.
		assertEquals("General", rows("SELECT NOMBRE FROM TDIARIOS WHERE CODIGO=1").get(0).get(0));
	}

	@Test
	void paymentMethodsRefuseEmptyName() throws Exception {
		PaymentMethodsForm window = new PaymentMethodsForm(app);
		PanelBase editor = editor(window, 0);
		// Code 2 is renamed Giro a 30 días and found by the text 30; code 1 is deleted, which
		// leaves code 2.
		addModifySearchDelete(editor, "FORMASPAGO", new Object[] {"CODIGO", 1, "NOMBRE", "Contado", "TIPO", 5},
			new Object[] {"CODIGO", 2, "NOMBRE", "Giro 30 días", "TIPO", 1}, new Object[] {"NOMBRE", "Giro a 30 días"},
			new Object[] {"NOMBRE", "30"});
		editor.clear();
		fill(editor, "CODIGO", 3);
		// A code without NOMBRE fails validation, and the message names the field by its label.
		ValidationException refused = assertThrows(ValidationException.class, editor::save);
		assertEquals("Falta el dato: Nombre", refused.getMessage());
		// Points client 10 at method 2, the only one left after the delete above.
		conn.createStatement().executeUpdate("UPDATE CLIENTES SET FORMAPAGO=2 WHERE CODIGO=10");
		// The collections module needs the params built in setup; its browser editor saves
		// receipts.
		PanelBase receipts = new CollectionsModule(app, params).browser;
		receipts.clear();
		fill(receipts, "CLIENTE", 10, "FECHAVEN", new XDate(20990228), "FECHADOC", new XDate(20990201), "DOCUMENTO", "F-1",
			"IMPORTE", new BigDecimal("50.00"), "FORMAPAGO", 2);
		receipts.save();
		// The saved receipt shows up as one PAGOSPDT row: contact type C, code 10, amount 50.00.
		assertEquals(List.of(List.of("C", 10, new BigDecimal("50.00"))), rows("SELECT CONTIP,CONCOD,IMPORTE FROM PAGOSPDT"),
			"el cobro se guarda con CALL FRM_COBROS (Receipt), que suma su importe al pendiente del cliente");
	}

	@Test
	void ivaSeriesKeepTheirCodes() throws Exception {
		for (String code : new String[] {"IVASREP", "IVASSOP"}) {
			PanelBase series = editor(new IvaSopDialog(app, params, code, "Series de IVA"), 0);
			// Issued series (IVASREP) use register V and received series (IVASSOP) use C.
			String register = code.equals("IVASREP") ? "V" : "C";
			// Series are keyed by string codes A and B and found by searching CODIGO B. After each
			// round only B remains, with INMUEBLE T.
			addModifySearchDelete(series, code, new Object[] {"CODIGO", "A", "NOMBRE", "General", "TIPOFAC", "N", "TIPOREG", register,
				"TIPOPER", "N"}, new Object[] {"CODIGO", "B", "NOMBRE", "Alquileres", "TIPOFAC", "N", "TIPOREG", register, "TIPOPER", "N",
				"INMUEBLE", "A"}, new Object[] {"INMUEBLE", "T"}, new Object[] {"CODIGO", "B"});
		}
		// A new dialog on IVASREP, whose first record is B, the only one left, so the update lands
		// there.
		PanelBase issued = editor(new IvaSopDialog(app, params, "IVASREP", "Series de IVA repercutido"), 0);
		issued.first();
		fill(issued, "IVA369", "X");
		issued.save();
		assertEquals(List.of(List.of("B", "X")), rows("SELECT CODIGO,IVA369 FROM IVASREP"));
	}

	@Test
	void logosAndTaxTypes() throws Exception {
		PanelBase logos = editor(new LogosForm(app), 0);
		// The decoded bytes go into IMAGEN of both rows and must come back byte for byte.
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==");
		addModifySearchDelete(logos, "LOGOTIPOS", new Object[] {"CODIGO", 1, "NOMBRE", "Azul", "IMAGEN", png},
			new Object[] {"CODIGO", 2, "NOMBRE", "Rojo", "IMAGEN", png}, new Object[] {"NOMBRE", "Rojo oscuro"},
			new Object[] {"NOMBRE", "Rojo"});
		assertArrayEquals(png, (byte[])rows("SELECT IMAGEN FROM LOGOTIPOS").get(0).get(0));
		PanelBase taxes = editor(new TaxTypesForm(app), 0);
		taxes.clear();
		// Tax type codes are strings: 02 is added, renamed, found by its code and deleted.
		fill(taxes, "CODIGO", "02", "NOMBRE", "IPSI", "OBSERV", "Ceuta y Melilla");
		taxes.save();
		fill(taxes, "NOMBRE", "IPSI Ceuta");
		taxes.save();
		taxes.clear();
		fill(taxes, "CODIGO", "02");
		taxes.search();
		assertEquals("IPSI Ceuta", taxes.getRecord().get("NOMBRE"));
		taxes.delete();
		// Only the 01 row the new database already holds remains.
		assertEquals(List.of(List.of("01", "IVA")), rows("SELECT CODIGO,NOMBRE FROM TAXTYPES"), "el 01 de una empresa nueva");
	}

	@Test
	void classificationTypesWithTheirClients() throws Exception {
		// Editor 0 edits TIPOSCLI and editor 1 edits the clients of the type that is current.
		ClassificationTypesWindow window = new ClassificationTypesWindow(app, "CLIENTES", null);
		PanelBase types = editor(window, 0), clients = editor(window, 1);
		addModifySearchDelete(types, "TIPOSCLI", new Object[] {"CODIGO", "1", "NOMBRE", "Mayoristas"},
			new Object[] {"CODIGO", "2", "NOMBRE", "Minoristas"}, new Object[] {"NOMBRE", "Minoristas locales"},
			new Object[] {"NOMBRE", "locales"});
		// After the shared job the current type is 2, as the CLITIPOS check below shows, so both
		// clients are saved under it.
		for (int client : new int[] {10, 11}) {
			clients.clear();
			fill(clients, "CLIENTE", client);
			clients.save();
		}
		// The detail table's current row is the last client saved; L0.NOMBREF carries the
		// contact's name.
		assertEquals("Cliente once", window.tipoDetalle.getTable().getCurrentRecord().get("L0.NOMBREF"));
		clients.first();
		// Deleting the first detail row removes client 10 and leaves the pair (2, 11).
		clients.delete();
		assertEquals(List.of(List.of(2, 11)), rows("SELECT TIPO,CLIENTE FROM CLITIPOS"));
		clients.clear();
		// Client 99 has no CLIENTES or CONTACTOS row, so the save is refused.
		fill(clients, "CLIENTE", 99);
		assertThrows(ValidationException.class, clients::save, "no existe el cliente 99");
	}

	@Test
	void companyGroupsAssignCompanies() throws Exception {
		// Both the window and rows() read through the app's connection and conn, so both switch to
		// main and are put back at the end.
		app.connect(main);
		Connection year = conn;
		conn = main;
		CompanyGroupsWindow window = new CompanyGroupsWindow(app);
		PanelBase groups = editor(window, 0), companies = editor(window, 1);
		addModifySearchDelete(groups, "GEMPRESAS", new Object[] {"CODIGO", 1, "NOMBRE", "Norte"},
			new Object[] {"CODIGO", 2, "NOMBRE", "Sur"}, new Object[] {"NOMBRE", "Sur y levante"},
			new Object[] {"NOMBRE", "Sur"});
		// Both companies get GRUPO 2, the group that is current.
		for (int company : new int[] {1, 2}) {
			companies.clear();
			fill(companies, "CODIGO", company);
			companies.save();
		}
		assertEquals(List.of(List.of(1, 2), List.of(2, 2)), rows("SELECT CODIGO,GRUPO FROM EMPRESAS ORDER BY CODIGO"));
		companies.first();
		// Deleting a detail row clears GRUPO and keeps the company row. Arrays.asList is used
		// because List.of rejects null elements.
		companies.delete();
		assertEquals(List.of(java.util.Arrays.asList(1, null), List.of(2, 2)), rows("SELECT CODIGO,GRUPO FROM EMPRESAS ORDER BY CODIGO"));
		conn = year;
		app.connect(year);
	}

	@Test
	void balancesAndTheirEpigraphs() throws Exception {
		BalancesWindow window = new BalancesWindow(app);
		PanelBase balances = editor(window, 0), epigraphs = editor(window, 1);
		// Balance 2 remains, renamed Pymes 2008, and the epigraph editor works under it.
		addModifySearchDelete(balances, "BALANCES", new Object[] {"CODIGO", 1, "NOMBRE", "Abreviado", "GRUPO1", "Activo"},
			new Object[] {"CODIGO", 2, "NOMBRE", "Pymes", "GRUPO1", "Activo", "GRUPO2", "Pasivo"},
			new Object[] {"NOMBRE", "Pymes 2008"}, new Object[] {"NOMBRE", "Pymes"});
		epigraphs.clear();
		// Epigraphs are saved with GRUPO 1 even though only EPIGRAFE, LINEA, TIPO and NOMBRE are
		// filled.
		fill(epigraphs, "EPIGRAFE", "A", "LINEA", 1, "TIPO", "A", "NOMBRE", "Activo no corriente");
		epigraphs.save();
		epigraphs.clear();
		fill(epigraphs, "EPIGRAFE", "A.1", "LINEA", 2, "TIPO", "C", "NOMBRE", "Inmovilizado");
		epigraphs.save();
		// Assigning account 200 to A.1 directly in SQL makes the change of A.1 to type F be
		// refused with the message below.
		conn.createStatement().executeUpdate("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (2,'1','A.1','200')");
		fill(epigraphs, "TIPO", "F");
		SQLException refused = assertThrows(SQLException.class, epigraphs::save);
		assertEquals("El epígrafe tiene cuentas asignadas, por tanto, debería ser de tipo 'cuenta'", refused.getMessage());
		epigraphs.undo();
		// After undo the current epigraph is A.1. Deleting it also removes its BALEPICU row, as
		// the two checks show.
		epigraphs.delete();
		assertEquals(List.of(List.of("A", "A", "1")), rows("SELECT EPIGRAFE,TIPO,GRUPO FROM BALANEPI"));
		assertEquals(List.of(), rows("SELECT CUENTA FROM BALEPICU"));
		epigraphs.clear();
		fill(epigraphs, "EPIGRAFE", "B", "LINEA", 3, "TIPO", "A", "NOMBRE", "Activo corriente");
		epigraphs.save();
		// The epigraph list, opened with an empty record, shows A and B of balance 2 with the
		// balance name, and column 3 of row 1 holds Activo.
		ListDefinition list = BalancesWindow.epigraphList(app);
		ListConfig shown = list.open(new Record());
		assertEquals(List.of("A", "B"), shown.rows.stream().map(r -> r.get("EPIGRAFE")).toList());
		assertEquals("Pymes 2008", shown.rows.get(1).get("BALANCES.NOMBRE"));
		assertEquals("Activo", shown.table.getValueAt(1, 3));
		shown.table.setRowSelectionInterval(1, 1);
		// accept takes the selected row B; copyFrom then writes its EPIGRAFE into the TextField
		// stored under that name.
		list.accept();
		Record fields = new Record();
		TextField epigraph = new TextField(10);
		fields.put("EPIGRAFE", epigraph);
		fields.copyFrom(list.getRecord());
		assertEquals("B", epigraph.getText());
	}

	@Test
	void retentionAndVatTypesCheckTheirAccounts() throws Exception {
		PanelBase retentions = editor(new RetentionTypesWindow(app, params), 0);
		addModifySearchDelete(retentions, "TIPOSRET", new Object[] {"CODIGO", 1, "NOMBRE", "Profesionales", "PORCENT",
			new BigDecimal("15.00"), "CUENTA", "4751000"}, new Object[] {"CODIGO", 2, "NOMBRE", "Alquileres", "PORCENT",
			new BigDecimal("19.00"), "CUENTA", "4751000"}, new Object[] {"NOMBRE", "Arrendamientos"},
			new Object[] {"NOMBRE", "Arrenda"});
		// 4759999 is not one of the accounts created in setup, so the save is refused.
		fill(retentions, "CUENTA", "4759999");
		assertThrows(ValidationException.class, retentions::save, "la cuenta no existe");
		PanelBase rates = editor(new IvaTypesForm(app, params), 0);
		Object[] accounts = {"CIVAR", "4770000", "CIVAS", "4720000", "CRECR", "4770000", "CRECS", "4720000"};
		// IVA types 1 and 2 already exist. Each is found by code, given the setup accounts and a
		// REQUIV of 0.00 or 1.40, then saved.
		for (int code = 1; code <= 2; code++) {
			rates.clear();
			fill(rates, "CODIGO", code);
			rates.search();
			fill(rates, accounts);
			fill(rates, "REQUIV", new BigDecimal(code == 1 ? "0.00" : "1.40"));
			rates.save();
		}
		rates.clear();
		fill(rates, "CODIGO", 1);
		rates.search();
		// Type 1 comes from the new database with a 21.00 percentage.
		assertEquals(new BigDecimal("21.00"), rates.getRecord().getDecimal("PORCENT"));
		assertThrows(DbException.class, rates::delete, "los tipos de IVA no se borran");
		// stripTrailingZeros and toPlainString turn 0.00 into 0 and 1.40 into 1.4, whatever scale
		// the column returns.
		assertEquals(List.of(List.of(1, "0"), List.of(2, "1.4")), rows("SELECT CODIGO,REQUIV FROM IVATIPOS WHERE CODIGO<3 ORDER BY CODIGO")
			.stream().map(r -> List.of(r.get(0), ((BigDecimal)r.get(1)).stripTrailingZeros().toPlainString())).toList());
	}

	@Test
	void companyDataUpdatesTheMainDatabase() throws Exception {
		// A separate TestApp opens its own connection to DB by name with null credentials, and is
		// closed and disposed at the end.
		TestApp window = new TestApp();
		window.setCredentials(null, null);
		window.connect(window.openConnection(DB));
		// The columns are loaded from the main database's row for company 1.
		Record company = new Record(("CODIGO,NOMBRE,DNICIF,CODPAIS,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,TELEFONOS,FACETIPO,"
			+ "TRIBCONFIG,TRIBFECHA,VRFTNUMINS,VRFTFECHAFIN,SIIAUTO,SIIDIAS,TBAIALTA,TBAIBAJA,TBAIQR,TBAIEPILROE").split(","));
		ResultSet rs = main.createStatement().executeQuery("SELECT * FROM EMPRESAS WHERE CODIGO=1");
		rs.next();
		company.load(rs);
		CompanyDataDialog process = new CompanyDataDialog(window, company);
		// After confirm, process.dialog holds the fields edited below.
		process.confirm();
		Record fields = process.dialog.getRecord();
		fields.set("CODPAIS", "XX");
		// The unknown country XX is refused; clearing CODPAIS lets the next accept pass.
		assertThrows(ValidationException.class, process.dialog::accept, "no existe el país XX");
		fields.set("CODPAIS", null);
		fields.set("NOMBRE", "Empresa uno S.L.");
		fields.set("TRIBCONFIG", 1);
		// Armed before accept because the question appears while accept runs; the timer then picks
		// Sí on the event thread.
		answer("Sí");
		process.dialog.accept();
		rs = main.createStatement().executeQuery("SELECT NOMBRE,TRIBCONFIG,TRIBFECHA FROM EMPRESAS WHERE CODIGO=1");
		rs.next();
		// Setting TRIBCONFIG to 1 and confirming writes the new name, 1 and today's date (new
		// XDate()) to EMPRESAS in the main database.
		assertEquals(List.of("Empresa uno S.L.", 1, new XDate()), List.of(rs.getObject(1), rs.getObject(2), rs.getObject(3)),
			"al activar el envío tributario se anota la fecha");
		window.closeConnection();
		window.dispose();
	}
}
