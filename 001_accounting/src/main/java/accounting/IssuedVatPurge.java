/*
 * Calls the shared DEPURAR_IVA procedure for issued VAT. It binds the year, the fixed subject type
 * "C" and the client code from its IssuedVatPurgeParams panel.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IssuedVatPurge extends PurgeProcess {

	private IssuedVatPurgeParams params = new IssuedVatPurgeParams(this);

	public IssuedVatPurge(AppContext app, AccountingParams accounting) {
		super(app, accounting, "Depuración de IVA repercutido");
	}

	@Override
	protected PreparedStatement createStatement(Connection conn) throws SQLException {
		PreparedStatement pst = conn.prepareStatement("CALL DEPURAR_IVA (?,?,?)");
		int i = 1;
		pst.setObject(i++, params.year.getObject());
		// Unlike SuppliedVatPurge, the subject type here is a constant rather than a user choice.
		pst.setObject(i++, "C");
		pst.setObject(i++, params.client.getObject());
		return pst;
	}

}
