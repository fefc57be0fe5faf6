/*
 * Adds a LONG CHAR column SIIDESCRIP, with the same comment, to ACREEDORES, PROVEEDORES and
 * IVASREP. Each call passes its table and the number that goes into the ADD clause.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class SiiDescriptionMigration extends DbAccess {
	
	@Override
	public void upgrade() throws SQLException {
		Statement st=createStatement();
		addSiiDescription(st,"ACREEDORES",14);
		addSiiDescription(st,"PROVEEDORES",14);
		addSiiDescription(st,"IVASREP",12);
		st.close();
	}
	
	private void addSiiDescription(Statement st, String table, int col) throws SQLException {
		st.executeUpdate("ALTER TABLE "+table+" (ADD "+col+" SIIDESCRIP LONG CHAR)");
		st.executeUpdate("COMMENT ON "+table+".SIIDESCRIP IS 'SII: descipción operación'");
	}

}
