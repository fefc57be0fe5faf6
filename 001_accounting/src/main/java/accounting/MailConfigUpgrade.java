package accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Cambia las columnas {@code MAILSMTP} y {@code MAILUSER} de {@code PARIVA} y
 * {@code PARPERSONAL} a {@code CHAR(80)}.
 */
public class MailConfigUpgrade extends DbAccess {
	@Override
	public void upgrade() throws SQLException {
		try (Statement add = createStatement()) {
			addMailColumns(add, "PARIVA", false);
			addMailColumns(add, "PARPERSONAL", false);
		}
	}

	protected void addMailColumns(Statement add, String tableName, boolean notNull)
			throws SQLException {
		StringBuilder bld = new StringBuilder();
		bld.append("ALTER TABLE ").append(tableName).append(" (");
		bld.append("ALTER MAILSMTP CHAR(80)");
		bld.append(notNull ? " NOT NULL," : ",");
		bld.append("ALTER MAILUSER CHAR(80)").append(')');
		add.executeUpdate(bld.toString());
	}
}
