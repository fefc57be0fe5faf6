package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_IVA_303_390 (año, mensual): las liquidaciones del modelo 303 del año que resume el modelo 390,
 * una fila por trimestre (o por mes) con el IVA devengado, el deducible y el resultado que da INF_IVA_303 (VatReport)
 * en ese periodo.
 */
public class Vat303And390Report extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public Vat303And390Report() {
		defineRowType("PERIODO CHAR,DESDE DATE,HASTA DATE,DEVENGADO DECIMAL,DEDUCIBLE DECIMAL,RESULTADO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		int year = args.getInt(0);
		// Only Boolean.TRUE selects months. null or any other value gives quarters.
		boolean monthly = Boolean.TRUE.equals(args.get(1));
		int months = monthly ? 1 : 3;
		rows.clear();
		try (VatReport report = new VatReport()) {
			report.shareConnection(this);
			for (int m = 1; m <= 12; m += months) {
				// The end is the first day of the next period minus one. For the fourth quarter (m
				// = 10), month index 12 rolls over to January of the next year, so the end is
				// December 31.
				GregorianCalendar end = new GregorianCalendar(year, m - 1 + months, 1);
				end.add(GregorianCalendar.DATE, -1);
				SQLRow row = newRow();
				// (m + 2) / 3 maps m = 1, 4, 7 and 10 to 1T through 4T.
				row.set("PERIODO", monthly ? XDate.getMes(m - 1) : (m + 2) / 3 + "T");
				row.set("DESDE", new XDate(year * 10000 + m * 100 + 1));
				row.set("HASTA", new XDate(end));
				report.loadParams(XArray.valueOf(row.get("DESDE"), row.get("HASTA"), false));
				for (SQLRow r; (r = report.nextRow()) != null;) {
					String total = r.getString("TOTAL");
					if (total != null)
						row.set(total.contains("DEVENGADO") ? "DEVENGADO" : total.contains("DEDUCIBLE") ? "DEDUCIBLE" : "RESULTADO",
							r.getBigDecimal("IMPORTE"));
				}
				rows.add(row);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		return rows.poll();
	}
}
