package accounting;

import static accounting.ServerDb.exec;
import static accounting.ServerDb.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JTree;

import bd4.jdbc.ConnectionFactory;
import lib.util.XArray;
import org.junit.jupiter.api.Test;

/**
 * Users and menu permissions of the main database: a user created and given access to a year with USER_ADMIN changes
 * his password from "Datos del usuario" (USER_ALTER); a permission group saved from its window (FRM_MENPERMISOS)
 * revokes menu items to its users (MENPERMISOS_GET_REVOKES).
 */
class UsersTest {


	private static Connection login(String database, String user, String password) throws SQLException {
		return ConnectionFactory.connect("jdbc:bd4://" + database, user, password);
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
			assertEquals("nueva", app.getCredentials().getPassword(), "la aplicación sigue con la nueva");
			login("USR", "ANA", "nueva").close();
			login("USR_2026_1", "ANA", "nueva").close();
			assertThrows(SQLException.class, () -> login("USR_2026_1", "ANA", "ANA"));
			SQLException wrong = assertThrows(SQLException.class, () -> rows(app.getConnection(), "CALL USER_ALTER ('ANA','ANA','otra')"));
			assertEquals("La contraseña actual no es correcta.", wrong.getMessage());

			try (Connection ana = login("USR", "ANA", "nueva")) {
				SQLException refused = assertThrows(SQLException.class, () -> rows(ana, "CALL USER_ADMIN ('CREATE','LUIS',NULL,NULL)"));
				assertEquals("Acceso denegado: sólo para DBA.", refused.getMessage());
				assertThrows(SQLException.class, () -> rows(ana, "CALL USER_ALTER ('DBA','SQL','x')"), "sólo su contraseña");
			}
			rows(main, "CALL USER_ADMIN ('DROP','ANA',NULL,NULL)");
			assertEquals(List.of(), rows(main, "SELECT USUARIO FROM ACCESOS WHERE USUARIO='ANA'"));
			assertThrows(SQLException.class, () -> login("USR_2026_1", "ANA", "nueva"));
			app.dispose();
		}
	}

	@Test
	void aRevokedMenuItemIsTheUsersGroupOnly() throws Exception {
		try (Connection main = TestDb.create("PERM", "main")) {
			rows(main, "CALL USER_ADMIN ('CREATE','ANA',NULL,NULL)");
			rows(main, "CALL USER_ADMIN ('CREATE','LUIS',NULL,NULL)");
			exec(main, "UPDATE SYS.USERS SET USERGROUP='VENTAS' WHERE LOGIN='ANA'");
			AppContextTest.App app = new AppContextTest.App();
			app.setCredentials(null, null);
			app.connect(app.openConnection("PERM"));
			MenuPermisosFrame frame = new MenuPermisosFrame(app);
			PanelBase editor = PanelBase.editorsOf(frame).get(0);
			EventQueue.invokeAndWait(() -> {
				JTree tree = frame.panel;
				for (int i = 0; i < tree.getRowCount(); i++)
					tree.expandRow(i);
				for (int i = 0; i < tree.getRowCount(); i++)
					if (tree.getPathForRow(i).getLastPathComponent() instanceof MenuNode node && node.getId().equals("F:QUERYDEF")) {
						java.awt.Rectangle r = tree.getRowBounds(i);
						for (MouseListener l : tree.getMouseListeners())
							l.mouseClicked(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
					}
			});
			editor.clear();
			editor.getRecord().set("CODIGO", "VENTAS");
			editor.getRecord().set("NOMBRE", "Ventas");
			editor.save();
			assertEquals(List.of(List.of("VENTAS", "F:QUERYDEF")), rows(main, "SELECT CODIGO,MENU FROM MENPERMISOSREV"));
			assertEquals(new XArray(List.of("F:QUERYDEF")), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,'ANA')").get(0).get(0));
			assertEquals(new XArray(), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,'LUIS')").get(0).get(0), "otro grupo");
			assertEquals(new XArray(), rows(main, "CALL MENPERMISOS_GET_REVOKES (1,NULL)").get(0).get(0), "sin usuarios");
			editor.delete();
			assertEquals(List.of(), rows(main, "SELECT MENU FROM MENPERMISOSREV"));
			app.dispose();
		}
	}
}
