/*
 * Drives the whole AccountingFrame from the company selector to its windows. Each test drops the
 * databases it is about to recreate and builds the frame through CompletableFuture.supplyAsync, so
 * the test thread stays free to fill the selector through inSelector. The frame is taken from the
 * future only after accept is clicked. The Frame subclass diverts every error the window would
 * show into the static errors list. That list is never cleared, so a check compares its size
 * before and after an action instead of reading it whole. Database state is then checked with
 * ServerDb.rows.
 */
package accounting;

import static accounting.RecordEditorsTest.editor;
import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import bd4.jdbc.ConnectionFactory;
import lib.util.SystemInfo;
import lib.util.XDate;
import org.junit.jupiter.api.Test;

/**
 * The program as users start it: AccountingFrame on an empty folder creates CONT, the company selector creates the
 * first company, the window shows its menus, every code of its four factories creates its class, and a change of
 * year shows the other year without the menu items revoked to the company.
 */
class AccountingFrameTest {

	/** The errors the window shows, which the test collects instead of their dialog. */
	static final List<String> errors = new ArrayList<>();

	static class Frame extends AccountingFrame {
		Frame() {
			super(null, null, null);
		}

		Frame(String user) {
			super("127.0.0.1:5000", user, user);
		}

		/**
		 * Keeps only the text SystemInfo.messageOf gives, so the test sees the message without
		 * having to dismiss a dialog.
		 */
		@Override
		public void showError(Throwable error) {
			errors.add(SystemInfo.messageOf(error));
		}
	}

	/** The selector that shows next; the action runs on it in the event thread. */
	static void inSelector(java.util.function.Consumer<CompanySelector> action) throws Exception {
		// waitFor polls on the event thread for the first visible CompanySelector, up to 500 times
		// with 20 ms sleeps. The action then runs through invokeAndWait, so Swing fields and
		// buttons are touched on the event thread, and an exception in the action reaches the
		// test.
		CompanySelector selector = AppContextTest.waitFor(() -> List.of(Window.getWindows()).stream()
			.filter(w -> w instanceof CompanySelector && w.isShowing()).map(w -> (CompanySelector) w).findFirst().orElse(null));
		EventQueue.invokeAndWait(() -> action.accept(selector));
	}

	/** The codes of each factory of AccountingFrame, read from its source: method name, codes. */
	private static Map<String, List<String>> factoryCodes() throws Exception {
		// The path resolves against the working directory, so the source is only found when the
		// tests run from a folder beside src.
		String source = Files.readString(Path.of("../src/main/java/accounting/AccountingFrame.java"));
		Map<String, List<String>> codes = new LinkedHashMap<>();
		for (String factory : new String[] {"createForm", "createReport", "createProcess", "createList"}) {
			// Each factory's body runs from the first " name(String" to the first "default ->"
			// after it. If either text is missing, indexOf gives -1 and substring throws before
			// any code is listed.
			String body = source.substring(source.indexOf(" " + factory + "(String"));
			body = body.substring(0, body.indexOf("default ->"));
			List<String> list = new ArrayList<>();
			for (Matcher m = Pattern.compile("case \"([^\"]+)\"").matcher(body); m.find();)
				list.add(m.group(1));
			codes.put(factory, list);
		}
		return codes;
	}

	/**
	 * Walks nested submenus depth first. It skips the null entries getItem returns for separators,
	 * so labels of every level end up in one flat list.
	 */
	static List<String> items(JMenu menu) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu sub)
				labels.addAll(items(sub));
			else if (item != null)
				labels.add(item.getText());
		}
		return labels;
	}

	@Test
	void startsOnAnEmptyFolderAndEveryMenuCodeCreatesItsClass() throws Exception {
		// Removes the year databases and CONT left by an earlier run, so the selector opens with
		// no company.
		CompaniesTest.drop("CONT_2026_1", "CONT_2027_1", "CONT");
		CompletableFuture<AccountingFrame> started = CompletableFuture.supplyAsync(Frame::new);
		// Makes company Prueba for 2026, adds year 2027 and accepts row 1. The title check below
		// shows that row 1 is 2026, and the later change of year picks 2027 at row 0.
		inSelector(s -> {
			s.name.setText("Prueba");
			s.year.setObject(2026);
			s.newCompany.doClick();
			s.year.setObject(2027);
			s.newYear.doClick();
			s.table.setRowSelectionInterval(1, 1);
			s.accept.doClick();
		});
		AccountingFrame frame = started.get(60, TimeUnit.SECONDS);
		assertEquals("Contabilidad : 2026 : Prueba", frame.getTitle());
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			menus.add(frame.getJMenuBar().getMenu(i).getText());
		assertEquals(List.of("Principal", "Contable", "IVA", "Cobros", "Pagos", "Personal"), menus);

		Map<String, List<String>> codes = factoryCodes();
		// This total guards the parsing in factoryCodes. If the source layout changes, or cases
		// are added or removed, the count fails before any code is tried.
		assertEquals(255, codes.values().stream().mapToInt(List::size).sum(), "los case de las cuatro fábricas");
		List<String> failed = new ArrayList<>();
		// Every creation runs in one invokeAndWait call, and failures are gathered rather than
		// thrown, so a single run reports each failing code with its factory.
		EventQueue.invokeAndWait(() -> codes.forEach((factory, list) -> {
			// These two are left out here and created at the end, once TRIBCONFIG has been set to
			// 1 and then to 2.
			for (String code : list.stream().filter(c -> !c.matches("TbaiEnviar|VrftEnviar")).toList()) // cada uno en su modo tributario
				try {
					Object created = switch (factory) {
						case "createForm" -> frame.createForm(code);
						case "createReport" -> frame.createReport(code);
						case "createProcess" -> frame.createProcess(code);
						default -> frame.createList(code);
					};
					// Only errors collected after this point count against the code, that is,
					// errors from opening and disposing a BaseFrame.
					int shown = errors.size();
					if (created == null)
						failed.add(factory + " " + code + ": null");
					else if (created instanceof BaseFrame form) {
						form.open();
						form.dispose();
					}
					if (errors.size() > shown)
						failed.add(factory + " " + code + ": " + errors.subList(shown, errors.size()));
				} catch (AssertionError | Exception e) {
					failed.add(factory + " " + code + ": " + e);
				}
		}));
		assertEquals(List.of(), failed);

		// Writes straight into CONT a permission profile that revokes F:MONEDAS, and sets
		// TRIBCONFIG of company 1. The check after it shows that Monedas is still in the menu
		// until the year changes.
		try (Connection cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL")) {
			exec(cont, "INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES ('1','Prueba')", "INSERT INTO MENPERMISOSREV (CODIGO,MENU) VALUES ('1','F:MONEDAS')",
				"UPDATE EMPRESAS SET TRIBCONFIG=1 WHERE CODIGO=1");
		}
		assertTrue(items(frame.getJMenuBar().getMenu(0)).contains("Monedas"));
		// Uses invokeLater because invokeAndWait would not return until confirm does. That would
		// keep the test thread from reaching inSelector to accept the selector that confirm shows.
		EventQueue.invokeLater(() -> frame.getProcess("CambioEjercicio").confirm());
		inSelector(s -> {
			s.table.setRowSelectionInterval(0, 0);
			s.accept.doClick();
		});
		// Polls until the title names 2027, since the year changes on the event thread after
		// accept.
		AppContextTest.waitFor(() -> frame.getTitle().contains("2027") ? frame : null);
		assertEquals("Contabilidad : 2027 : Prueba", frame.getTitle());
		assertFalse(items(frame.getJMenuBar().getMenu(0)).contains("Monedas"), "revocada a la empresa");
		// With TRIBCONFIG 1 only VrftEnviar is checked. TRIBCONFIG is then set to 2 and the
		// session rebuilt from the open connection, so TbaiEnviar is tried under the new setting
		// without another change of year.
		EventQueue.invokeAndWait(() -> assertNotNull(frame.createProcess("VrftEnviar"), "en modo VERI*FACTU"));
		try (Connection cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL")) {
			exec(cont, "UPDATE EMPRESAS SET TRIBCONFIG=2 WHERE CODIGO=1");
		}
		frame.session = new AccountingParams(frame.getConnection());
		EventQueue.invokeAndWait(() -> assertNotNull(frame.createProcess("TbaiEnviar"), "en modo TicketBAI"));
		frame.closeConnection();
		EventQueue.invokeAndWait(frame::dispose);
	}

	/**
	 * A company just made through the selector holds what its code takes for granted (journal 1, currency 1, the rows
	 * of PARIVA and PARCYP): with no row added by hand an entry, a customer, the VAT and mail settings, an issued and a
	 * received invoice and the realization of the invoice's collection are saved through the program's windows.
	 */
	@Test
	void aNewCompanyWorksThroughItsWindowsWithNoRowsAddedByHand() throws Exception {
		CompaniesTest.drop("CONT_2026_1", "CONT");
		CompletableFuture<AccountingFrame> started = CompletableFuture.supplyAsync(Frame::new);
		inSelector(s -> {
			s.name.setText("Nueva");
			s.year.setObject(2026);
			s.newCompany.doClick();
			s.accept.doClick();
		});
		AccountingFrame frame = started.get(60, TimeUnit.SECONDS);
		Connection con = frame.getConnection();
		// Saves each account on a cleared panel, so fields of the previous code don't carry over.
		// The six-digit-and-longer codes are the ones the entry and invoices below post to.
		PanelBase accounts = editor(frame.createForm("CUENTAS"), 0);
		for (String code : ("4 43 430 4300 43000001 40 400 4000 40000001 47 472 4720 47200000 477 4770 47700000 57 572 5720 57200001"
				+ " 6 60 600 6000 60000001 7 70 700 7000 70000001").split(" ")) {
			accounts.clear();
			fill(accounts, "CODIGO", code, "NOMBRE", "Cuenta " + code);
			accounts.save();
		}
		BaseFrame entries = frame.createForm("ASIENTOS");
		PanelBase entry = editor(entries, 0), lines = editor(entries, 1);
		entry.clear();
		// The header is saved first and the lines after it. The account 57200001 goes to the debit
		// side because it starts with "57", and 55500000 to the credit side, 100 each. The check
		// then expects journal 1 and totals of 100.00 on both sides without either being set.
		fill(entry, "FECHA", new XDate(20260115));
		entry.save();
		for (String account : new String[] {"57200001", "55500000"}) {
			lines.clear();
			fill(lines, "CUENTA", account, "ESDEBE", account.startsWith("57"), "VALOR", new BigDecimal("100"));
			lines.save();
		}
		entry.clear();
		assertEquals(List.of(List.of(1, new BigDecimal("100.00"), new BigDecimal("100.00"))), rows(con, "SELECT DIARIO,DEBE,HABER FROM ASIENTOS"));

		PanelBase methods = editor(frame.createForm("FORMASPAGO"), 0);
		methods.clear();
		fill(methods, "CODIGO", 1, "NOMBRE", "Contado", "TIPO", 5);
		methods.save();
		for (String code : new String[] {"CLIENTES", "PROVEEDORES"}) { // abierta desde el menú, sin Limpiar: con sus valores por defecto
			EventQueue.invokeAndWait(() -> frame.openForm(code, null));
			// The window openForm just showed is the selected BaseFrame. Its first editor is a
			// ContactsForm.Editor, whose partner record takes the payment method.
			ContactsForm.Editor subject = (ContactsForm.Editor) editor(AppContextTest.find(frame, BaseFrame.class, BaseFrame::isSelected).get(0), 0);
			fill(subject, "CODIGO", 1, "NOMBREF", code, "CUENTA", code.equals("CLIENTES") ? "43000001" : "40000001");
			subject.partner.set("FORMAPAGO", 1);
			subject.save();
		}
		assertEquals(List.of(List.of(1, 1)), rows(con, "SELECT CODIGO,MONEDA FROM CLIENTES"), "en la moneda 1");
		// first() loads the row a new company already has in PARIVA, rather than clearing. Each
		// form changes one field, and all three values land in that same PARIVA row, next to
		// TAXTYPE 01.
		for (String code : new String[] {"ConfigIvaRep", "ConfigIvaSop", "ConfigEnvioMail"}) {
			PanelBase settings = editor(frame.createForm(code), 0);
			settings.first();
			fill(settings, code.equals("ConfigIvaRep") ? "PORRET" : code.equals("ConfigIvaSop") ? "DEDUCIBLE" : "MAILFROM",
				code.equals("ConfigIvaRep") ? new BigDecimal("15") : code.equals("ConfigIvaSop") ? new BigDecimal("90") : "envios@nueva.test");
			settings.save();
		}
		assertEquals(List.of(List.of(new BigDecimal("15"), new BigDecimal("90.00"), "envios@nueva.test", "01")),
			rows(con, "SELECT PORRET,DEDUCIBLE,MAILFROM,TAXTYPE FROM PARIVA"), "con el tipo de impuesto 01 IVA");
		PanelBase types = editor(frame.createForm("IVATIPOS"), 0);
		types.first();
		// The first IVATIPOS row already exists with PORCENT 21.00. Its four accounts are filled
		// with the 477 and 472 accounts created above.
		assertEquals(new BigDecimal("21.00"), types.getRecord().getDecimal("PORCENT"), "los cinco tipos de una empresa nueva");
		fill(types, "CIVAR", "47700000", "CIVAS", "47200000", "CRECR", "47700000", "CRECS", "47200000");
		types.save();
		for (String code : new String[] {"IVASREP", "IVASSOP"}) {
			PanelBase series = editor(frame.createForm(code), 0);
			series.clear();
			fill(series, "CODIGO", "A", "NOMBRE", "General", "TIPOFAC", "N", "TIPOREG", code.equals("IVASREP") ? "V" : "C", "TIPOPER", "N");
			series.save();
		}
		// Both registers get the same invoice: series A, number 1, base 100 at 21 with VAT 21.
		// Only the counter account differs, 70000001 for issued and 60000001 for received. The
		// "Registrar asiento" box is ticked so saving posts an entry.
		for (VatForm invoice : new VatForm[] {((IssuedVatForm) frame.createForm("IVAREP")).ivaForm, ((SuppliedVatWindow) frame.createForm("IVASOP")).ivaForm}) {
			invoice.clear();
			SuppliedVatWindowTest.fill(invoice, "ANYO", 2026, "SERIE", "A", "NUMERO", 1, "CONCOD", 1, "FECHAREG", new XDate(20260210),
				"FECHADOC", new XDate(20260210), "DOCUMENTO", "F-1", "IVABIM1", new BigDecimal("100"), "IVAPOR1", new BigDecimal("21"),
				"IVAIMP1", new BigDecimal("21"));
			invoice.conceptoCod.checkValue(false);
			invoice.contrapartida.setObject(invoice instanceof IssuedVatForm.Form ? "70000001" : "60000001");
			AppContextTest.find(invoice.getPanel(), CheckBox.class, c -> c.getText().equals("Registrar asiento")).get(0).setSelected(true);
			SuppliedVatWindowTest.saveWithPayments(invoice);
		}
		// El asiento de cada factura, con la contrapartida de la cabecera por el total de las bases; guardarla otra vez lo conserva.
		String posted = "[[2, 43000001, true, 121.00], [2, 70000001, false, 100.00], [2, 47700000, false, 21.00], "
			+ "[3, 40000001, false, 121.00], [3, 60000001, true, 100.00], [3, 47200000, true, 21.00]]";
		// Entry 1 is the manual one, excluded by ASIENTO>1. Entry 2 debits customer 43000001 with
		// 121.00, which is 100 of base plus 21 of VAT. It credits 70000001 with 100.00 and
		// 47700000 with 21.00. Entry 3 mirrors it for the supplier, with 40000001 on the credit
		// side.
		assertEquals(posted, rows(con, "SELECT ASIENTO,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO>1 ORDER BY ASIENTO,LINEA").toString());
		assertNotNull(rows(con, "SELECT HORAREG FROM IVAREP").get(0).get(0), "la hora de registro de la factura emitida");
		VatForm issued = ((IssuedVatForm) frame.createForm("IVAREP")).ivaForm;
		// Reopens the issued invoice and saves it twice with a new document number: first
		// normally, then with false. Both times the six lines of the entries must stay as they
		// were.
		issued.first();
		fill(issued, "DOCUMENTO", "F-1B");
		SuppliedVatWindowTest.saveWithPayments(issued);
		assertEquals(posted, rows(con, "SELECT ASIENTO,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO>1 ORDER BY ASIENTO,LINEA").toString());
		fill(issued, "DOCUMENTO", "F-1C"); // sin Actualizar asiento: el asiento queda y el desglose también
		SuppliedVatWindowTest.saveWithPayments(issued, false);
		assertEquals(posted, rows(con, "SELECT ASIENTO,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO>1 ORDER BY ASIENTO,LINEA").toString());
		assertEquals(List.of(List.of("70000001", new BigDecimal("100.00"))), rows(con, "SELECT CUENTA,IMPORTE FROM IVADREP"));
		// The collection for 121.00 with code 1 comes from saving the issued invoice with its
		// payments.
		assertEquals(List.of(List.of(1, new BigDecimal("121.00"))), rows(con, "SELECT CODIGO,IMPORTE FROM COBROS"));
		// confirm opens the realization dialog. Its record gets collection 1, a date and no
		// posting, and "Aceptar" is queued before accept so the confirmation it asks for is
		// answered. The collection then expects SITUACION "2" and the payment date.
		BaseAction realization = frame.getProcess("CobrosRealizar");
		realization.confirm();
		realization.dialog.getRecord().set("COBRO", 1);
		realization.dialog.getRecord().set("FECHA", new XDate(20260301));
		realization.dialog.getRecord().set("CONTABILIZAR", false);
		RecordEditorsTest.answer("Aceptar");
		realization.dialog.accept();
		assertEquals(List.of(List.of("2", new XDate(20260301))), rows(con, "SELECT SITUACION,FECHAPAG FROM COBROS"));
		frame.closeConnection();
		EventQueue.invokeAndWait(frame::dispose);
	}
}
