package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Renumeración de los asientos: CALL ASIENTOS_RENUMERAR (EntryRenumberer) los numera de nuevo desde 1 en orden de
 * fecha, y dentro de una fecha en el de su número, con sus apuntes y lo que los enlaza.
 */
public class EntryRenumbering extends LedgerProcess {

	public EntryRenumbering(AppContext app) {
		super(app, null, "Renumeración de asientos", "renumerar los asientos por fecha");
	}

	@Override
	String run(Connection conn, Record values) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement("CALL ASIENTOS_RENUMERAR");
				PreparedStatement count = conn.prepareStatement("SELECT COUNT FROM ASIENTOS")) {
			st.executeUpdate();
			ResultSet rs = count.executeQuery();
			rs.next();
			return "Se han renumerado por fecha los " + rs.getInt(1) + " asientos.";
		}
	}
}
