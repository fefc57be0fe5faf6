package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.SQLProcess;
import lib.util.XArray;

/**
 * CALL USER_ALTER (usuario, contraseña actual, contraseña nueva): cambia la contraseña del usuario en la base de datos
 * principal y en las de los ejercicios a los que tiene acceso. Cada usuario cambia la suya, con la actual; DBA y
 * ADMIN, la de cualquiera.
 */
public class UserAlter extends SQLProcess {

	@Override
	public void setParams(XArray params) throws SQLException {
		String user = ((String) params.get(0)).trim().toUpperCase();
		String current = (String) params.get(1), password = (String) params.get(2);
		boolean admin = currentUser().equals("DBA") || currentUser().equals("ADMIN");
		if (!admin && !user.equals(currentUser()))
			throw new SQLException("Acceso denegado.");
		if (password == null || password.isBlank())
			throw new SQLException("Falta la contraseña nueva.");
		String url = getConnection().getMetaData().getURL();
		String main = url.substring(url.lastIndexOf('/') + 1).split("_")[0];
		try (Connection con = connectWithUser(main, "DBA");
				PreparedStatement st = con.prepareStatement("SELECT PASSWD FROM SYS.USERS WHERE LOGIN=?");
				PreparedStatement access = con.prepareStatement("SELECT EMPRESA,ANYO FROM ACCESOS WHERE USUARIO=?")) {
			st.setObject(1, user);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el usuario " + user + ".");
			if (!admin && !rs.getString(1).equals(current))
				throw new SQLException("La contraseña actual no es correcta.");
			setPassword(con, user, password);
			access.setObject(1, user);
			rs = access.executeQuery();
			while (rs.next())
				try (Connection db = connectWithUser(main + "_" + rs.getInt(2) + "_" + rs.getInt(1), "DBA")) {
					setPassword(db, user, password);
				}
		}
		setStatus("Cambiada la contraseña de " + user);
	}

	private static void setPassword(Connection con, String user, String password) throws SQLException {
		try (PreparedStatement st = con.prepareStatement("UPDATE SYS.USERS SET PASSWD=? WHERE LOGIN=?")) {
			st.setObject(1, password);
			st.setObject(2, user);
			st.executeUpdate();
		}
	}
}
