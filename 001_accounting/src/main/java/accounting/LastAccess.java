package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import lib.util.SystemInfo;
import lib.util.XArray;

/**
 * CALL ACCESOS_ULTIMO (empresa, año) en la base de datos principal: con empresa y año anota que el usuario entra en
 * ese ejercicio (ACCESOS.ULTACCESO); devuelve la empresa y el año (EMPRESA, ANYO) de su último acceso, si lo hay.
 */
public class LastAccess extends SQLRowReader {

	private SQLQuery query;

	public LastAccess() {
		defineRowType("EMPRESA INTEGER,ANYO INTEGER");
	}

	@Override
	public void setParams(XArray params) throws SQLException {
		// With a null company nothing is recorded. The update only marks an ACCESOS row this user
		// already has; with none, nothing changes.
		if (params.get(0) != null)
			try (PreparedStatement st = prepareStatement("UPDATE ACCESOS SET ULTACCESO=? WHERE EMPRESA=? AND ANYO=? AND USUARIO=?")) {
				st.setObject(1, SystemInfo.getCurrentTimestamp());
				st.setObject(2, params.get(0));
				st.setObject(3, params.get(1));
				st.setObject(4, currentUser());
				st.executeUpdate();
			}
		// Read after the update, so the year just entered comes first in the list.
		query = newQuery("SELECT EMPRESA,ANYO FROM ACCESOS WHERE USUARIO=? AND ULTACCESO IS NOT NULL ORDER BY ULTACCESO DESC");
		query.set(1, currentUser());
		query.run();
	}

	@Override
	public SQLRow nextRow() {
		if (query == null)
			return null;
		SQLRow row = CompanyYearDialog.next(this, query);
		// Cleared after the first call, so at most one row is ever returned.
		query = null;
		return row;
	}
}
