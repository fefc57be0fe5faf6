package accounting;

import static accounting.ServerDb.exec;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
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

		@Override
		public void showError(Throwable error) {
			errors.add(SystemInfo.messageOf(error));
		}
	}

	/** The selector that shows next; the action runs on it in the event thread. */
	private static void inSelector(java.util.function.Consumer<CompanySelector> action) throws Exception {
		CompanySelector selector = AppContextTest.waitFor(() -> List.of(Window.getWindows()).stream()
			.filter(w -> w instanceof CompanySelector && w.isShowing()).map(w -> (CompanySelector) w).findFirst().orElse(null));
		EventQueue.invokeAndWait(() -> action.accept(selector));
	}

	/** The codes of each factory of AccountingFrame, read from its source: method name, codes. */
	private static Map<String, List<String>> factoryCodes() throws Exception {
		String source = Files.readString(Path.of("../src/main/java/accounting/AccountingFrame.java"));
		Map<String, List<String>> codes = new LinkedHashMap<>();
		for (String factory : new String[] {"createForm", "createReport", "createProcess", "createList"}) {
			String body = source.substring(source.indexOf(" " + factory + "(String"));
			body = body.substring(0, body.indexOf("default ->"));
			List<String> list = new ArrayList<>();
			for (Matcher m = Pattern.compile("case \"([^\"]+)\"").matcher(body); m.find();)
				list.add(m.group(1));
			codes.put(factory, list);
		}
		return codes;
	}

	private static List<String> items(JMenu menu) {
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
		CompaniesTest.drop("CONT_2026_1", "CONT_2027_1", "CONT");
		CompletableFuture<AccountingFrame> started = CompletableFuture.supplyAsync(Frame::new);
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
		assertEquals(255, codes.values().stream().mapToInt(List::size).sum(), "los case de las cuatro fábricas");
		List<String> failed = new ArrayList<>();
		EventQueue.invokeAndWait(() -> codes.forEach((factory, list) -> {
			for (String code : list.stream().filter(c -> !c.matches("TbaiEnviar|VrftEnviar")).toList()) // cada uno en su modo tributario
				try {
					Object created = switch (factory) {
						case "createForm" -> frame.createForm(code);
						case "createReport" -> frame.createReport(code);
						case "createProcess" -> frame.createProcess(code);
						default -> frame.createList(code);
					};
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

		try (Connection cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL")) {
			exec(cont, "INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES ('1','Prueba')", "INSERT INTO MENPERMISOSREV (CODIGO,MENU) VALUES ('1','F:MONEDAS')",
				"UPDATE EMPRESAS SET TRIBCONFIG=1 WHERE CODIGO=1");
		}
		assertTrue(items(frame.getJMenuBar().getMenu(0)).contains("Monedas"));
		EventQueue.invokeLater(() -> frame.getProcess("CambioEjercicio").confirm());
		inSelector(s -> {
			s.table.setRowSelectionInterval(0, 0);
			s.accept.doClick();
		});
		AppContextTest.waitFor(() -> frame.getTitle().contains("2027") ? frame : null);
		assertEquals("Contabilidad : 2027 : Prueba", frame.getTitle());
		assertFalse(items(frame.getJMenuBar().getMenu(0)).contains("Monedas"), "revocada a la empresa");
		EventQueue.invokeAndWait(() -> assertNotNull(frame.createProcess("VrftEnviar"), "en modo VERI*FACTU"));
		frame.closeConnection();
		EventQueue.invokeAndWait(frame::dispose);
	}
}
