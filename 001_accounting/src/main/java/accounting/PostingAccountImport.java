package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Importación de cuentas (CALL CUENTASMOV_IMPORTAR (XArray de cuentas, cada una un XArray con el código, el nombre
 * y, si se da, la imputación)): las cuentas que no existen se dan de alta con las reglas de CUENTAS_REGISTRAR
 * (AccountRegistration); de las que existen se cambia el nombre (y la imputación que se dé). Devuelve una fila con
 * las CUENTAS importadas.
 */
public class PostingAccountImport extends TypedDbSession {

	private SQLRow result;

	public PostingAccountImport() {
		defineRowType("CUENTAS INTEGER");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XArray accounts = args.getArray(0);
		try (AccountRegistration registration = new AccountRegistration();
				PreparedStatement rename = prepareStatement("UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?");
				PreparedStatement impute = prepareStatement("UPDATE CUENTAS SET IMPUTACION=? WHERE CODIGO=?")) {
			registration.shareConnection(this);
			for (Object item : accounts) {
				XArray account = (XArray) item;
				// The code is trimmed, but the name is stored as given.
				String code = account.getString(0).trim();
				Object imputation = account.size() > 2 ? account.get(2) : null;
				rename.setObject(1, account.get(1));
				rename.setObject(2, code);
				// The rename doubles as an existence check: zero rows updated means the account is
				// new and must be registered.
				if (rename.executeUpdate() == 0) {
					registration.loadTable();
					registration.setField("CODIGO", code);
					registration.setField("NOMBRE", account.get(1));
					try {
						registration.save();
					} catch (SQLException ex) {
						// The error is prefixed with the account code, and the import stops at the
						// first failure.
						throw new SQLException("Cuenta " + code + ": " + ex.getMessage(), ex);
					}
				}
				// The imputation is written only when given. For a new account it is written after
				// the save.
				if (imputation != null) {
					impute.setObject(1, imputation);
					impute.setObject(2, code);
					impute.executeUpdate();
				}
			}
		}
		result = newRow();
		// The count covers every account in the list, whether created or renamed.
		result.set("CUENTAS", accounts.size());
	}

	@Override
	public SQLRow nextRow() {
		SQLRow row = result;
		result = null;
		return row;
	}
}
