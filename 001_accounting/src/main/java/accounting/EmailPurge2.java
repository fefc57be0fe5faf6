/*
 * Purge process that calls DEPURAR_ENVIOMAIL with a single argument, the year taken from its
 * EmailPurgeParams panel.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EmailPurge2 extends PurgeProcess {

	private EmailPurgeParams params = new EmailPurgeParams(this);

	public EmailPurge2(AppContext app, AccountingParams accounting) {
		super(app, accounting, "Depuración de envíos por e-mail");
	}

	@Override
	protected PreparedStatement createStatement(Connection conn) throws SQLException {
		// There is only one placeholder, so the year is the only panel value that reaches the
		// procedure.
		PreparedStatement pst = conn.prepareStatement("CALL DEPURAR_ENVIOMAIL (?)");
		pst.setObject(1, params.year.getObject());
		return pst;
	}

}
