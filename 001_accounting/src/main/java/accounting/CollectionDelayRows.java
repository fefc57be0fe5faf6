package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Desfase de los cobros (CALL INF_COBROS_DESFASE (fecha inicial, fecha final)): por cliente, los cobros pagados
 * (no agrupados) con fecha de pago entre las fechas, su importe y los días que por término medio, ponderados por el
 * importe, se pagaron después (o antes, en negativo) del vencimiento.
 */
public class CollectionDelayRows extends SQLRowReader {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public CollectionDelayRows() {
		defineRowType("CLIENTE INTEGER,NOMBRE CHAR,COBROS INTEGER,IMPORTE DECIMAL,DIAS DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		try (PreparedStatement st = prepareStatement("SELECT CLIENTE,N.NOMBREF,FECHAVEN,FECHAPAG,IMPORTE FROM COBROS,CONTACTOS N"
				+ " WHERE N.TIPO='C' AND CLIENTE=N.CODIGO AND SITUACION='2' AND GRUPO=NULL AND FECHAPAG>=? AND FECHAPAG<=? ORDER BY CLIENTE")) {
			st.setObject(1, args.get(0));
			st.setObject(2, args.get(1));
			ResultSet rs = st.executeQuery();
			SQLRow row = null;
			BigDecimal weighted = Constants.ZERO;
			while (rs.next()) {
				// A new client flushes the previous one before starting its own counters.
				if (row == null || !row.get("CLIENTE").equals(rs.getObject("CLIENTE"))) {
					finish(row, weighted);
					row = newRow();
					row.set("CLIENTE", rs.getObject("CLIENTE"));
					row.set("NOMBRE", rs.getObject("N.NOMBREF"));
					row.set("COBROS", 0);
					row.set("IMPORTE", Constants.ZERO);
					weighted = Constants.ZERO;
				}
				BigDecimal amount = rs.getBigDecimal("IMPORTE");
				XDate due = (XDate) rs.getObject("FECHAVEN"), paid = (XDate) rs.getObject("FECHAPAG");
				// Days are positive when paid after the due date and negative when paid before it.
				int days = due.compareTo(paid) <= 0 ? XDate.getElapsedDays(due, paid) : -XDate.getElapsedDays(paid, due);
				row.set("COBROS", row.getInt("COBROS") + 1);
				row.set("IMPORTE", row.getBigDecimal("IMPORTE").add(amount));
				// Each amount weights its days. Example: 100 paid 10 days late and 300 paid 2 days
				// early give 1000 − 600 = 400, which over 400 in total averages 1.0 day.
				weighted = weighted.add(amount.multiply(BigDecimal.valueOf(days)));
			}
			// Flushes the last client, and does nothing when no rows were read.
			finish(row, weighted);
		}
	}

	private void finish(SQLRow row, BigDecimal weighted) {
		if (row == null)
			return;
		BigDecimal total = row.getBigDecimal("IMPORTE");
		// A zero total gives 0 days instead of dividing by zero. The result is rounded half up to
		// one decimal.
		row.set("DIAS", total.signum() == 0 ? Constants.ZERO : weighted.divide(total, 1, RoundingMode.HALF_UP));
		rows.add(row);
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
