package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opción para que se incluya en la tabla SIIENVIOS el XML conforme se envía
 */
public class SiiXmlMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			st.executeUpdate("ALTER TABLE SIIENVIOS (ADD 7 XMLENV LONG CHAR,ADD 8 XMLRES LONG CHAR)");
		}
	}

}
