/*
 * Adds the NOT NULL bit column AGYP to IVASSOP, documents it and sets every existing row to FALSE.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class AgypMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			st.executeUpdate("ALTER TABLE IVASSOP (ADD 11 AGYP BIT NOT NULL)");
			st.executeUpdate("COMMENT ON IVASSOP.AGYP IS 'Régimen especial A.G. y P.'");
			st.executeUpdate("UPDATE IVASSOP SET AGYP=FALSE");
		}
	}

}
