package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Ajustes de los datos al terminar una actualización de la estructura (VerifactuMigrationFix, 8.4.2).
 * La 8.4.2 vuelve a crear VRFTCAD.ESTADO como texto, vacío, y NULL pasa a significar "pendiente de enviar":
 * los registros de la cadena ya enviados (con ENVIO) toman el estado de su envío a VERI*FACTU.
 * El código no muestra más ajustes; este es el que exigen los comentarios de las columnas.
 */
final class UpgradeHooks {

	private UpgradeHooks() {
	}

	static void afterUpgrade(DbAccess upgrade) throws SQLException {
		try (Statement st = upgrade.createStatement()) {
			st.executeUpdate("UPDATE VRFTCAD SET ESTADO=(SELECT E.ESTADO FROM VRFTENV E WHERE E.CODIGO=VRFTCAD.ENVIO) WHERE ENVIO<>NULL");
		}
	}
}
