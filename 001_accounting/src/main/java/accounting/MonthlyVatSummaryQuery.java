/*
 * Builds the monthly VAT summary in memory. load reads output and input VAT invoices in the date
 * range and folds each of their five base, rate and tax slots into one row per month and rate.
 * executeBatch then queues those rows, and nextRow hands them out one per call.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_IVA_RESUMEN_MENSUAL (fecha inicio, fecha fin): por cada mes de registro y tipo de IVA, las bases
 * y cuotas de IVA repercutido y soportado, en euros, sin las series de IVA diferido ni las facturas anuladas.
 */
public class MonthlyVatSummaryQuery extends TypedDbSession {

	private static final SQLRowType SUMMARY = new SQLRowType();

	static {
		SUMMARY.add("MES", Types.INTEGER);
		SUMMARY.add("PORCENT", Types.DECIMAL);
		for (String c : new String[] { "BASEREP", "IVAREP", "BASESOP", "IVASOP" })
			SUMMARY.add(c, Types.DECIMAL);
	}

	/**
	 * Filled by executeBatch and drained by nextRow; poll returns null once it is empty.
	 */
	protected final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public MonthlyVatSummaryQuery() {
		setRowType(SUMMARY);
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		// Cleared first so a repeated call does not return rows from the previous range.
		rows.clear();
		rows.addAll(load(XDate.get(args.get(0)), XDate.get(args.get(1))).values());
	}

	/** Las filas de cada mes y tipo, en su orden. */
	protected TreeMap<String, SQLRow> load(XDate from, XDate to) throws SQLException {
		TreeMap<String, SQLRow> months = new TreeMap<>();
		for (String op : new String[] { "REP", "SOP" }) {
			StringBuilder sql = new StringBuilder("SELECT FECHAREG,CAMBIO" + (op.equals("REP") ? ",N.ANYO" : ""));
			for (int i = 1; i <= 5; i++)
				sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i);
			sql.append(" FROM IVA" + op + ",IVAS" + op + " S" + (op.equals("REP") ? ",IVANUL N" : "") + " WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D'");
			// Output invoices are outer-joined to IVANUL by year, series and number; a row with a
			// non-null N.ANYO has a match there and is skipped below.
			sql.append(op.equals("REP") ? " AND ANYO*=N.ANYO AND SERIE*=N.SERIE AND NUMERO*=N.NUMERO" : "");
			sql.append(" AND FECHAREG>=? AND FECHAREG<=?");
			try (SQLQuery q = newQuery(sql.toString())) {
				q.set(1, from);
				q.set(2, to);
				for (q.run(); q.hasNext(); q.next()) {
					if (op.equals("REP") && q.get("N.ANYO") != null)
						continue;
					BigDecimal change = q.getBigDecimal("CAMBIO");
					for (int i = 1; i <= 5; i++) {
						BigDecimal base = q.getBigDecimal("IVABIM" + i), rate = normalizeDecimal(q.getBigDecimal("IVAPOR" + i));
						if (base.signum() == 0)
							continue;
						int month = q.getDate("FECHAREG").getMes();
						// The key sorts by month, then rate. Month 3 at rate 21 gives "03 "
						// followed by the rate padded to eight characters with three decimals, so
						// the TreeMap returns rows in month and rate order.
						String key = String.format("%02d %08.3f", month, rate);
						SQLRow row = months.get(key);
						if (row == null) {
							months.put(key, row = new SQLRow(SUMMARY));
							row.set("MES", month);
							row.set("PORCENT", rate);
							for (String c : new String[] { "BASEREP", "IVAREP", "BASESOP", "IVASOP" })
								row.set(c, Constants.ZERO);
						}
						// Amounts are multiplied by CAMBIO before adding; op picks the REP or SOP
						// columns.
						add(row, "BASE" + op, base.multiply(change));
						add(row, "IVA" + op, q.getBigDecimal("IVAIMP" + i).multiply(change));
					}
				}
			}
		}
		return months;
	}

	private static void add(SQLRow row, String column, BigDecimal amount) {
		// Each amount is rounded to two decimals half up before it is added, so 10.005 adds 10.01.
		row.set(column, row.getBigDecimal(column).add(amount.setScale(2, RoundingMode.HALF_UP)));
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
