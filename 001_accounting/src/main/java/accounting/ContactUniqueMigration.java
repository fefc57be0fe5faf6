/*
 * Adds a unique constraint over TIPO, EMAIL and CODIGO to CONTACTOS with one statement, closed
 * afterwards.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class ContactUniqueMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		Statement st=createStatement();
		st.executeUpdate("ALTER TABLE CONTACTOS (ADD UNIQUE (TIPO,EMAIL,CODIGO))");
		st.close();
	}

}
