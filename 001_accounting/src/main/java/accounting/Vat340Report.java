package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Procedimiento INF_IVA_340 (fecha inicio, fecha fin): los libros registro del modelo 340 del periodo, un registro
 * por factura y tipo de IVA: libro (E expedidas, R recibidas), fecha, número de factura (el del registro en las
 * expedidas, el documento del proveedor en las recibidas), NIF, nombre y país del titular, base, tipo y cuota de IVA
 * y de recargo, y el total de la factura. No entran las series de IVA diferido, las del modelo 369 ni las facturas
 * anuladas.
 */
public class Vat340Report extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public Vat340Report() {
		defineRowType("LIBRO CHAR,FECHA DATE,FACTURA CHAR,DNICIF CHAR,NOMBRE CHAR,CODPAIS CHAR,BASE DECIMAL,PORCENT DECIMAL,CUOTA DECIMAL,"
			+ "RECPOR DECIMAL,RECCUOTA DECIMAL,TOTAL DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		rows.clear();
		// Issued invoices (REP) are read first, so E rows come before R rows.
		for (String op : new String[] { "REP", "SOP" }) {
			boolean rep = op.equals("REP");
			StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,C.NOMBREF,C.DNICIF,C.CODPAIS,BASEEX");
			sql.append(rep ? ",N.ANYO" : ",NOMBREF,DNICIF,CODPAIS");
			for (int i = 1; i <= 5; i++)
				sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i + ",RECPOR" + i + ",RECIMP" + i);
			sql.append(" FROM IVA" + op + ",IVAS" + op + " S,CONTACTOS C" + (rep ? ",IVANUL N" : "") + " WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D'"
				+ " AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");
			// The *= outer join keeps every invoice. An annulled one shows a non-null N.ANYO and
			// is skipped below.
			sql.append(rep ? " AND S.IVA369=NULL AND ANYO*=N.ANYO AND SERIE*=N.SERIE AND NUMERO*=N.NUMERO" : "");
			sql.append(" AND FECHAREG>=? AND FECHAREG<=? ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
			try (SQLQuery q = newQuery(sql.toString())) {
				q.set(1, args.get(0));
				q.set(2, args.get(1));
				for (q.run(); q.hasNext(); q.next()) {
					if (rep && q.get("N.ANYO") != null)
						continue;
					// A received invoice with its own NOMBREF uses its own name, NIF and country
					// instead of the contact's.
					boolean own = !rep && q.get("NOMBREF") != null;
					SQLRow invoice = newRow();
					invoice.set("LIBRO", rep ? "E" : "R");
					invoice.set("FECHA", q.get("FECHAREG"));
					invoice.set("FACTURA", rep ? q.get("ANYO") + "-" + q.get("SERIE") + "." + q.get("NUMERO") : q.get("DOCUMENTO"));
					for (String c : new String[] { "NOMBREF", "DNICIF", "CODPAIS" })
						invoice.set(c.equals("NOMBREF") ? "NOMBRE" : c, q.get(own ? c : "C." + c));
					BigDecimal total = q.getBigDecimal("BASEEX");
					int first = rows.size();
					// The exempt base becomes a line with zero rates, but only when it is nonzero.
					if (total.signum() != 0)
						addLine(invoice, total, Constants.ZERO, Constants.ZERO, Constants.ZERO, Constants.ZERO);
					for (int i = 1; i <= 5; i++)
						if (q.getBigDecimal("IVABIM" + i).signum() != 0) {
							addLine(invoice, q.getBigDecimal("IVABIM" + i), q.getBigDecimal("IVAPOR" + i), q.getBigDecimal("IVAIMP" + i),
								q.getBigDecimal("RECPOR" + i), q.getBigDecimal("RECIMP" + i));
							// The total is the exempt base plus, for each slot, base, VAT and
							// surcharge. Example: base 100 with VAT 21 and surcharge 5.20 gives
							// 126.20.
							total = total.add(q.getBigDecimal("IVABIM" + i)).add(q.getBigDecimal("IVAIMP" + i)).add(q.getBigDecimal("RECIMP" + i));
						}
					int n = 0;
					// The deque iterates in insertion order, so the rows from index first onward
					// are this invoice's lines. They all get its total. An invoice with no nonzero
					// amount adds no rows.
					for (SQLRow r : rows)
						if (n++ >= first)
							r.set("TOTAL", total);
				}
			}
		}
	}

	private void addLine(SQLRow invoice, BigDecimal base, BigDecimal rate, BigDecimal amount, BigDecimal surchargeRate, BigDecimal surcharge) {
		SQLRow row = new SQLRow(invoice);
		row.set("BASE", base);
		row.set("PORCENT", normalizeDecimal(rate));
		row.set("CUOTA", amount);
		row.set("RECPOR", normalizeDecimal(surchargeRate));
		row.set("RECCUOTA", surcharge);
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
