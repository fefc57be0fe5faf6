/*
 * JUnit tests that drive the Personal menu's forms, card reports, lists and processes on one
 * company database, and check the results with SQL queries and printed PDF text. The App subclass
 * maps each menu code to the object the test needs. All tests share one connection, one window,
 * one SMTP server and one temporary directory, which openApp creates and closeApp releases. Rows
 * saved by one test stay in place for the others, so queries filter by code, and mail checks count
 * messages from a size taken before sending.
 */
package accounting;

import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;
import smtp.SmtpServer;

/**
 * The "Personal" menu made as AccountingFrame's lines make it, on a company database of the bd4 stand-in (NIVMOV 8:
 * codes of 4 digits): customers, suppliers, creditors, representatives and banks with their cards, bank reconciliation,
 * contacts (form, list and import) and the e-mail sending to contacts through the SMTP stand-in.
 */
class PersonalMenuTest {

	/**
	 * Opened once in openApp and used by both the app and the SQL checks; it is never reset
	 * between tests.
	 */
	static Connection conn;
	static App app;
	/**
	 * Started on port 0, so it takes a free port that tests read back with getPort; it keeps every
	 * message received during the run.
	 */
	static SmtpServer smtp;
	/**
	 * A static TempDir is created once for the class; it holds the printed PDFs and the CSV files
	 * to import.
	 */
	@TempDir
	static File dir;


	/** The main window with AccountingFrame's lines for the codes of this menu. */
	static class App extends RecordEditorsTest.TestApp {
		/**
		 * Handed to every form, report, process and list built below; it stays null until openApp
		 * sets it, so no factory method may run before then.
		 */
		AccountingParams session;
		/**
		 * Key of the last record passed to openForm; sendMail reads it to learn the code of the
		 * sending that the mail process opened.
		 */
		Record opened;

		/**
		 * Any code not in the switch yields null; the mail settings form is the only one built
		 * without the session.
		 */
		@Override
		protected BaseFrame createForm(String name) {
			return switch (name) {
				case "ACREEDORES" -> new CreditorsForm(this, session);
				case "BANCONCIL" -> new BankReconciliationForm(this, session);
				case "BANCOS" -> new BanksForm(this, session);
				case "CLIENTES" -> new CustomersForm(this, session);
				case "ConfigEnvioMail" -> new MailConfigForm(this);
				case "CONTACTOS" -> new ContactsForm(this, session);
				case "ENVIOMAIL" -> new MailSendingsForm(this, session);
				case "PROVEEDORES" -> new SuppliersForm(this, session);
				case "REPRESENTANTES" -> new RepresentativesForm(this, session);
				default -> null;
			};
		}

		/**
		 * Each card report and the contacts listing is built fresh on every call with the current
		 * session.
		 */
		@Override
		protected ReportJob createReport(String name) {
			return switch (name) {
				case "CONTACTOS" -> new ContactsReport(this, session, false);
				case "FichasAcreedores" -> new CreditorCardsReport(this, session);
				case "FichasBancos" -> new BankCardsReport(this, session);
				case "FichasClientes" -> new CustomerCardsReport(this, session);
				case "FichasProveedores" -> new SupplierCardsReport(this, session);
				case "FichasRepresentantes" -> new RepresentativeCardsReport(this, session);
				default -> null;
			};
		}

		@Override
		protected BaseAction createProcess(String name) {
			return switch (name) {
				case "ENVIOMAIL" -> new MailSendAction(this, session, false);
				case "ImportarPersonal" -> new ContactsImport(this, session);
				case "MailTest" -> new MailCheckAction(this);
				default -> null;
			};
		}

		/**
		 * The four partner codes share BankLookup.list, which is given the menu code to tell them
		 * apart.
		 */
		@Override
		protected ListDefinition createList(String name) {
			return switch (name) {
				case "ACREEDORES", "BANCOS", "CLIENTES", "PROVEEDORES" -> BankLookup.list(this, session, name);
				case "BANCONCIL" -> BankReconciliationForm.list(this, session);
				case "BancosRiesgos" -> BanksForm.list(this, session);
				case "CONTACTOS" -> ContactsForm.list(this, session);
				case "ENVIOMAIL" -> MailSendingsForm.list(this);
				case "REPRESENTANTES" -> RepresentativesForm.list(this, session);
				default -> null;
			};
		}

		/**
		 * The key is stored before delegating, so it is kept even if the superclass call fails.
		 */
		@Override
		public void openForm(String code, Record key) {
			opened = key;
			super.openForm(code, key);
		}
	}

	/**
	 * The SMTP server and database come first, and the app connects before the session is built.
	 * The company record lists its columns, but only CODIGO and NOMBRE get values.
	 */
	@BeforeAll
	static void openApp() throws Exception {
		smtp = new SmtpServer(0, null);
		conn = ServerDb.company("PERSONAL", 2025);
		app = new App();
		app.connect(conn);
		Record company = new Record("CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
			"PROVINCIA", "TELEFONOS", "FACETIPO", "TRIBCONFIG", "TRIBFECHA", "TBAIQR");
		company.set("CODIGO", 1);
		company.set("NOMBRE", "Empresa de prueba");
		app.session = new AccountingParams(conn, company);
	}

	/**
	 * Disposal runs on the event thread and invokeAndWait waits for it, so the window is gone
	 * before the connection closes.
	 */
	@AfterAll
	static void closeApp() throws Exception {
		smtp.close();
		EventQueue.invokeAndWait(app::dispose);
		conn.close();
	}

	static List<List<Object>> rows(String sql) throws SQLException {
		return ServerDb.rows(conn, sql);
	}

	/** Saves a new contact through the first editor of the menu code's form: its columns, then the partner table's. */
	static ContactsForm.Editor enter(String code, Object[] contact, Object... partner) throws Exception {
		ContactsForm.Editor editor = (ContactsForm.Editor)editor(app.createForm(code), 0);
		editor.clear();
		fill(editor, contact);
		// Partner arguments are read as name and value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < partner.length; i += 2)
			editor.partner.set((String)partner[i], partner[i + 1]);
		editor.save();
		return editor;
	}

	/** The text of the report of the menu code, printed to PDF for all codes. */
	static String print(String code) throws Exception {
		// The TIPO, DESDE and HASTA parameters are left unset, so every code is printed. The text
		// pieces are joined with no separator, and printing the same code twice overwrites its
		// PDF.
		return String.join("", ReportLayoutTest.runToPdf(app.getReport(code), new Record("TIPO", "DESDE", "HASTA"), new File(dir, code + ".pdf")));
	}

	// ---- Clientes ---------------------------------------------------------------------------------------------

	@Test
	void customersAreSavedWithTheirDataAndPrintedOnTheirCards() throws Exception {
		// Ana is saved with a country code, a payment method and an invoice e-mail; Luis is saved
		// with a name only.
		ContactsForm.Editor ana = enter("CLIENTES", new Object[] { "CODIGO", 2, "NOMBREF", "Ana García", "DNICIF", "12345678Z", "CODPAIS", "ES",
			"EMAIL", "ana@cliente.test", "CUENTA", "43000001" }, "FORMAPAGO", 1, "FACMAIL", "facturas@ana.test");
		// The same form's second editor is the bank accounts browser; it is filled after the
		// customer is saved, and the CLICUBAN check shows the account lands under customer 2.
		Browser accounts = (Browser)editor(ana.owner, 1);
		accounts.clear();
		fill(accounts, "CODIGO", 1, "IBAN", "ES9121000418450200051332");
		accounts.save();
		enter("CLIENTES", new Object[] { "CODIGO", 20, "NOMBREF", "Luis Pérez" });
		// PAIS is expected to be filled from CODPAIS ES as "España", and to be empty for Luis, who
		// has no country.
		assertEquals(List.of(List.of(2, "Ana García", "España"), List.of(20, "Luis Pérez", "")), rows("SELECT CODIGO,NOMBREF,COALESCE(PAIS,'')"
			+ " FROM CONTACTOS WHERE TIPO='C' AND CODIGO IN (2,20) ORDER BY CODIGO"));
		// MONEDA is 1 for both, although neither test row sets it. Luis's null FORMAPAGO shows as
		// -1 through COALESCE.
		assertEquals(List.of(List.of(2, 1, 1, "facturas@ana.test"), List.of(20, 1, -1, "")), rows("SELECT CODIGO,MONEDA,COALESCE(FORMAPAGO,-1),"
			+ "COALESCE(FACMAIL,'') FROM CLIENTES WHERE CODIGO IN (2,20) ORDER BY CODIGO"));
		assertEquals(List.of(List.of(2, 1, "ES9121000418450200051332")), rows("SELECT CLIENTE,CODIGO,IBAN FROM CLICUBAN"));
		String cards = print("FichasClientes");
		assertTrue(cards.contains("Fichas de clientes\n") && cards.contains("Ana García\n12345678Z\n") && cards.contains("Luis Pérez\n"), cards);
	}

	@Test
	void customerWithAWrongNifOrWithoutNameIsRefused() throws Exception {
		Object[] wrongNif = { "CODIGO", 30, "NOMBREF", "Mal NIF", "DNICIF", "12345678A" };
		// A bad Spanish NIF is refused by the database as an SQLException. A missing name fails
		// earlier, with a ValidationException.
		assertEquals("NIF erróneo: 12345678A", assertThrows(SQLException.class, () -> enter("CLIENTES", wrongNif)).getMessage());
		assertEquals("Falta el dato: Nombre",
			assertThrows(ValidationException.class, () -> enter("CLIENTES", new Object[] { "CODIGO", 30 })).getMessage());
		// MERGE keyed on CODIGO lets this line run again without a duplicate-key error.
		exec(conn, "MERGE INTO PAISES (CODIGO,NOMBRE) KEY (CODIGO) VALUES ('PT','Portugal')");
		enter("CLIENTES", new Object[] { "CODIGO", 30, "NOMBREF", "Cliente de Portugal", "CODPAIS", "PT", "DNICIF", "PT123456789" });
		enter("CLIENTES", new Object[] { "CODIGO", 31, "NOMBREF", "Con pasaporte", "TIPONIF", 3, "DNICIF", "X1234" });
		// Code 30 is accepted after both refusals, so the refused saves left no row behind.
		assertEquals(List.of(List.of(30), List.of(31)), rows("SELECT CODIGO FROM CLIENTES WHERE CODIGO>=30 ORDER BY CODIGO"),
			"sólo se comprueban los NIF españoles");
	}

	// ---- Proveedores, Acreedores, Representantes ---------------------------------------------------------------

	@Test
	void supplierIsSavedAndPrintedOnItsCards() throws Exception {
		enter("PROVEEDORES", new Object[] { "CODIGO", 2, "NOMBREF", "Suministros SA", "DNICIF", "87654321X" }, "RETENCION",
			new BigDecimal("15"), "RECC", true);
		// The 15 is stored with scale 2 as 15.00, and IVA is true although only RETENCION and RECC
		// were given.
		assertEquals(List.of(List.of(new BigDecimal("15.00"), true, true)), rows("SELECT RETENCION,IVA,RECC FROM PROVEEDORES WHERE CODIGO=2"));
		String cards = print("FichasProveedores");
		// "Proveedor Uno" is a supplier this test does not create, so the cards list contacts
		// already in the database as well.
		assertTrue(cards.contains("Proveedor Uno\n") && cards.contains("Suministros SA\n87654321X\n"), cards);
	}

	@Test
	void creditorIsSavedAndPrintedOnItsCards() throws Exception {
		enter("ACREEDORES", new Object[] { "CODIGO", 1, "NOMBREF", "Asesoría López" }, "IVA", false);
		assertEquals(List.of(List.of(1, false)), rows("SELECT CODIGO,IVA FROM ACREEDORES WHERE CODIGO=1"));
		assertTrue(print("FichasAcreedores").contains("Asesoría López\n"));
	}

	@Test
	void representativeIsSavedAndPrintedOnItsCards() throws Exception {
		enter("REPRESENTANTES", new Object[] { "CODIGO", 1, "NOMBREF", "Pedro Cobrador", "TELEFONO1", "600111222" });
		assertEquals(List.of(List.of(1)), rows("SELECT CODIGO FROM REPRESENTANTES"));
		String cards = print("FichasRepresentantes");
		assertTrue(cards.contains("Pedro Cobrador\n") && cards.contains("600111222\n"), cards);
		// The list is reloaded before it is read. Row 0, column 1 holds the name, since the count
		// check above shows this is the only representative.
		ColumnSet list = app.getTable("REPRESENTANTES").getColumns();
		list.reload();
		assertEquals("Pedro Cobrador", list.table.getValueAt(0, 1));
	}

	// ---- Bancos -------------------------------------------------------------------------------------------------

	@Test
	void bankIsSavedPrintedAndListedWithItsRisk() throws Exception {
		enter("BANCOS", new Object[] { "CODIGO", 2, "NOMBREF", "Banco Dos", "CUENTA", "57200001" }, "IBAN", "ES7921000813610123456789",
			"RACTUAL", new BigDecimal("5000"), "RDIAS", 30);
		assertEquals(List.of(List.of("ES7921000813610123456789", new BigDecimal("5000.00"), 30)),
			rows("SELECT IBAN,RACTUAL,RDIAS FROM BANCOS WHERE CODIGO=2"));
		String cards = print("FichasBancos");
		assertTrue(cards.contains("Banco Uno\n") && cards.contains("Banco Dos\n"), cards);
		ColumnSet risks = app.getTable("BancosRiesgos").getColumns();
		risks.reload();
		// The risk list's second row holds Banco Dos, with the amount formatted in Spanish style
		// as 5.000,00.
		assertEquals(List.of(2, "Banco Dos", "5.000,00", 30),
			List.of(risks.table.getValueAt(1, 0), risks.table.getValueAt(1, 1), risks.table.getValueAt(1, 2), risks.table.getValueAt(1, 3)));
	}

	@Test
	void reconciliationMarksThePostingOfTheSameAmountSideAndClosestDate() throws Exception {
		// Four postings on account 57200001: 501 debit 100 on 10-03, 502 debit 100 on 20-03, 503
		// credit 40 on 12-03, 504 credit 55 on 25-03. 502 is a second 100 debit placed farther
		// away, to test which one is chosen.
		exec(conn, "INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (501,'10-03-2025')", "INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (502,'20-03-2025')",
			"INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (503,'12-03-2025')", "INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (504,'25-03-2025')",
			"INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (501,1,'57200001',TRUE,100)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (502,1,'57200001',TRUE,100)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (503,1,'57200001',FALSE,40)",
			"INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (504,1,'57200001',FALSE,55)");
		BankReconciliationForm window = (BankReconciliationForm)app.createForm("BANCONCIL");
		Record bank = new Record("CODIGO");
		bank.set("CODIGO", 1);
		// Bank 1 must already exist, or the statement lines below would have no bank to belong to.
		assertTrue(window.bank.locate(bank));
		Object[][] statement = { { 1, 20250311, "100" }, { 2, 20250312, "-40" }, { 3, 20250301, "-55" }, { 4, 20250311, "40" } };
		for (Object[] line : statement) {
			// The lines editor is cleared before each fill, so each statement line is saved as a
			// new row.
			window.lines.clear();
			fill(window.lines, "CODIGO", line[0], "FECHA", new XDate((int)line[1]), "IMPORTE", new BigDecimal((String)line[2]));
			window.lines.save();
		}
		window.reconcile();
		assertEquals(List.of(List.of(1, 501, 1), List.of(2, 503, 1), List.of(3, 0, 0), List.of(4, 0, 0)),
			rows("SELECT CODIGO,COALESCE(ASIENTO,0),COALESCE(LINEA,0) FROM BANCONCIL WHERE BANCO=1 ORDER BY CODIGO"),
			"el ingreso con el apunte al debe más cercano; el cargo a 24 días y el ingreso sin apunte al debe quedan sin conciliar");
		assertEquals(List.of(List.of(501, true), List.of(502, false), List.of(503, true), List.of(504, false)),
			rows("SELECT ASIENTO,REPASO FROM APUNTES WHERE ASIENTO>500 ORDER BY ASIENTO"));
		// The account totals match the reconciled postings only: 100 on the debit side from 501
		// and 40 on the credit side from 503.
		assertEquals(List.of(List.of(new BigDecimal("100.00"), new BigDecimal("40.00"))), rows("SELECT RDEBE,RHABER FROM CUENTAS WHERE CODIGO='57200001'"));
	}

	// ---- Contactos ----------------------------------------------------------------------------------------------

	@Test
	void contactsFormKeepsThePartnerRowOfTheTypeAndTheListPrintsThem() throws Exception {
		// Saving a contact of type A also creates the matching ACREEDORES row under the same code.
		ContactsForm.Editor contact = enter("CONTACTOS", new Object[] { "TIPO", "A", "CODIGO", 50, "NOMBREF", "Gestoría Ruiz" });
		assertEquals(List.of(List.of(50)), rows("SELECT CODIGO FROM ACREEDORES WHERE CODIGO=50"));
		fill(contact, "CODIGO", 51);
		// The refusal comes at save time as an SQLException. undo then restores code 50, so the
		// later delete removes the saved contact.
		assertEquals("No se puede cambiar el tipo ni el código de un contacto.", assertThrows(SQLException.class, contact::save).getMessage());
		contact.undo();
		String text = print("CONTACTOS");
		assertTrue(text.contains("Listado de contactos\n") && text.contains("A\n50\nGestoría Ruiz\n") && text.contains("C\n1\nCliente Uno\n"), text);
		contact.delete();
		// Deleting the contact also removes its partner row.
		assertEquals(List.of(), rows("SELECT CODIGO FROM ACREEDORES WHERE CODIGO=50"));
	}

	@Test
	void contactsAreImportedFromAFile() throws Exception {
		File file = new File(dir, "contactos.csv");
		// The file is semicolon separated, and its header mixes upper and lower case. The blank
		// line is skipped and not counted. The line without a code gets the next free code, 61,
		// after 60.
		Files.writeString(file.toPath(), "codigo;nombref;DNICIF;Email;POBLACION\n60;Importado Uno;22222222J;uno@imp.test;Soria\n\n;Importado Dos;;;Teruel\n",
			StandardCharsets.UTF_8);
		ContactsImport process = startImport(file, "P");
		String[] shown = new String[1];
		// The answer must be armed before accept, because accept shows the message dialog while
		// the test waits.
		answerMessage(shown);
		process.dialog.accept();
		assertEquals("Contactos importados: 2", shown[0]);
		// TIPONIF is set to 1 on both rows, even on the one without a NIF.
		assertEquals(List.of(List.of(60, "Importado Uno", "22222222J", "uno@imp.test", "Soria", 1), List.of(61, "Importado Dos", "", "", "Teruel", 1)),
			rows("SELECT CODIGO,NOMBREF,COALESCE(DNICIF,''),COALESCE(EMAIL,''),POBLACION,TIPONIF FROM CONTACTOS WHERE TIPO='P' AND CODIGO>=60"
				+ " ORDER BY CODIGO"), "sin código, el siguiente");
		assertEquals(List.of(List.of(60), List.of(61)), rows("SELECT CODIGO FROM PROVEEDORES WHERE CODIGO>=60 ORDER BY CODIGO"), "con su fila de proveedor");
	}

	@Test
	void importRefusesUnknownColumnsAndLinesWithoutName() throws Exception {
		File file = new File(dir, "malos.csv");
		Files.writeString(file.toPath(), "NOMBREF;NIF\nUno;1\n", StandardCharsets.UTF_8);
		assertEquals("Columna desconocida en el fichero: NIF", assertThrows(SQLException.class, startImport(file, "R").dialog::accept).getMessage());
		Files.writeString(file.toPath(), "CODIGO;NOMBREF\n70;Bueno\n71;\n", StandardCharsets.UTF_8);
		assertEquals("Falta el nombre (NOMBREF) en la línea 3 del fichero.",
			assertThrows(SQLException.class, startImport(file, "R").dialog::accept).getMessage());
		// Code 70 was valid but is not stored either, so one bad line stops the whole import.
		assertEquals(List.of(), rows("SELECT CODIGO FROM CONTACTOS WHERE CODIGO IN (70,71)"), "no se importa ninguno");
	}

	/** The import process with the file and the type chosen, ready to accept. */
	private static ContactsImport startImport(File file, String type) throws Exception {
		// confirm runs on the event thread before the fields are set, so the dialog exists when
		// the file and type are written.
		ContactsImport process = (ContactsImport)app.getProcess("ImportarPersonal");
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			process.file.setObject(file.getPath());
			process.type.setObject(type);
		});
		return process;
	}

	/** The next message dialog is answered with its only button; its text goes to shown[0]. */
	private static void answerMessage(String[] shown) {
		// The match needs a JDialog whose first content component is a JOptionPane. Setting the
		// value to the first option closes the dialog, and the handler keeps its text.
		RecordEditorsTest.whenShown(w -> w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane, w -> {
			JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			shown[0] = pane.getMessage().toString();
			pane.setValue(pane.getOptions()[0]);
		});
	}

	// ---- Envío e-mail -------------------------------------------------------------------------------------------

	@Test
	void mailSettingsAreSavedAndTested() throws Exception {
		PanelBase settings = editor(app.createForm("ConfigEnvioMail"), 0);
		// first moves to the settings record, so the fill edits the single PARIVA row rather than
		// a new one.
		settings.first();
		fill(settings, "MAILFROM", "envios@empresa.test", "MAILSMTP", "127.0.0.1", "MAILPORT", smtp.getPort(), "MAILUSER", "envios",
			"MAILPASS", "clave".getBytes(StandardCharsets.ISO_8859_1));
		settings.save();
		assertEquals(List.of(List.of("envios@empresa.test", "127.0.0.1", smtp.getPort(), "envios")),
			rows("SELECT MAILFROM,MAILSMTP,MAILPORT,MAILUSER FROM PARIVA"));
		String[] shown = new String[1];
		answerMessage(shown);
		app.getProcess("MailTest").confirm();
		assertEquals("La configuración del envío de e-mail es correcta.", shown[0]);
		exec(conn, "UPDATE PARIVA SET MAILPORT=" + closedPort());
		// errors is cleared first, so after the test the list holds only the refused-connection
		// message and no dialog has to be answered.
		app.errors.clear();
		app.getProcess("MailTest").confirm();
		assertEquals(List.of("Connection refused"), app.errors);
	}

	@Test
	void mailingToTwoContactsReachesTheSmtpServer() throws Exception {
		configureMail(smtp.getPort());
		// Only messages past this count belong to this sending, because earlier tests leave theirs
		// on the server.
		int before = smtp.getMessages().size();
		Integer sending = sendMail("Aviso", "Cerramos el 15 de agosto.");
		List<SmtpServer.Message> mails = smtp.getMessages().subList(before, smtp.getMessages().size());
		assertEquals(List.of(List.of("marta@cliente.test"), List.of("jorge@proveedor.test")), mails.stream().map(SmtpServer.Message::to).toList());
		assertTrue(mails.stream().allMatch(m -> m.user().equals("envios") && m.data().contains("Subject: Aviso")));
		// One ENVIOMAILDIR row per chosen contact, keyed by type and code; ENVIADO marks each as
		// delivered.
		assertEquals(List.of(List.of("C", 40, true), List.of("P", 41, true)),
			rows("SELECT CONTIP,CONCOD,ENVIADO FROM ENVIOMAILDIR WHERE CODIGO=" + sending + " ORDER BY CONTIP"));
		assertEquals(List.of(List.of("envios@empresa.test", "")), rows("SELECT EMAIL,COALESCE(ERRORES,'') FROM ENVIOMAIL WHERE CODIGO=" + sending));
		// The process opens the new sending's record, and sendMail returned the code taken from
		// that opened key.
		assertEquals(sending, app.opened.get("CODIGO"), "se abre el registro del envío");
	}

	@Test
	void mailingThatCouldNotConnectIsSentLaterToThoseMissing() throws Exception {
		configureMail(closedPort());
		int before = smtp.getMessages().size();
		Integer sending = sendMail("Recordatorio", "Le esperamos.");
		// When the connection fails, the error is stored on the sending and both recipients stay
		// unsent.
		assertEquals(List.of(List.of("Connection refused")), rows("SELECT ERRORES FROM ENVIOMAIL WHERE CODIGO=" + sending));
		assertEquals(List.of(List.of(false), List.of(false)), rows("SELECT ENVIADO FROM ENVIOMAILDIR WHERE CODIGO=" + sending));
		configureMail(smtp.getPort());
		PanelBase register = editor(app.createForm("ENVIOMAIL"), 0);
		Record key = new Record("CODIGO");
		key.set("CODIGO", sending);
		register.locate(key);
		// Saving the located sending once the port works again sends it to the recipients still
		// unsent. That gives two new messages, each with the subject saved earlier, and ERRORES is
		// cleared.
		register.save();
		assertEquals(2, smtp.getMessages().size() - before);
		assertTrue(smtp.getMessages().get(before).data().contains("Subject: Recordatorio"), "el mensaje guardado");
		assertEquals(List.of(List.of(true), List.of(true)), rows("SELECT ENVIADO FROM ENVIOMAILDIR WHERE CODIGO=" + sending));
		assertNull(register.getRecord().get("ERRORES"));
	}

	/** Two contacts with e-mail and the company's mail settings, sending through that port. */
	private static void configureMail(int port) throws Exception {
		// MERGE keyed on type and code creates contacts C40 and P41 once and reuses them in both
		// mail tests.
		exec(conn, "UPDATE PARIVA SET MAILFROM='envios@empresa.test',MAILSMTP='127.0.0.1',MAILPORT=" + port + ",MAILUSER='envios'",
			"MERGE INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) KEY (TIPO,CODIGO) VALUES ('C',40,'Marta','marta@cliente.test')",
			"MERGE INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) KEY (TIPO,CODIGO) VALUES ('P',41,'Jorge','jorge@proveedor.test')");
		// The password is bound as a byte array through a prepared statement, not written into the
		// UPDATE text.
		try (PreparedStatement st = conn.prepareStatement("UPDATE PARIVA SET MAILPASS=?")) {
			st.setObject(1, "clave".getBytes(StandardCharsets.ISO_8859_1));
			st.executeUpdate();
		}
	}

	/** Sends the mail to contacts C40 and P41 through the process; the code of the sending. */
	private static Integer sendMail(String subject, String text) throws Exception {
		MailSendAction process = (MailSendAction)app.getProcess("ENVIOMAIL");
		// The whole dialog runs on the event thread. assertDoesNotThrow reports a failing accept
		// there instead of losing it inside invokeAndWait.
		EventQueue.invokeAndWait(() -> {
			process.confirm();
			// Rows are selected by code alone, adding each match to the table's selection.
			for (int i = 0; i < process.contacts.rows.size(); i++)
				if (List.of(40, 41).contains(process.contacts.rows.get(i).get("CODIGO")))
					process.contacts.table.addRowSelectionInterval(i, i);
			process.subject.setObject(subject);
			process.text.setObject(text);
			assertDoesNotThrow(() -> process.dialog.accept());
		});
		return (Integer)app.opened.get("CODIGO");
	}

	private static int closedPort() throws Exception {
		// Port 0 binds a free port; once the socket closes, nothing listens there, so connecting
		// to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
