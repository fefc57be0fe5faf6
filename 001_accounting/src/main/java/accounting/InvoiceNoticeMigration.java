/*
 * Widens IVASOP.DOCUMENTO to CHAR(20) and adds the NOT NULL flag AVIDUPS to PARIVA, whose column
 * comment records the two field sets it chooses between.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Cambios necesarios para permitir incluir campos que den aviso 
 */
public class InvoiceNoticeMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		String sql="ALTER TABLE IVASOP (ALTER DOCUMENTO CHAR(20))";
		Statement st=createStatement();
		st.executeUpdate(sql);
		st.executeUpdate("ALTER TABLE PARIVA (ADD 31 AVIDUPS BIT NOT NULL)");
		st.executeUpdate("COMMENT ON PARIVA.AVIDUPS IS 'Aviso IVA sop. duplicado. TRUE:sujeto,total,fecha,documento. FALSE:sujeto,total'");
		// Every existing row starts with TRUE.
		st.executeUpdate("UPDATE PARIVA SET AVIDUPS=TRUE");
		st.close();
	}

}
