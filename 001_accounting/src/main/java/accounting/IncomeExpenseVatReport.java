package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Procedimiento INF_INGRESOS_GASTOS_IVA (fecha inicio, fecha fin): los ingresos (facturas emitidas) y gastos (facturas
 * recibidas) de los registros de IVA, sumados por cliente, proveedor o acreedor: TIPO (I ingresos, G gastos), el
 * sujeto, la base (exenta y de los cinco tipos), el IVA y el total, en euros, sin las series de IVA diferido.
 */
public class IncomeExpenseVatReport extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public IncomeExpenseVatReport() {
		defineRowType("TIPO CHAR,CONTIP CHAR,CONCOD INTEGER,NOMBRE CHAR,BASE DECIMAL,IVA DECIMAL,TOTAL DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		TreeMap<String, SQLRow> parties = new TreeMap<>();
		for (String op : new String[] { "REP", "SOP" }) {
			StringBuilder sql = new StringBuilder("SELECT CONTIP,CONCOD,C.NOMBREF,CAMBIO,BASEEX");
			for (int i = 1; i <= 5; i++)
				sql.append(",IVABIM" + i + ",IVAIMP" + i);
			// S.TIPOFAC<>'D' leaves out the invoices of deferred-VAT series.
			sql.append(" FROM IVA" + op + ",IVAS" + op + " S,CONTACTOS C WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D' AND CONTIP=C.TIPO"
				+ " AND CONCOD=C.CODIGO AND FECHAREG>=? AND FECHAREG<=?");
			try (SQLQuery q = newQuery(sql.toString())) {
				q.set(1, args.get(0));
				q.set(2, args.get(1));
				for (q.run(); q.hasNext(); q.next()) {
					String type = op.equals("REP") ? "I" : "G";
					// The key puts ingresos before gastos and then sorts by contact type and code,
					// because the code is zero-padded to nine digits. For example, I + C +
					// 000000042 sorts before I + C + 000000100.
					String key = type + q.get("CONTIP") + String.format("%09d", q.getInt("CONCOD"));
					SQLRow row = parties.get(key);
					if (row == null) {
						parties.put(key, row = newRow());
						row.set("TIPO", type);
						row.set("CONTIP", q.get("CONTIP"));
						row.set("CONCOD", q.get("CONCOD"));
						row.set("NOMBRE", q.get("C.NOMBREF"));
						row.set("BASE", Constants.ZERO);
						row.set("IVA", Constants.ZERO);
					}
					BigDecimal base = q.getBigDecimal("BASEEX"), iva = Constants.ZERO;
					for (int i = 1; i <= 5; i++) {
						base = base.add(q.getBigDecimal("IVABIM" + i));
						iva = iva.add(q.getBigDecimal("IVAIMP" + i));
					}
					BigDecimal rate = q.getBigDecimal("CAMBIO");
					// Each invoice is converted with its own CAMBIO and rounded to cents before it
					// is added. The party's amount is therefore a sum of rounded euros, not the
					// rounding of a sum.
					row.set("BASE", row.getBigDecimal("BASE").add(base.multiply(rate).setScale(2, RoundingMode.HALF_UP)));
					row.set("IVA", row.getBigDecimal("IVA").add(iva.multiply(rate).setScale(2, RoundingMode.HALF_UP)));
					// TOTAL is recomputed after every invoice from the running BASE and IVA, so it
					// always equals their sum.
					row.set("TOTAL", row.getBigDecimal("BASE").add(row.getBigDecimal("IVA")));
				}
			}
		}
		rows.clear();
		rows.addAll(parties.values());
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
