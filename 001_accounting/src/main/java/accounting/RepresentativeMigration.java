/*
 * Adds legal representative and L390 fields to PARIVA. The old CONTACTO and TELEFONO values move
 * into REPRESENTANTE and REPTELEFONO, and then those columns are dropped.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

// Diligenciar un representante legal para la empresa
public class RepresentativeMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			addRepresentativeColumns(st);
		}
	}
	
	private void addRepresentativeColumns(Statement st) throws SQLException {
		StringBuilder sql=new StringBuilder("ALTER TABLE PARIVA (");
		sql.append("ADD 35 REPRESENTANTE CHAR(40),");
		sql.append("ADD 36 REPTELEFONO   INTEGER,");
		sql.append("ADD 37 REPNIF        CHAR(9),");
		sql.append("ADD 38 REPFECHAPODER DATE,");
		sql.append("ADD 39 REPNOTARIA    CHAR(12),");
		sql.append("ADD 40 L390ACTIVIDAD CHAR(40),");
		sql.append("ADD 41 L390CLAVE     INTEGER,");
		sql.append("ADD 42 L390EPIGRAFE  CHAR(4))");
		st.executeUpdate(sql.toString());
		st.executeUpdate("COMMENT ON PARIVA.REPRESENTANTE IS 'Representante legal de la empresa'");
		// This copy has no WHERE, so every row is moved; it must run before the DROP below, or the
		// values are lost.
		st.executeUpdate("UPDATE PARIVA SET REPRESENTANTE=CONTACTO,REPTELEFONO=TELEFONO");
		st.executeUpdate("ALTER TABLE PARIVA (DROP CONTACTO,DROP TELEFONO)");
	}
	
}
