package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.SQLProcess;
import bd4.jdbc.SQLRow;
import lib.util.XArray;

/**
 * CALL USER_ADMIN (orden, usuario, empresa, año) en la base de datos principal, para DBA y ADMIN. CREATE da de alta
 * el usuario si no existe (su contraseña inicial es su nombre de usuario, que él cambia en "Datos del usuario") y, con
 * empresa y año, le da acceso al ejercicio: la fila de ACCESOS y el usuario en su base de datos. DROP le quita el
 * acceso al ejercicio o, sin empresa, todos sus accesos y el usuario. Devuelve lo hecho en MESSAGE.
 */
public class UserAdmin extends SQLProcess {

	@Override
	public void setParams(XArray params) throws SQLException {
		String command = (String) params.get(0);
		String user = ((String) params.get(1)).trim().toUpperCase();
		Integer company = (Integer) params.get(2), year = (Integer) params.get(3);
		if (!user.matches("\\w+") || user.equals("DBA"))
			throw new SQLException("Usuario incorrecto: " + user);
		sudoBeginIf("ADMIN");
		try {
			switch (command) {
				case "CREATE" -> create(user, company, year);
				case "DROP" -> drop(user, company, year);
				default -> throw new SQLException("Orden desconocida: " + command);
			}
			commitLocal();
		} finally {
			sudoEndIf("ADMIN");
		}
	}

	private void create(String user, Integer company, Integer year) throws SQLException {
		if (users(user).isEmpty()) {
			update("INSERT INTO SYS.USERS (LOGIN,NAME,PASSWD) VALUES (?,?,?)", user, user, user);
			setStatus("Alta del usuario " + user);
		}
		if (company == null)
			return;
		update("INSERT INTO ACCESOS (EMPRESA,ANYO,USUARIO) VALUES (?,?,?)", company, year, user);
		try (Connection db = connectWithUser(TableCopyHelper.databaseName(this, company, year), "DBA")) {
			createUsers(db, users(user));
		}
		setStatus("Acceso de " + user + " al ejercicio " + year + " de la empresa " + company);
	}

	private void drop(String user, Integer company, Integer year) throws SQLException {
		List<Object[]> accesses = new ArrayList<>();
		try (PreparedStatement st = prepareStatement("SELECT EMPRESA,ANYO FROM ACCESOS WHERE USUARIO=?")) {
			st.setObject(1, user);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (company == null || company.equals(rs.getObject(1)) && year.equals(rs.getObject(2)))
					accesses.add(new Object[] {rs.getObject(1), rs.getObject(2)});
		}
		for (Object[] access : accesses) {
			update("DELETE FROM ACCESOS WHERE EMPRESA=? AND ANYO=? AND USUARIO=?", access[0], access[1], user);
			try (Connection db = connectWithUser(TableCopyHelper.databaseName(this, (Integer) access[0], (Integer) access[1]), "DBA");
					PreparedStatement st = db.prepareStatement("DELETE FROM SYS.USERS WHERE LOGIN=?")) {
				st.setObject(1, user);
				st.executeUpdate();
			}
			setStatus("Baja del acceso de " + user + " al ejercicio " + access[1] + " de la empresa " + access[0]);
		}
		if (company == null && update("DELETE FROM SYS.USERS WHERE LOGIN=?", user) > 0)
			setStatus("Baja del usuario " + user);
	}

	private List<SQLRow> users(String user) throws SQLException {
		return selectRows(getConnection(), null, "LOGIN='" + user + "'");
	}

	private int update(String sql, Object... values) throws SQLException {
		try (PreparedStatement st = prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			return st.executeUpdate();
		}
	}
}
