package accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Importación de cuentas de un fichero de texto separado por ';' (como lo guarda Excel): en cada línea el código, el
 * nombre y, si se quiere, la imputación. Las cuentas nuevas se dan de alta y de las que existen se cambia el nombre
 * (CALL CUENTASMOV_IMPORTAR).
 */
public class AccountsImport extends LedgerProcess {

	public AccountsImport(AppContext app, AccountingParams params) {
		super(app, params, "Importación de cuentas", "importar las cuentas del fichero");
		addFile();
	}

	@Override
	String run(Connection conn, Record values) throws IOException, SQLException {
		XArray accounts = new XArray();
		for (String[] line : readLines(values)) {
			if (line.length < 2 || line[0] == null || line[1] == null)
				throw new ValidationException("Falta el código o el nombre de la cuenta en la línea " + (accounts.size() + 1) + " del fichero.");
			accounts.add(XArray.valueOf(line[0], line[1], line.length > 2 ? line[2] : null));
		}
		try (PreparedStatement st = conn.prepareStatement("CALL CUENTASMOV_IMPORTAR (?)")) {
			st.setObject(1, accounts);
			ResultSet rs = st.executeQuery();
			rs.next();
			return "Se han importado " + rs.getInt(1) + " cuentas.";
		}
	}
}
