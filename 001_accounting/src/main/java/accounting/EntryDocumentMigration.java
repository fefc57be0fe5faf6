/*
 * Adds nullable DOCANYO and DOCNUMERO columns with a shared index to ASIENTOS, and a NOT NULL
 * DOCASIENTOS flag to PARCONT.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Incluir campos documento en apuntes manuales 
 */
public class EntryDocumentMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		Statement st=createStatement();
		st.executeUpdate("ALTER TABLE ASIENTOS (ADD 3 DOCANYO   INTEGER,ADD 4 DOCNUMERO INTEGER,ADD INDEX (DOCANYO,DOCNUMERO))");
		st.executeUpdate("ALTER TABLE PARCONT (ADD 21 DOCASIENTOS BIT NOT NULL)");
		st.executeUpdate("COMMENT ON PARCONT.DOCASIENTOS IS 'Calcular documento en asientos manuales'");
		// Existing rows need a value for the new NOT NULL flag, so all of them start with the
		// option off.
		st.executeUpdate("UPDATE PARCONT SET DOCASIENTOS=FALSE");
		st.close();
	}

}
