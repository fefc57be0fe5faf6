/*
 * Runs the DEPURAR_COBROS stored procedure as a purge process. It passes the year and the
 * remittances flag, both read from a CollectionPurgeParams panel built for this instance.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CollectionPurge extends PurgeProcess {

	private CollectionPurgeParams params = new CollectionPurgeParams(this);

	public CollectionPurge(AppContext app, AccountingParams accounting) {
		super(app, accounting, "Depuración de cobros");
	}

	@Override
	protected PreparedStatement createStatement(Connection conn) throws SQLException {
		// Parameters bind by position, so the order of these setObject calls must match the two
		// placeholders: the year first, then the checkbox value.
		PreparedStatement pst = conn.prepareStatement("CALL DEPURAR_COBROS (?,?)");
		pst.setObject(1, params.year.getObject());
		pst.setObject(2, params.remittancesCheck.getObject());
		return pst;
	}

}
