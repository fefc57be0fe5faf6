package accounting;

import bd4.jdbc.DbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Vencimientos (cobros) de un registro de IVA repercutido. CALL COBROS_CALCULAR con:
 * ('INSERT', año, serie, número, cliente, cambio, total, documento, fecha del documento, forma de pago,
 * día fijo de pago 1, día fijo de pago 2) crea un cobro pendiente por el total, que vence en la fecha del documento
 * o en el primer día fijo de pago siguiente; con una lista de vencimientos [fecha, importe] en lugar de los días
 * fijos crea uno por cada elemento. ('DELETE', año, serie, número) borra los cobros del registro, que deben estar
 * pendientes. El pendiente del contacto se lleva en PAGOSPDT (BalanceUpdater).
 */
public class IvaSalesDispatcher extends DbSession {

	private final boolean sales;
	private final String table, link, linkColumn;
	private BalanceUpdater pending;

	public IvaSalesDispatcher() {
		this(true, "COBROS", "COBROSIVA", "COBRO");
	}

	protected IvaSalesDispatcher(boolean sales, String table, String link, String linkColumn) {
		this.sales = sales;
		this.table = table;
		this.link = link;
		this.linkColumn = linkColumn;
	}

	public void run(XArray args) throws SQLException {
		executeBatch(args);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		Iterator<?> it = args.iterator();
		String op = (String) it.next();
		Object[] key = { it.next(), it.next(), it.next() };
		if (pending == null) {
			pending = new BalanceUpdater();
			pending.shareConnection(this);
		}
		if (op.equals("DELETE"))
			delete(key);
		else
			insert(key, sales ? "C" : (String) it.next(), (Integer) it.next(), it);
	}

	private void insert(Object[] key, String contactType, Integer contact, Iterator<?> it) throws SQLException {
		BigDecimal rate = (BigDecimal) it.next(), total = (BigDecimal) it.next();
		Object document = it.next();
		XDate docDate = (XDate) it.next();
		Integer paymentMethod = (Integer) it.next();
		if (paymentMethod == null)
			throw new SQLException("No se ha indicado la forma de pago.");
		Object next = it.next();
		XArray dues = next instanceof XArray ? (XArray) next : XArray.valueOf(XArray.valueOf(dueDate(docDate, next, it.next()), total));
		String[] columns = sales ? new String[] { "CLIENTE", "CODIGO", "FECHAVEN", "FECHADOC", "DOCUMENTO", "CAMBIO", "IMPORTE", "FORMAPAGO" }
				: new String[] { "CONTIP", "CONCOD", "CODIGO", "FECHAVEN", "FECHADOC", "DOCUMENTO", "CAMBIO", "IMPORTE", "FORMAPAGO" };
		try (DocNumberSource numbers = new DocNumberSource();
				PreparedStatement due = prepareInsert(table, columns);
				PreparedStatement linkInsert = prepareInsert(link, "ANYO", "SERIE", "NUMERO", linkColumn)) {
			numbers.shareConnection(this);
			int k = 1;
			if (!sales)
				due.setObject(k++, contactType);
			due.setObject(k++, contact);
			for (Object d : dues) {
				XArray item = (XArray) d;
				int code = numbers.nextNumber(true, table, "CODIGO");
				Object[] values = { code, item.get(0), docDate, document, rate, item.get(1), paymentMethod };
				for (int i = 0; i < values.length; i++)
					due.setObject(k + i, values[i]);
				due.executeUpdate();
				for (int i = 0; i < 3; i++)
					linkInsert.setObject(i + 1, key[i]);
				linkInsert.setObject(4, code);
				linkInsert.executeUpdate();
				pending.updateBalance(contactType, contact, (BigDecimal) item.get(1));
			}
		}
	}

	/** La fecha, o el primer día fijo de pago (día del mes) que no sea anterior a ella. */
	private static XDate dueDate(XDate date, Object... fixedDays) {
		XDate best = null;
		for (Object day : fixedDays)
			if (day != null && !day.toString().isBlank()) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(date);
				int d = Integer.parseInt(day.toString().trim());
				if (cal.get(Calendar.DAY_OF_MONTH) > d)
					cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(d, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				XDate candidate = new XDate(cal);
				if (best == null || candidate.compareTo(best) < 0)
					best = candidate;
			}
		return best == null ? date : best;
	}

	private void delete(Object[] key) throws SQLException {
		String contact = sales ? "D.CLIENTE" : "D.CONTIP,D.CONCOD";
		try (PreparedStatement select = prepareStatement("SELECT " + linkColumn + ",D.SITUACION,D.IMPORTE," + contact + " FROM " + link + "," + table
				+ " D WHERE " + linkColumn + "=D.CODIGO AND ANYO=? AND SERIE=? AND NUMERO=?");
				PreparedStatement delete = prepareStatement("DELETE FROM " + table + " WHERE CODIGO=?")) {
			for (int i = 0; i < 3; i++)
				select.setObject(i + 1, key[i]);
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				if (!"0".equals(rs.getString("D.SITUACION")))
					throw new SQLException("El registro de IVA " + key[0] + "-" + key[1] + "." + key[2] + " tiene " + table.toLowerCase()
							+ " realizados o remesados.\nNo se puede modificar ni borrar.");
				delete.setObject(1, rs.getObject(1));
				delete.executeUpdate();
				pending.updateBalance(sales ? "C" : rs.getString("D.CONTIP"), sales ? (Integer) rs.getObject("D.CLIENTE") : (Integer) rs.getObject("D.CONCOD"),
						rs.getBigDecimal("D.IMPORTE").negate());
			}
		}
	}

	@Override
	public void close() {
		closeQuietly(pending);
	}
}
