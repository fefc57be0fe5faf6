package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.SQLProcess;
import lib.util.XArray;

/**
 * CALL BORRAR_EJERCICIO (empresa, año) en la base de datos principal: borra la base de datos del ejercicio y su fila
 * de BDDATOS, con sus accesos. La base de datos no puede estar en uso.
 */
public class FiscalYearDelete extends SQLProcess {

	@Override
	public void setParams(XArray params) throws SQLException {
		deleteYear(this, (Integer) params.get(0), (Integer) params.get(1));
	}

	/** Borra el ejercicio de la empresa: primero su base de datos, que falla si no existe, está en uso o no hay permiso. */
	static void deleteYear(SQLProcess session, Integer company, Integer year) throws SQLException {
		String database = TableCopyHelper.databaseName(session, company, year);
		session.sudoBeginIf("ADMIN");
		try (Statement drop = session.createStatement();
				PreparedStatement st = session.prepareStatement("DELETE FROM BDDATOS WHERE EMPRESA=? AND ANYO=?")) {
			drop.executeUpdate("DROP DATABASE " + database);
			st.setObject(1, company);
			st.setObject(2, year);
			st.executeUpdate();
			session.commitLocal();
		} finally {
			session.sudoEndIf("ADMIN");
		}
		session.setStatus("Borrada la base de datos " + database);
	}
}
