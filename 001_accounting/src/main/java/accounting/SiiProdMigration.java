/*
 * Adds the NOT NULL flag SIIPROD to PARIVA and sets it to FALSE on every existing row, so all rows
 * start in the test setting.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class SiiProdMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		Statement st=createStatement();
		st.executeUpdate("ALTER TABLE PARIVA (ADD 37 SIIPROD BIT NOT NULL)");
		st.executeUpdate("COMMENT ON PARIVA.SIIPROD IS 'TRUE: entorno producción, FALSE: pruebas'");
		st.executeUpdate("UPDATE PARIVA SET SIIPROD=FALSE");
		st.close();
	}

}
