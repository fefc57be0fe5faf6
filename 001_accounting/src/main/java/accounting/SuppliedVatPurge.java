/*
 * Calls the same DEPURAR_IVA procedure as IssuedVatPurge, but the subject type comes from the
 * user's combo choice instead of a constant.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SuppliedVatPurge extends PurgeProcess {

	private SuppliedVatPurgeParams params = new SuppliedVatPurgeParams(this);

	public SuppliedVatPurge(AppContext app, AccountingParams accounting) {
		super(app, accounting, "Depuración de IVA soportado");
	}

	@Override
	protected PreparedStatement createStatement(Connection conn) throws SQLException {
		PreparedStatement pst = conn.prepareStatement("CALL DEPURAR_IVA (?,?,?)");
		int i = 1;
		pst.setObject(i++, params.year.getObject());
		// The options registered in SuppliedVatPurgeParams carry the codes P and A.
		pst.setObject(i++, params.subjectType.getObject());
		pst.setObject(i++, params.subject.getObject());
		return pst;
	}

}
