package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Columna BANCO de PARIVA: el banco de la empresa para el modelo 303, que AccountingParams une con BANCOS.
 * Ninguna actualización la añade y la 8.3.4 (TicketBaiSchemaUpdate) ya la comenta.
 */
public class BancoColumnMigration extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			st.executeUpdate("ALTER TABLE PARIVA (ADD BANCO INTEGER,ADD FOREIGN KEY (BANCO) REFERENCES BANCOS)");
		}
	}

}
