/*
 * Asks for an account, whose name is looked up in CUENTAS, and a new account code. It then runs
 * the move procedure and reports how many entries were moved.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cambio de cuenta de movimiento: los apuntes de una cuenta pasan a otra, que se crea si no existe, con sus sumas
 * (CALL CUENTASMOV_CAMBIAR).
 */
public class MovementAccountsChangeAction extends LedgerProcess {

	public MovementAccountsChangeAction(AppContext app, AccountingParams params) {
		super(app, params, "Cambio de cuenta de movimiento", "pasar los apuntes de la cuenta a la cuenta nueva");
		TextField name = new TextField(30);
		name.setEnabled(false);
		TextField account = addField("Cuenta:", "CUENTA", new TextField(params.getMovementLevel()), "Cuenta", name);
		dialog.addCodeLookup(account, name, "CUENTAS", "Cuenta");
		addField("Cuenta nueva:", "NUEVA", new TextField(params.getMovementLevel()), "Cuenta nueva");
	}

	@Override
	String run(Connection conn, Record values) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement("CALL CUENTASMOV_CAMBIAR (?,?)")) {
			// Codes are trimmed both for the call and for the result message.
			st.setObject(1, values.getString("CUENTA").trim());
			st.setObject(2, values.getString("NUEVA").trim());
			ResultSet rs = st.executeQuery();
			// The procedure's first row holds, in its first column, the count of entries moved,
			// which goes into the result message.
			rs.next();
			return "Se han pasado " + rs.getInt(1) + " apuntes de la cuenta " + values.getString("CUENTA").trim() + " a la cuenta "
				+ values.getString("NUEVA").trim() + ".";
		}
	}
}
