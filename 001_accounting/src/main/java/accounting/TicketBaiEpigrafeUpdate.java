package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Actualización de base de datos para añadir el epígrafe LROE
 * usado en TicketBAI en Bizkaia.
 */
public class TicketBaiEpigrafeUpdate extends DbAccess
{
	@Override
	public void upgrade()
		throws SQLException
	{
		try (Statement y = createStatement()) {
			y.executeUpdate("ALTER TABLE PARIVA (ADD 63 TBAIEPILROE CHAR(10))");
			y.executeUpdate("COMMENT ON PARIVA.TBAIEPILROE IS 'Epígrafe LROE para TicketBAI en Bizkaia'");
		}
	}
}
