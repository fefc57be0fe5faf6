/*
 * Reads each invoice in the date range once and spreads its five base, rate and amount slots into
 * groups keyed by regime, country code and rate. Each group becomes one output row, and nextRow
 * hands the rows out in key order until none are left.
 */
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
 * Procedimiento INF_IVA_369 (fecha inicio, fecha fin): las operaciones del modelo 369 (ventanilla única), es decir,
 * las facturas emitidas de las series con régimen del 369 (IVASREP.IVA369: U unión, X exterior, I importación),
 * sumadas por régimen, país del cliente y tipo de IVA, en euros.
 */
public class Vat369Query extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public Vat369Query() {
		defineRowType("REGIMEN CHAR,CODPAIS CHAR,PAIS CHAR,PORCENT DECIMAL,BASE DECIMAL,IMPORTE DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT S.IVA369,C.CODPAIS,P.NOMBRE,CAMBIO");
		for (int i = 1; i <= 5; i++)
			sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i);
		sql.append(" FROM IVAREP,IVASREP S,CONTACTOS C,PAISES P WHERE SERIE=S.CODIGO AND S.IVA369<>NULL AND CONTIP=C.TIPO"
			+ " AND CONCOD=C.CODIGO AND C.CODPAIS*=P.CODIGO AND FECHAREG>=? AND FECHAREG<=?");
		// A TreeMap keeps the groups sorted by the key text, so rows come out ordered by regime,
		// then country code, then rate text.
		TreeMap<String, SQLRow> groups = new TreeMap<>();
		try (SQLQuery q = newQuery(sql.toString())) {
			q.set(1, args.get(0));
			q.set(2, args.get(1));
			for (q.run(); q.hasNext(); q.next())
				for (int i = 1; i <= 5; i++) {
					// The key is built from the normalized rate, so slots whose rates normalize
					// alike share a group.
					BigDecimal base = q.getBigDecimal("IVABIM" + i), rate = normalizeDecimal(q.getBigDecimal("IVAPOR" + i));
					// Slots with a zero base are skipped, so empty slots never create a group.
					if (base.signum() == 0)
						continue;
					String key = q.get("S.IVA369") + " " + q.get("C.CODPAIS") + " " + rate.toPlainString();
					SQLRow row = groups.get(key);
					if (row == null) {
						groups.put(key, row = newRow());
						row.set("REGIMEN", q.get("S.IVA369"));
						row.set("CODPAIS", q.get("C.CODPAIS"));
						row.set("PAIS", q.get("P.NOMBRE"));
						row.set("PORCENT", rate);
						row.set("BASE", Constants.ZERO);
						row.set("IMPORTE", Constants.ZERO);
					}
					BigDecimal change = q.getBigDecimal("CAMBIO");
					// Each slot is converted and rounded to cents before it is added, so rounding
					// happens per slot: a base of 10.00 at CAMBIO 1.2345 gives 12.345, which adds
					// 12.35.
					row.set("BASE", row.getBigDecimal("BASE").add(base.multiply(change).setScale(2, RoundingMode.HALF_UP)));
					row.set("IMPORTE", row.getBigDecimal("IMPORTE").add(q.getBigDecimal("IVAIMP" + i).multiply(change).setScale(2, RoundingMode.HALF_UP)));
				}
		}
		// The rows are replaced only after the query finishes.
		rows.clear();
		rows.addAll(groups.values());
	}

	@Override
	public SQLRow nextRow() {
		// Returns null once the queue is empty, which ends the result.
		return rows.poll();
	}
}
