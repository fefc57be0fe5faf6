package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Actualización de base de datos para añadir la marca de facturas emitidas
 * por terceros.
 */
public class SiiThirdPartyColumnUpdate extends DbAccess
{
	@Override
	public void upgrade()
		throws SQLException
	{
		try (Statement stm = createStatement()) {
			stm.executeUpdate("ALTER TABLE IVASREP (ADD 14 SIITERCEROS BIT NOT NULL)");
			stm.executeUpdate("COMMENT ON IVASREP.SIITERCEROS IS 'SII: factura emitida por terceros'");
			stm.executeUpdate("UPDATE IVASREP SET SIITERCEROS=FALSE");
		}
	}
}
