package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Cambia PARIVA.L390CLAVE, que añade la 7.8.7 (RepresentativeMigration), por L390CODIGO, la columna que leen
 * AccountingParams y TaxParams para el modelo 390. El código muestra que lo hizo una actualización entre la
 * 7.8.7 y la 8.3.4, pero no cuál: se hace en esta, la última antes de la 8.3.4. No se copia el valor, porque
 * nada muestra que la clave y el código signifiquen lo mismo. Nada más muestra qué cambió esta versión.
 */
public class Upgrade832 extends DbAccess {

	@Override
	public void upgrade() throws SQLException {
		try (Statement st=createStatement()) {
			st.executeUpdate("ALTER TABLE PARIVA (DROP L390CLAVE,ADD L390CODIGO INTEGER)");
		}
	}

}
