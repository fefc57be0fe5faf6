/*
 * Calls DEPURAR_PAGOS with the year and two flags from its PaymentsPurgeParams panel. One flag
 * covers cheques and promissory notes, the other payment orders.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PaymentsPurge extends PurgeProcess {

	private PaymentsPurgeParams params = new PaymentsPurgeParams(this);

	public PaymentsPurge(AppContext app, AccountingParams accounting) {
		super(app, accounting, "Depuración de pagos");
	}

	@Override
	protected PreparedStatement createStatement(Connection conn) throws SQLException {
		PreparedStatement pst = conn.prepareStatement("CALL DEPURAR_PAGOS (?,?,?)");
		int i = 1;
		// The counter i keeps the three bindings in positional order, so reordering these lines
		// changes which value reaches which placeholder.
		pst.setObject(i++, params.year.getObject());
		pst.setObject(i++, params.chequesCheck.getObject());
		pst.setObject(i++, params.paymentOrdersCheck.getObject());
		return pst;
	}

}
