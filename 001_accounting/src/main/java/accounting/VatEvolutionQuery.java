package accounting;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento INF_EVOLUCION_IVA: la evolución del IVA a lo largo del ejercicio, una fila por mes con el IVA
 * repercutido, el soportado, su diferencia y la diferencia acumulada desde el principio del ejercicio, con las
 * cuotas del resumen mensual (INF_IVA_RESUMEN_MENSUAL) de todos los tipos.
 */
public class VatEvolutionQuery extends MonthlyVatSummaryQuery {

	public VatEvolutionQuery() {
		defineRowType("MES INTEGER,IVAREP DECIMAL,IVASOP DECIMAL,DIFERENCIA DECIMAL,ACUMULADO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		XDate from, to;
		// The year runs from FECHA0 to FECHA12 of the accounting parameters, row CODIGO=1.
		try (PreparedStatement st = prepareStatement("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No se han definido los parámetros contables.");
			from = XDate.get(rs.getObject(1));
			to = XDate.get(rs.getObject(2));
		}
		// Indexed directly by MES, so months 1 to 12 fit and index 0 is unused.
		SQLRow[] months = new SQLRow[13];
		for (SQLRow r : load(from, to).values()) {
			int m = r.getInt("MES");
			if (months[m] == null) {
				months[m] = newRow();
				months[m].set("MES", m);
				months[m].set("IVAREP", Constants.ZERO);
				months[m].set("IVASOP", Constants.ZERO);
			}
			for (String c : new String[] { "IVAREP", "IVASOP" })
				months[m].set(c, months[m].getBigDecimal(c).add(r.getBigDecimal(c)));
		}
		rows.clear();
		BigDecimal total = Constants.ZERO;
		// Months without data get no row and are skipped in the running total. For example,
		// differences of 100 in January and −30 in February give ACUMULADO 100 and then 70.
		for (SQLRow m : months)
			if (m != null) {
				m.set("DIFERENCIA", m.getBigDecimal("IVAREP").subtract(m.getBigDecimal("IVASOP")));
				total = total.add(m.getBigDecimal("DIFERENCIA"));
				m.set("ACUMULADO", total);
				rows.add(m);
			}
	}
}
