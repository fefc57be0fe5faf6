/*
 * Applies follow-up schema changes to the VERI*FACTU tables. VRFTCAD.ESTADO becomes text, the
 * submission XML columns become mandatory, VRFTCAD.ENVIO becomes nullable for records not yet
 * sent, and FORIVAREP gets a QR label. UpgradeHooks.afterUpgrade runs last, while the statement is
 * still open.
 */
package accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class VerifactuMigrationFix extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement stmt = createStatement()) {
			alterVrftCadEstado(stmt);
			alterVrftEnvCad(stmt);
			alterForIvarepQr(stmt);
			UpgradeHooks.afterUpgrade(this);
		}
	}

	private void alterVrftCadEstado(Statement stmt) throws SQLException {
		// ESTADO se vuelve a crear como texto
		stmt.executeUpdate("ALTER TABLE VRFTCAD (DROP ESTADO)");
		stmt.executeUpdate("ALTER TABLE VRFTCAD (ADD 3 ESTADO CHAR(30))");
		stmt.executeUpdate("COMMENT ON VRFTCAD.ESTADO IS 'NULL: pendiente de enviar'");
	}

	private void alterVrftEnvCad(Statement stmt) throws SQLException {
		stmt.executeUpdate("ALTER TABLE VRFTENV (ALTER CSV CHAR(16),ALTER XMLENV LONG CHAR NOT NULL,ALTER XMLRES LONG CHAR NOT NULL)");

		// ENVIO admite nulos para los registros pendientes
		stmt.executeUpdate("ALTER TABLE VRFTCAD (ALTER ENVIO INTEGER)");
		stmt.executeUpdate("COMMENT ON VRFTCAD.ENVIO IS 'NULL: pendiente de enviar'");
	}

	private void alterForIvarepQr(Statement stmt) throws SQLException {
		stmt.executeUpdate("ALTER TABLE FORIVAREP (ADD 39 VRFTQR CHAR(30) NOT NULL)");
		stmt.executeUpdate("COMMENT ON FORIVAREP.VRFTQR IS 'QR tributario para VERI*FACTU'");
		// Fills the new NOT NULL column for existing formats.
		stmt.executeUpdate("UPDATE FORIVAREP SET VRFTQR='QR tributario'");
	}

}
