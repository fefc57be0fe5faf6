package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Actualización de base de datos para añadir un destinatario BCC a
 * los correos.
 */
public class MailBccColumnUpdate extends DbAccess
{
	@Override
	public void upgrade()
		throws SQLException
	{
		try (Statement y = createStatement()) {
			y.executeUpdate("ALTER TABLE PARPERSONAL (ADD 2 MAILBCC CHAR(120))");
		}
	}
}
