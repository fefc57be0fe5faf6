/*
 * Computes the monthly journal rows in memory. It loads every account once, then reads every entry
 * in APUNTES. Each entry is mapped to a month (0 to 12, 13 for concept 2, 14 for concept 3) and
 * climbed up to its ancestor at the requested level. Its amount is added to a debit/credit pair
 * keyed by month and account. The sorted pairs become rows queued for nextRow.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Filas del diario mensual que imprime MonthlyPage (CALL INF_DIARIO_MENSUAL (nivel)): por cada mes (MES 0, la
 * apertura, a 12; 13 la regularización y 14 el cierre, los apuntes de concepto 2 y 3), las cuentas del nivel pedido
 * (sin él, las de movimiento) con la suma del DEBE y del HABER de sus apuntes y de los de sus subcuentas.
 */
public class MonthlyJournalRows extends TypedDbSession {

	/**
	 * Filled by executeBatch and drained one row at a time by nextRow, which returns null once the
	 * queue is empty.
	 */
	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public MonthlyJournalRows() {
		defineRowType("MES INTEGER,CUENTA CHAR,NOMBRE CHAR,DEBE DECIMAL,HABER DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		try (PeriodLimits limits = new PeriodLimits()) {
			limits.shareConnection(this);
			// A null level means the full account length, that is, the movement accounts.
			int level = args.get(0) == null ? limits.accountLength() : args.getInt(0);
			Map<String, Object[]> accounts = new HashMap<>();
			try (PreparedStatement st = prepareStatement("SELECT CODIGO,NOMBRE,NIVEL,CACUM FROM CUENTAS")) {
				// Value array: name, level, and the trimmed CACUM parent code, or null when there
				// is none.
				for (ResultSet rs = st.executeQuery(); rs.next();)
					accounts.put(rs.getString(1).trim(), new Object[] { rs.getString(2), rs.getInt(3), rs.getString(4) == null ? null : rs.getString(4).trim() });
			}
			TreeMap<String, BigDecimal[]> sums = new TreeMap<>();
			try (PreparedStatement st = prepareStatement("SELECT FECHA,CUENTA,CONCEP,ESDEBE,VALOR FROM APUNTES")) {
				for (ResultSet rs = st.executeQuery(); rs.next();) {
					Object concept = rs.getObject(3);
					int month = Integer.valueOf(2).equals(concept) ? 13 : Integer.valueOf(3).equals(concept) ? 14
						: Math.min(limits.periodIndex(XDate.get(rs.getObject(1))), 12);
					String code = rs.getString(2).trim();
					// Climbs while the account sits deeper than the requested level. Codes longer
					// than 5 jump to their CACUM parent, and shorter ones drop their last digit.
					// For level 3, code "4300" at level 4 becomes "430". An unknown code stops the
					// climb, and the entry is skipped below.
					while (code != null && accounts.containsKey(code) && (Integer) accounts.get(code)[1] > level)
						code = code.length() > 5 ? (String) accounts.get(code)[2] : code.length() > 1 ? code.substring(0, code.length() - 1) : null;
					if (code == null || !accounts.containsKey(code) || (Integer) accounts.get(code)[1] != level)
						continue;
					// The key is the two-digit month followed by the code, so the TreeMap orders
					// rows by month and then account. Month 3, account 430 gives "03430".
					BigDecimal[] sum = sums.computeIfAbsent(String.format("%02d", month) + code, k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
					// ESDEBE true adds to DEBE (index 0); false adds to HABER.
					int side = rs.getBoolean(4) ? 0 : 1;
					sum[side] = sum[side].add(rs.getBigDecimal(5));
				}
			}
			for (Map.Entry<String, BigDecimal[]> e : sums.entrySet()) {
				SQLRow row = newRow();
				row.set("MES", Integer.parseInt(e.getKey().substring(0, 2)));
				row.set("CUENTA", e.getKey().substring(2));
				row.set("NOMBRE", accounts.get(e.getKey().substring(2))[0]);
				row.set("DEBE", e.getValue()[0]);
				row.set("HABER", e.getValue()[1]);
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
