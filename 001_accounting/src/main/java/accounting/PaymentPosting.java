package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Realización de pagos (PAGOS_REALIZAR): CALL PAGOS_REALIZAR (banco, fecha, asiento, concepto, contrapartida, pagos,
 * talón). Cada pago (código, tipo y código de contacto, importe) debe seguir pendiente y como se eligió. Sin talón los
 * pagos quedan pagados por el banco (o por caja, sin banco); con talón (tipo 'C' cheque o 'P' pagaré, serie, número,
 * vencimiento) se emite el cheque o pagaré del banco por el total, con sus pagos (PAGOSTAL), que quedan emitidos hasta
 * su cargo (TALONARIO_CARGAR). Con asiento, los pagos van al debe de sus proveedores o acreedores y el total al haber de
 * la contrapartida: la indicada o, si no, la de la configuración de talonarios, la del banco o la caja.
 */
public class PaymentPosting extends PaymentLedger {

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Integer bank = args.getInteger(0);
		XDate date = args.getDate(1);
		boolean posted = Boolean.TRUE.equals(args.get(2));
		Integer concept = args.getInteger(3);
		String counterAccount = args.getString(4);
		XArray selection = args.getArray(5);
		XArray talon = args.size() > 6 ? args.getArray(6) : null;
		if (selection.isEmpty())
			throw new SQLException("No hay pagos que realizar.");
		if (talon != null && bank == null)
			throw new SQLException("Indique el banco del cheque o pagaré.");
		List<Object[]> payments = new ArrayList<>();
		for (Object o : selection) {
			XArray chosen = (XArray) o;
			Object[] p = loadPayment(chosen.get(0));
			if (p == null || !"0".equals(p[SITUATION]) || !valuesEqual(chosen.get(1), p[TYPE]) || !valuesEqual(chosen.get(2), p[CONTACT])
				|| chosen.getBigDecimal(3).compareTo((BigDecimal) p[AMOUNT]) != 0)
				throw new SQLException("Algún pago de la selección ha cambiado.");
			if (talon != null && !payments.isEmpty() && !(p[TYPE].equals(payments.get(0)[TYPE]) && p[CONTACT].equals(payments.get(0)[CONTACT])))
				throw new SQLException("Los pagos de un cheque o pagaré deben ser de un mismo proveedor o acreedor.");
			payments.add(p);
		}
		String kind = talon == null ? null : talon.getString(0);
		Integer entry = null;
		if (posted) {
			if (concept == null)
				concept = (Integer) setting("PARCYP", kind == null ? bank == null ? "PCONCAJ" : "PCONBAN" : kind.equals("C") ? "PCONCHE" : "PCONPAG");
			if (counterAccount == null)
				counterAccount = kind != null ? (String) setting("PARTALON", kind.equals("C") ? "CUENTACHE" : "CUENTAPAG")
					: bank != null ? accountOf("B", bank) : (String) setting("PARCYP", "CUENTACAJA");
			entry = postPayments(date, concept, counterAccount, payments);
		}
		for (Object[] p : payments)
			setPayment(p, talon == null ? "2" : "1", date, bank);
		if (talon != null)
			issue(talon, bank, date, payments, concept, counterAccount, entry);
	}

	/** Alta del cheque o pagaré con sus pagos. */
	private void issue(XArray talon, Integer bank, XDate date, List<Object[]> payments, Integer concept, String counterAccount,
		Integer entry) throws SQLException {
		XArray key = XArray.valueOf(talon.get(0), bank, talon.get(1) == null ? "" : talon.get(1), talon.get(2));
		try (PreparedStatement st = talonStatement("SELECT NUMERO FROM TALONARIO", key)) {
			if (st.executeQuery().next())
				throw new SQLException("Ya existe el cheque o pagaré " + key.get(3) + ".");
		}
		BigDecimal total = BigDecimal.ZERO;
		for (Object[] p : payments)
			total = total.add((BigDecimal) p[VALUE]);
		try (PreparedStatement st = prepareInsert("TALONARIO", "TIPO", "BANCO", "SERIE", "NUMERO", "FECHA", "FECHAVEN", "CONTIP", "CONCOD",
			"IMPORTE", "CONCEP", "CONTRAP", "ASIENTOEMI")) {
			Object[] values = { key.get(0), bank, key.get(2), key.get(3), date, talon.size() > 3 && talon.get(3) != null ? talon.get(3) : date,
				payments.get(0)[TYPE], payments.get(0)[CONTACT], total, concept, counterAccount, entry };
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
		try (PreparedStatement st = prepareInsert("PAGOSTAL", "TIPO", "BANCO", "SERIE", "NUMERO", "PAGO")) {
			for (int i = 0; i < 4; i++)
				st.setObject(i + 1, key.get(i));
			for (Object[] p : payments) {
				st.setObject(5, p[CODE]);
				st.executeUpdate();
			}
		}
	}
}
