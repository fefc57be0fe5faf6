/*
 * Shares one App window, opened on the UIAPP database in @BeforeAll and disposed in @AfterAll,
 * among all tests. Between those points the AMORTIZ_REALIZAR procedure is served by Amortize,
 * whose static mode each amortization test sets before starting the run. The process tests locate
 * the background task's internal frame and wait for its button to read "Cerrar". The helpers
 * waitFor and find are package-visible and are used by other test classes to poll on the event
 * thread and search component trees.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;
import bd4.jdbc.XDriver;
import lib.util.XArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The application shell on the bd4 stand-in: menus built from MainMenu without the items revoked to the user, and the
 * amortization process (AmortizationRunModule, its dialog and its background task) with progress, cancel and error.
 */
class AppContextTest {

	private static App app;

	/** The application window of the tests: menus and processes of the first commit, no forms. */
	static class App extends AppContext {
		App() {
			super("Prueba");
		}

		@Override protected MenuBase createSource() { return new MainMenu(); }
		@Override protected BaseFrame createForm(String name) { return null; }
		@Override protected ReportJob createReport(String name) { return null; }
		/**
		 * Every process name gives an AmortizationRunModule, so getProcess("AmortizRealizar")
		 * needs no lookup.
		 */
		@Override protected BaseAction createProcess(String name) { return new AmortizationRunModule(this); }
		@Override protected ListDefinition createList(String name) { return null; }
		@Override public void loadRecords() {}
		@Override protected void reopen() {}
		@Override public String getCompanyCode() { return null; }
		@Override public Object getKeys() { return null; }
	}

	/** AMORTIZ_REALIZAR: one row per amortized month; in "slow" mode 500 rows, in "error" mode it fails. */
	public static class Amortize extends TypedDbSession {
		/**
		 * Set on the test thread and read by the running procedure, so volatile makes each test's
		 * mode visible there.
		 */
		static volatile String mode = "";
		private int month;

		public Amortize() {
			defineRowType("HASTA CHAR");
		}

		@Override
		public void executeBatch(XArray args) throws SQLException {
			if (mode.equals("error"))
				throw new SQLException("No hay amortizaciones que realizar.");
		}

		@Override
		public SQLRow nextRow() throws SQLException {
			// Ends after 3 rows, or 500 in slow mode. At 20 ms per slow row a full run would take
			// at least 10 s, which leaves time to cancel partway. An interrupted sleep also ends
			// the rows.
			if (month == (mode.equals("slow") ? 500 : 3))
				return null;
			if (mode.equals("slow"))
				try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
			SQLRow row = newRow();
			// The first row reads "30-1-2025", then "30-2-2025" and "30-3-2025", which are the
			// three lines amortizationShowsItsProgress expects.
			row.set("HASTA", "30-" + (++month) + "-2025");
			return row;
		}
	}

	@BeforeAll
	static void openApp() throws Exception {
		// Only creates UIAPP; the returned connection is closed because the App opens its own with
		// openConnection.
		TestDb.create("UIAPP", null).close();
		XDriver.register("AMORTIZ_REALIZAR", Amortize.class); // en lugar de DepreciationPosting, hasta closeApp
		// The window is built on the event thread. Checked exceptions from connecting become an
		// AssertionError because the lambda can't throw them.
		EventQueue.invokeAndWait(() -> {
			app = new App();
			app.setCredentials(null, null);
			try {
				app.connect(app.openConnection("UIAPP"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			app.setSize(900, 600);
			app.setVisible(true);
		});
	}

	@AfterAll
	static void closeApp() throws Exception {
		XDriver.register("AMORTIZ_REALIZAR", DepreciationPosting.class);
		EventQueue.invokeAndWait(app::dispose);
	}

	@Test
	void menusHideRevokedItems() throws Exception {
		EventQueue.invokeAndWait(() -> {
			// With F:FORMASPAGO revoked, addForm leaves out FORMASPAGO and keeps FORMASPAGOT, so
			// the submenu holds one item, "Tipos". In the menu the submenu is item 0 and
			// "Realizar" item 1, while in the tree built by updateFrame the submenu is expected at
			// child 1.
			app.getPermissions().revoke("F:FORMASPAGO");
			app.clearMenuBar();
			JMenu main = app.addMenu("Principal");
			JMenu payment = app.addSubmenu(main, "Formas de pago");
			app.addForm(payment, "FORMASPAGO");
			app.addForm(payment, "FORMASPAGOT");
			app.addProcess(main, "AmortizRealizar");
			assertEquals(1, payment.getItemCount());
			assertEquals("Tipos", payment.getItem(0).getText(), "texto de MainMenu");
			assertEquals("Realizar", main.getItem(1).getText());

			app.updateFrame();
			JTree tree = find(app, JTree.class, t -> true).get(0);
			TreeNode root = (TreeNode) tree.getModel().getRoot();
			TreeNode principal = root.getChildAt(0), forms = principal.getChildAt(1);
			assertEquals("Formas de pago", forms.toString());
			assertEquals(1, forms.getChildCount());
			assertEquals("Tipos", forms.getChildAt(0).toString());
			// Clears the revocation so other tests see every item. A failed assertion above skips
			// this line.
			app.getPermissions().clear();
		});
	}

	/** Runs the amortization from its dialog and returns the window of its background task once it has started. */
	private static JInternalFrame runAmortization(String mode) throws Exception {
		Amortize.mode = mode;
		// Frames open before the run are noted, so the task's window is the first visible one not
		// among them.
		List<JInternalFrame> before = find(app, JInternalFrame.class, f -> true);
		EventQueue.invokeAndWait(() -> {
			BaseAction process = app.getProcess("AmortizRealizar");
			process.confirm();
			assertTrue(process.dialog.isVisible());
			((AmortizationRunDialog) process.dialog).accept();
			assertFalse(process.dialog.isVisible());
		});
		return waitFor(() -> find(app, JInternalFrame.class, f -> !before.contains(f) && f.isVisible()).stream()
				.findFirst().orElse(null));
	}

	private static JButton button(JInternalFrame task) {
		// The task's only button with text is the one this class clicks to cancel; it reads
		// "Cerrar" once the run has ended.
		return find(task, JButton.class, b -> !b.getText().isEmpty()).get(0);
	}

	private static String output(JInternalFrame task) {
		return find(task, JTextArea.class, t -> true).get(0).getText();
	}

	@Test
	void amortizationShowsItsProgress() throws Exception {
		JInternalFrame task = runAmortization("");
		waitFor(() -> button(task).getText().equals("Cerrar") ? task : null);
		assertEquals("Realizado hasta:  30-1-2025\nRealizado hasta:  30-2-2025\nRealizado hasta:  30-3-2025\n", output(task));
		assertTrue(find(task, StatusLabel2.class, l -> l.getText().equals("Proceso terminado.")).size() == 1);
	}

	@Test
	void amortizationCanBeCancelled() throws Exception {
		JInternalFrame task = runAmortization("slow");
		// Waits for the first output line so the cancel lands mid-run. Fewer than 500 lines
		// afterwards shows the rows stopped early.
		waitFor(() -> output(task).isEmpty() ? null : task);
		EventQueue.invokeAndWait(() -> button(task).doClick());
		waitFor(() -> button(task).getText().equals("Cerrar") ? task : null);
		assertTrue(output(task).split("\n").length < 500);
		assertEquals(1, find(task, StatusLabel2.class, l -> l.getText().equals("Proceso cancelado.")).size());
	}

	@Test
	void amortizationErrorIsShown() throws Exception {
		JInternalFrame task = runAmortization("error");
		// The SQLException from executeBatch reaches an ErrorDialog. It is closed with invokeLater
		// and the output stays empty, because no row was read.
		ErrorDialog dialog = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ErrorDialog d && d.isVisible())
					return d;
			return null;
		});
		assertTrue(dialog.errorStream.text.startsWith("No hay amortizaciones que realizar."));
		EventQueue.invokeLater(dialog::close);
		waitFor(() -> button(task).getText().equals("Cerrar") ? task : null);
		assertEquals("", output(task));
	}

	@Test
	void preferencesAreSavedAndReset() throws Exception {
		// Each callback is registered with whenShown before showDialog. The first callback sets
		// the second NumberField to 7 and the first ComboField to 20, queues "Aceptar" and clicks
		// the first ToolButton; the values are then read back as fGuardar and fontSize. The second
		// callback answers "Sí" to the second button, after which the whole bd4/preferences node
		// is gone from the user's preferences.
		PreferencesDialog dialog = new PreferencesDialog(app);
		RecordEditorsTest.whenShown(dialog::equals, w -> {
			find(dialog, NumberField.class, f -> true).get(1).setValue(7);
			find(dialog, ComboField.class, f -> true).get(0).setObject(20);
			RecordEditorsTest.answer("Aceptar");
			find(dialog, ToolButton.class, b -> true).get(0).doClick();
		});
		dialog.showDialog();
		Preferences saved = Preferences.userRoot().node("bd4/preferences");
		assertEquals(List.of(7, 20), List.of(saved.getInt("fGuardar", 0), saved.getInt("fontSize", 0)));
		RecordEditorsTest.whenShown(dialog::equals, w -> {
			RecordEditorsTest.answer("Sí");
			find(dialog, ToolButton.class, b -> true).get(1).doClick();
		});
		dialog.showDialog();
		assertFalse(Preferences.userRoot().nodeExists("bd4/preferences"), "valores por defecto");
	}

	interface Probe<T> {
		T get() throws Exception;
	}

	/**
	 * Runs the probe on the event thread so it can read Swing state, and returns its first
	 * non-null result. It polls up to 500 times with 20 ms sleeps, at least 10 s in all, then
	 * fails. An exception from the probe becomes an AssertionError thrown out of invokeAndWait.
	 */
	static <T> T waitFor(Probe<T> probe) throws Exception {
		for (int i = 0; i < 500; i++) {
			T[] result = (T[]) new Object[1];
			EventQueue.invokeAndWait(() -> {
				try {
					result[0] = probe.get();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			if (result[0] != null)
				return result[0];
			Thread.sleep(20);
		}
		throw new AssertionError("Tiempo de espera agotado");
	}

	/**
	 * Depth-first search of the children, never the container itself. A match is added before its
	 * own descendants, and matching descendants inside it are searched too.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				found.add(type.cast(child));
			if (child instanceof Container container)
				found.addAll(find(container, type, test));
		}
		return found;
	}
}
