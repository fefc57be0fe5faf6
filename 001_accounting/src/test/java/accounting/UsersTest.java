/*
 * Checks user accounts and menu permissions through the company selector and through stored
 * procedures. start builds AccountingFrameTest.Frame off the test thread while inSelector runs an
 * action in the selector and accepts. The selector tests drop CONT and CONT_2026_1 so that each
 * creates company 1 of 2026 from scratch. The remaining tests build their own main databases with
 * TestDb.create and check logins directly through JDBC.
 */
package accounting;

import static accounting.RecordEditorsTest.fill;
import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JTree;

import bd4.jdbc.ConnectionFactory;
import lib.util.XArray;
import org.junit.jupiter.api.Test;

/**
 * Users and menu permissions of the main database: a user created and given access to a year with USER_ADMIN changes
 * his password from "Datos del usuario" (USER_ALTER); a permission group saved from its window (FRM_MENPERMISOS)
 * revokes menu items to its users (MENPERMISOS_GET_REVOKES); both windows are opened from the company selector's menu.
 */
class UsersTest {


	/**
	 * This bypasses the program, so a connection succeeds only if the server accepts the password.
	 */
	private static Connection login(String database, String user, String password) throws SQLException {
		return ConnectionFactory.connect("jdbc:bd4://" + database, user, password);
	}

	/** Starts the program as the user (password: his name; DBA if null), runs the action in the selector and accepts its row. */
	private static AccountingFrame start(String user, Consumer<CompanySelector> action) throws Exception {
		// Building the frame asynchronously lets inSelector drive the selector meanwhile. get
		// waits at most 60 s for the finished frame.
		CompletableFuture<AccountingFrame> started = CompletableFuture.supplyAsync(() -> new AccountingFrameTest.Frame(user));
		AccountingFrameTest.inSelector(s -> {
			action.accept(s);
			s.accept.doClick();
		});
		return started.get(60, TimeUnit.SECONDS);
	}

	/** Clicks the item of the selector's Empresas menu and returns the window it opens. */
	private static <T extends BaseFrame> T open(CompanySelector s, String item, Class<T> type) {
		// Every item of the first menu whose text matches is clicked. The first open window of the
		// requested type is returned.
		for (Component c : s.getJMenuBar().getMenu(0).getMenuComponents())
			if (((JMenuItem) c).getText().equals(item))
				((JMenuItem) c).doClick();
		return AppContextTest.find(s, type, f -> true).get(0);
	}

	private static void close(AccountingFrame frame) throws Exception {
		// The connection is closed first, and then the frame is disposed on the event thread.
		frame.closeConnection();
		EventQueue.invokeAndWait(frame::dispose);
	}

	/** Clicks the check of "Consultas SQL" in the menu tree of the permissions window. */
	private static void clickQueryDefinitions(JTree tree) {
		// getRowCount is read again on each pass, so rows revealed by an expansion are expanded
		// too.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		for (int i = 0; i < tree.getRowCount(); i++)
			if (tree.getPathForRow(i).getLastPathComponent() instanceof MenuNode node && node.getId().equals("F:QUERYDEF")) {
				java.awt.Rectangle r = tree.getRowBounds(i);
				for (MouseListener l : tree.getMouseListeners())
					l.mouseClicked(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
			}
	}

	/** New company 1 of 2026 in the selector. */
	private static void newCompany(CompanySelector s) {
		s.name.setText("Usuarios");
		s.year.setObject(2026);
		s.newCompany.doClick();
	}

	/**
	 * A user typed in the selector's "Accesos de usuarios" is created (USER_ADMIN), listed with his group and name, and
	 * starts the program.
	 */
	@Test
	void aUserAddedInTheAccessWindowStartsTheProgram() throws Exception {
		// Both the year and main databases are dropped so that the selector starts with no
		// company.
		CompaniesTest.drop("CONT_2026_1", "CONT");
		close(start(null, s -> assertDoesNotThrow(() -> {
			newCompany(s);
			DatabaseFrame accesses = open(s, "Accesos de usuarios", DatabaseFrame.class);
			accesses.tablePanel.first();
			accesses.actionPanel.clear();
			fill(accesses.actionPanel, "USUARIO", "PEPE");
			accesses.actionPanel.save();
			assertEquals(List.of(List.of("DBA"), List.of("PEPE")), rows(s.getConnection(), "SELECT USUARIO FROM ACCESOS ORDER BY USUARIO"));
			// The group is set directly in SYS.USERS, so the table must be reloaded before it
			// shows.
			exec(s.getConnection(), "UPDATE SYS.USERS SET USERGROUP='VENTAS' WHERE LOGIN='PEPE'");
			accesses.actionPanel.getTable().reload();
			javax.swing.JTable list = accesses.actionPanel.getTable().table;
			// Row 1 is PEPE, after DBA; its columns are user, group and name.
			assertEquals(List.of("PEPE", "VENTAS", "PEPE"), List.of(list.getValueAt(1, 0), list.getValueAt(1, 1), list.getValueAt(1, 2)),
				"usuario, grupo y nombre");
		})));
		// PEPE's password is his login, as start expects.
		AccountingFrame pepe = start("PEPE", s -> {});
		assertEquals("Contabilidad : 2026 : Usuarios", pepe.getTitle());
		close(pepe);
	}

	/** "Consultas SQL" revoked to a group in the selector's "Permisos de menús" leaves the menu of its users only. */
	@Test
	void aMenuItemRevokedToAGroupInTheSelectorLeavesItsUsersMenus() throws Exception {
		CompaniesTest.drop("CONT_2026_1", "CONT");
		close(start(null, s -> assertDoesNotThrow(() -> {
			newCompany(s);
			// Both users get access to company 1 of 2026, but only ANA is put in VENTAS.
			rows(s.getConnection(), "CALL USER_ADMIN ('CREATE','ANA',1,2026)");
			rows(s.getConnection(), "CALL USER_ADMIN ('CREATE','LUIS',1,2026)");
			exec(s.getConnection(), "UPDATE SYS.USERS SET USERGROUP='VENTAS' WHERE LOGIN='ANA'");
			MenuPermisosFrame permissions = open(s, "Permisos de menús", MenuPermisosFrame.class);
			// The check is clicked before the group is saved, so the revoke is stored with VENTAS.
			clickQueryDefinitions(permissions.panel);
			PanelBase group = PanelBase.editorsOf(permissions).get(0);
			group.clear();
			fill(group, "CODIGO", "VENTAS", "NOMBRE", "Ventas");
			group.save();
		})));
		for (String user : new String[] {"ANA", "LUIS"}) {
			AccountingFrame frame = start(user, s -> {});
			// Only LUIS, who is outside VENTAS, still sees "Consultas SQL".
			assertEquals(user.equals("LUIS"), AccountingFrameTest.items(frame.getJMenuBar().getMenu(0)).contains("Consultas SQL"), user);
			close(frame);
		}
	}

	@Test
	void aUserChangesHisPasswordInEveryDatabaseHeCanOpen() throws Exception {
		CompaniesTest.drop("USR_2026_1");
		try (Connection main = TestDb.create("USR", "main")) {
			rows(main, "CALL CREAR_EMPRESA (NULL,'Usuarios',2026)");
			assertEquals(List.of(List.of("Alta del usuario ANA"), List.of("Acceso de ANA al ejercicio 2026 de la empresa 1")),
				rows(main, "CALL USER_ADMIN ('CREATE','ana',1,2026)"));
			AppContextTest.App app = new AppContextTest.App();
			app.setCredentials("ANA", "ANA");
			app.connect(app.openConnection("USR_2026_1"));
			BaseAction action = new UserAdminAction(app, "CALL USER_ALTER (?,?,?)");
			UserAdminAction data = (UserAdminAction) action;
			EventQueue.invokeAndWait(() -> {
				action.confirm();
				data.current.setText("ANA");
				data.password.setText("nueva");
				data.repeated.setText("nueva");
			});
			action.dialog.accept();
			// The new password must work in both the main database and the year database, and the
			// old one, the login, must fail.
			assertEquals("nueva", app.getCredentials().getPassword(), "la aplicación sigue con la nueva");
			login("USR", "ANA", "nueva").close();
			login("USR_2026_1", "ANA", "nueva").close();
			assertThrows(SQLException.class, () -> login("USR_2026_1", "ANA", "ANA"));
			SQLException wrong = assertThrows(SQLException.class, () -> rows(app.getConnection(), "CALL USER_ALTER ('ANA','ANA','otra')"));
			assertEquals("La contraseña actual no es correcta.", wrong.getMessage());

			try (Connection ana = login("USR", "ANA", "nueva")) {
				// A non-DBA user may neither create users nor change another user's password.
				SQLException refused = assertThrows(SQLException.class, () -> rows(ana, "CALL USER_ADMIN ('CREATE','LUIS',NULL,NULL)"));
				assertEquals("Acceso denegado: sólo para DBA.", refused.getMessage());
				assertThrows(SQLException.class, () -> rows(ana, "CALL USER_ALTER ('DBA','SQL','x')"), "sólo su contraseña");
			}
			rows(main, "CALL USER_ADMIN ('DROP','ANA',NULL,NULL)");
			assertEquals(List.of(), rows(main, "SELECT USUARIO FROM ACCESOS WHERE USUARIO='ANA'"));
			// DROP removes the access row and the login.
			assertThrows(SQLException.class, () -> login("USR_2026_1", "ANA", "nueva"));
			app.dispose();
		}
	}

	@Test
	void aRevokedMenuItemIsTheUsersGroupOnly() throws Exception {
		try (Connection main = TestDb.create("PERM", "main")) {
			// NULL company and year create the users with no access to any year.
			rows(main, "CALL USER_ADMIN ('CREATE','ANA',NULL,NULL)");
			rows(main, "CALL USER_ADMIN ('CREATE','LUIS',NULL,NULL)");
			exec(main, "UPDATE SYS.USERS SET USERGROUP='VENTAS' WHERE LOGIN='ANA'");
			AppContextTest.App app = new AppContextTest.App();
			app.setCredentials(null, null);
			app.connect(app.openConnection("PERM"));
			MenuPermisosFrame frame = new MenuPermisosFrame(app);
			PanelBase editor = PanelBase.editorsOf(frame).get(0);
			EventQueue.invokeAndWait(() -> clickQueryDefinitions(frame.panel));
			editor.clear();
			editor.getRecord().set("CODIGO", "VENTAS");
			editor.getRecord().set("NOMBRE", "Ventas");
			editor.save();
			// Saving the group stores one revoke row per checked menu item.
			assertEquals(List.of(List.of("VENTAS", "F:QUERYDEF")), rows(main, "SELECT CODIGO,MENU FROM MENPERMISOSREV"));
			assertEquals(new XArray(List.of("F:QUERYDEF")), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,'ANA')").get(0).get(0));
			assertEquals(new XArray(), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,'LUIS')").get(0).get(0), "otro grupo");
			// Users outside VENTAS, and a NULL user, get an empty list.
			assertEquals(new XArray(), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,NULL)").get(0).get(0), "sin usuarios");
			// Deleting the group also removes its revokes.
			editor.delete();
			assertEquals(List.of(), rows(main, "SELECT MENU FROM MENPERMISOSREV"));
			app.dispose();
		}
	}
}
