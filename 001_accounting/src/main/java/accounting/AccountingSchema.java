package accounting;

import java.sql.Connection;
import java.sql.SQLException;

import bd4.jdbc.DbSession;

/**
 * Actualizaciones de la base de datos principal (CONT): empresas, ejercicios, grupos, accesos y permisos. Una base de
 * datos principal nueva (sin tablas) se crea en su versión desde su guion, accounting/schema-main.sql; una anterior
 * a la 8.4.6 recibe la configuración tributaria de las empresas (TaxConfigMigration).
 */
public class AccountingSchema extends DbUpgrader {

	static final String MAIN_SCRIPT = "schema-main.sql";

	private boolean newDatabase;

	public AccountingSchema(AppContext app) {
		super(app, "8.4.6");
	}

	@Override
	public void runUpgrade(Connection connection, String password) {
		// This must run before super.runUpgrade, because migrate() reads newDatabase to choose the
		// 8.4.6 step.
		newDatabase = !DbSession.tableExistsIn(connection, "EMPRESAS");
		super.runUpgrade(connection, password);
	}

	@Override
	public void migrate() {
		// A database without EMPRESAS is built from the script at this version. An existing one
		// gets TaxConfigMigration instead.
		addUpgrade("8.4.6", newDatabase ? new DbAccess() {
			@Override
			public void upgrade() throws SQLException {
				// The same script runs in two passes, first with false, then with true.
				TableCopyHelper.runScript(getConnection(), MAIN_SCRIPT, false);
				TableCopyHelper.runScript(getConnection(), MAIN_SCRIPT, true);
			}
		} : new TaxConfigMigration());
	}
}
