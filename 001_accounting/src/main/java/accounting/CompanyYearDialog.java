package accounting;

import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.TypedDbSession;
import lib.util.XArray;

/**
 * CALL DLG_EMPRESA_ANYO (grupo) en la base de datos principal: las empresas y ejercicios (EMPRESA, NOMBRE, ANYO) que
 * puede abrir el usuario, de un grupo de empresas o de todos: DBA y ADMIN todos, los demás los de sus accesos;
 * por nombre de empresa y del año más reciente al más antiguo.
 */
public class CompanyYearDialog extends SQLRowReader {

	private SQLQuery query;

	public CompanyYearDialog() {
		defineRowType("EMPRESA INTEGER,NOMBRE CHAR,ANYO INTEGER");
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		Integer group = (Integer) params.get(0);
		String user = currentUser();
		boolean all = user.equals("DBA") || user.equals("ADMIN");
		// Users other than DBA and ADMIN are joined to ACCESOS, so they only see company-year
		// pairs that have an access row for their own user.
		query = newQuery("SELECT EMPRESA,E.NOMBRE,ANYO FROM BDDATOS,EMPRESAS E" + (all ? "" : ",ACCESOS A") + " WHERE EMPRESA=E.CODIGO"
			+ (group == null ? "" : " AND E.GRUPO=?") + (all ? "" : " AND A.EMPRESA=EMPRESA AND A.ANYO=ANYO AND A.USUARIO=?")
			+ " ORDER BY E.NOMBRE,EMPRESA,ANYO DESC");
		// Placeholders are numbered in the order they appear in the SQL. The group, when given,
		// takes 1 and the user takes the next one.
		int i = 1;
		if (group != null)
			query.set(i++, group);
		if (!all)
			query.set(i, user);
		query.run();
	}

	@Override
	public SQLRow nextRow() {
		return next(this, query);
	}

	/** La fila actual de la consulta, con el tipo de filas del procedimiento, y pasa a la siguiente; null al final. */
	static SQLRow next(TypedDbSession session, SQLQuery query) {
		if (!query.hasNext())
			return null;
		// The row is built from the current position before advancing. Once hasNext is false,
		// every later call returns null.
		SQLRow row = new SQLRow(session.getRowType(), query);
		query.next();
		return row;
	}
}
