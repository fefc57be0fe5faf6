package accounting;

import bd4.jdbc.DbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Siguiente número libre de una clave: el mayor valor de su última columna más uno, entre las filas con los
 * valores dados en las columnas anteriores.
 */
public class DocNumberSource extends DbSession {

	public int nextNumber(boolean lock, String table, String columns) throws SQLException {
		return nextNumber(lock, table, columns, new XArray());
	}

	/** Con lock la fila leída queda bloqueada hasta el final de la transacción. */
	public int nextNumber(boolean lock, String table, String columns, XArray keyValues) throws SQLException {
		String[] cols = columns.split(",");
		String last = cols[cols.length - 1];
		StringBuilder sql = new StringBuilder("SELECT " + (lock ? "EXCLUSIVE " : "") + last + " FROM " + table + " WHERE " + last + "<>NULL ORDER BY ");
		for (String c : cols)
			sql.append(c).append(" DESC,");
		sql.setLength(sql.length() - 1);
		for (int i = 0; i < cols.length - 1; i++)
			sql.append(i == 0 ? " INDEX " : ",").append(cols[i]).append("=?");
		try (PreparedStatement st = prepareStatement(sql.toString())) {
			for (int i = 0; i < cols.length - 1; i++)
				st.setObject(i + 1, keyValues.get(i));
			st.setFetchSize(1);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getInt(1) + 1 : 1;
		}
	}
}
