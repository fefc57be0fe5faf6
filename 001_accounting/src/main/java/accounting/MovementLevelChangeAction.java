package accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Cambio del nivel de movimiento (PARCONT.NIVMOV, las cifras de las cuentas de movimiento): cada cuenta de
 * movimiento gana o pierde ceros tras la cuenta en que acumula (con 9 cifras 43000001 pasa a 430000001), y su código
 * cambia en las tablas que la enlazan (los apuntes y demás claves ajenas), en las contrapartidas de los apuntes y en
 * las cuentas de los contactos. Una cuenta que no tiene esos ceros no puede perderlos.
 */
public class MovementLevelChangeAction extends LedgerProcess {

	public MovementLevelChangeAction(AppContext app, AccountingParams params) {
		super(app, params, "Cambio del nivel de movimiento", "cambiar las cifras de las cuentas de movimiento");
		NumberField current = new NumberField(2);
		current.setEnabled(false);
		addField("Nivel actual:", "ACTUAL", current, null);
		dialog.setDefault(current, params.getMovementLevel());
		addField("Nivel nuevo:", "NIVEL", new NumberField(2), "Nivel nuevo");
	}

	@Override
	String run(Connection conn, Record values) throws SQLException {
		int from = params.getMovementLevel(), to = values.getInt("NIVEL");
		if (to < 6 || to > 10 || to == from)
			throw new ValidationException("El nivel nuevo debe ser de 6 a 10 cifras y distinto del actual.");
		ArrayList<String[]> accounts = new ArrayList<>();
		try (PreparedStatement st = conn.prepareStatement("SELECT CODIGO,CACUM FROM CUENTAS WHERE NIVEL=? ORDER BY CODIGO")) {
			st.setObject(1, from);
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				String code = rs.getString(1).trim();
				int prefix = rs.getString(2) == null ? 4 : rs.getString(2).trim().length();
				if (to < from && !code.substring(prefix, prefix + from - to).matches("0*"))
					throw new ValidationException("La cuenta " + code + " no cabe en " + to + " cifras.");
				accounts.add(new String[] { code, code.substring(0, prefix) + (to > from ? "0".repeat(to - from) + code.substring(prefix)
					: code.substring(prefix + from - to)) });
			}
		}
		try (PreparedStatement account = conn.prepareStatement("UPDATE CUENTAS SET CODIGO=?,NIVEL=? WHERE CODIGO=?");
				PreparedStatement counterpart = conn.prepareStatement("UPDATE APUNTES SET CONTRAP=? WHERE CONTRAP=?");
				PreparedStatement contact = conn.prepareStatement("UPDATE CONTACTOS SET CUENTA=? WHERE CUENTA=?");
				PreparedStatement level = conn.prepareStatement("UPDATE PARCONT SET NIVMOV=? WHERE CODIGO=1")) {
			for (String[] a : accounts) {
				account.setObject(1, a[1]);
				account.setObject(2, to);
				account.setObject(3, a[0]);
				account.executeUpdate();
				for (PreparedStatement st : new PreparedStatement[] { counterpart, contact }) {
					st.setObject(1, a[1]);
					st.setObject(2, a[0]);
					st.executeUpdate();
				}
			}
			level.setObject(1, to);
			level.executeUpdate();
		}
		return "Se han cambiado " + accounts.size() + " cuentas de movimiento a " + to + " cifras.";
	}

	@Override
	void finished() throws IOException, SQLException {
		getApp().reload();
	}
}
