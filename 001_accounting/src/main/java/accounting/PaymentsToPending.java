package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Vuelta a pendiente de un pago pagado (PAGOS_A_PENDIENTE): CALL PAGOS_A_PENDIENTE (pago). Los pagos de un cheque o
 * pagaré o de una orden de pago vuelven a pendiente al borrar éstos. El asiento del pago, si lo tuvo, no se toca.
 */
public class PaymentsToPending extends PaymentLedger {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Object code = args.get(0);
		Object[] payment = loadPayment(code);
		if (payment == null || !"2".equals(payment[SITUATION]))
			throw new SQLException("Sólo se pueden pasar a pendiente los pagos pagados.");
		for (String[] link : new String[][] { { "PAGOSTAL", "un cheque o pagaré" }, { "PAGOSORDEN", "una orden de pago" } })
			try (PreparedStatement st = prepareStatement("SELECT PAGO FROM " + link[0] + " WHERE PAGO=?")) {
				st.setObject(1, code);
				ResultSet rs = st.executeQuery();
				if (rs.next())
					throw new SQLException("El pago está en " + link[1] + ": vuelve a pendiente al borrarlo.");
			}
		setPayment(payment, "0", null, null);
	}
}
