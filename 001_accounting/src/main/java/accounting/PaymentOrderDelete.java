package accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Borrado de una orden de pago (ORDENESPAGO_DELETE): CALL ORDENESPAGO_DELETE (orden). Si estaba realizada, sus pagos
 * vuelven a estar pendientes y se borra su asiento; después se borran la orden y sus vínculos con los pagos.
 */
public class PaymentOrderDelete extends PaymentOrderPosting {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object order = args.get(0);
		Object[] header = loadOrder(order);
		for (Object[] p : orderPayments(order))
			if (!"0".equals(p[SITUATION]))
				setPayment(p, "0", null, null);
		for (String sql : new String[] { "DELETE FROM PAGOSORDEN WHERE ORDEN=?", "DELETE FROM ORDENESPAGO WHERE CODIGO=?" })
			try (PreparedStatement st = prepareStatement(sql)) {
				st.setObject(1, order);
				st.executeUpdate();
			}
		deleteEntry(header[2]);
	}
}
