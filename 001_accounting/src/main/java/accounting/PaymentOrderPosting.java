package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Realización de una orden de pago (ORDENESPAGO_REALIZAR): CALL ORDENESPAGO_REALIZAR (orden, asiento). Los pagos de la
 * orden, que deben estar pendientes, quedan pagados por su banco en su fecha de cargo; con asiento, van al debe de sus
 * proveedores o acreedores y el total al haber de la cuenta del banco, y la orden guarda el asiento.
 */
public class PaymentOrderPosting extends PaymentLedger {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object order = args.get(0);
		Object[] header = loadOrder(order);
		List<Object[]> payments = orderPayments(order);
		if (payments.isEmpty())
			throw new SQLException("La orden de pago " + order + " no tiene pagos.");
		for (Object[] p : payments)
			if (!"0".equals(p[SITUATION]))
				throw new SQLException("La orden de pago " + order + " ya está realizada.");
		Integer bank = (Integer) header[0];
		XDate date = (XDate) header[1];
		if (Boolean.TRUE.equals(args.get(1))) {
			Integer entry = postPayments(date, (Integer) setting("PARCYP", "PCONBAN"), accountOf("B", bank), payments);
			try (PreparedStatement st = prepareStatement("UPDATE ORDENESPAGO SET ASIENTO=? WHERE CODIGO=?")) {
				st.setObject(1, entry);
				st.setObject(2, order);
				st.executeUpdate();
			}
		}
		for (Object[] p : payments)
			setPayment(p, "2", date, bank);
	}

	/** Banco, fecha de cargo y asiento de la orden; error si no existe. */
	Object[] loadOrder(Object order) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT BANCO,FCARGO,ASIENTO FROM ORDENESPAGO WHERE CODIGO=?")) {
			st.setObject(1, order);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la orden de pago " + order + ".");
			return new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3) };
		}
	}

	/** Los pagos de la orden, por vencimiento. */
	List<Object[]> orderPayments(Object order) throws SQLException {
		PreparedStatement st = prepareStatement("SELECT PAGO FROM PAGOSORDEN WHERE ORDEN=? ORDER BY FECHAVEN,PAGO");
		st.setObject(1, order);
		return payments(st);
	}
}
