package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Filtro de contactos por tipos de clasificación (CLITIPOS, PROTIPOS, ACRTIPOS): acepta el contacto que tiene alguno
 * de los tipos de la lista o, excluyendo, el que no tiene ninguno. CALL TIPOS_COMPROBAR (tabla, columna del
 * contacto, código, excluir, tipos) devuelve una fila con TIPOS_COMPROBAR; se usa como función en las consultas.
 */
public class ContactFilter extends TypedDbSession {

	private static final SQLRowType ROW_TYPE = new SQLRowType();

	static {
		ROW_TYPE.add("TIPOS_COMPROBAR", Types.BIT);
	}

	private PreparedStatement query;
	private String queryTable;
	private SQLRow result;

	public ContactFilter() {
		setRowType(ROW_TYPE);
	}

	public void setParent(DbSession parent) {
		shareConnection(parent);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		result = newRow();
		result.set(1, accepts(args.getString(0), args.getString(1), args.getInteger(2), Boolean.TRUE.equals(args.get(3)), args.getArray(4)));
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}

	public boolean accepts(String table, String column, Integer contact, boolean exclude, XArray types) throws SQLException {
		if (!(table + "." + column).equals(queryTable)) {
			closeQuietly(query);
			query = prepareStatement("SELECT TIPO FROM " + table + " ORDER BY " + column + ",TIPO INDEX " + column + "=?,TIPO=?");
			query.setFetchSize(1);
			queryTable = table + "." + column;
		}
		boolean found = false;
		for (int i = 0; i < types.size() && !found; i++) {
			query.setObject(1, contact);
			query.setObject(2, types.get(i));
			found = query.executeQuery().next();
		}
		return found != exclude;
	}

	@Override
	public void close() {
		closeQuietly(query);
		query = null;
		queryTable = null;
	}
}
