package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Ampliación campo precio de líneas de presupuesto y factura 
 */
public class LinePriceMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			st.executeUpdate("ALTER TABLE INVENLIN (ALTER PRECIO DECIMAL NOT NULL)");
		}
	}

}
