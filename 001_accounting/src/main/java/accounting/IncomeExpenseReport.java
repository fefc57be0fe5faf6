package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Ingresos y gastos de cada mes (CALL INF_INGRESOS_GASTOS (XMap de parámetros)): los ingresos son el haber menos el
 * debe de los apuntes de las cuentas del grupo 7 y los gastos el debe menos el haber de las del grupo 6, sin los de
 * regularización y cierre (conceptos 2 y 3), entre FECHAINI y FECHAFIN si se dan. Una fila por mes (MES, su nombre)
 * con los INGRESOS, los GASTOS, el RESULTADO y el ACUMULADO, como INFORME_INGRESOS_GASTOS_IVA con las bases de IVA.
 */
public class IncomeExpenseReport extends TypedDbSession {

	private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

	public IncomeExpenseReport() {
		defineRowType("MES CHAR,INGRESOS DECIMAL,GASTOS DECIMAL,RESULTADO DECIMAL,ACUMULADO DECIMAL");
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		BigDecimal[] income = new BigDecimal[12], expenses = new BigDecimal[12];
		// Null parameters mean no date limits.
		fillMonthlyTotals(this, args.get(0) == null ? new XMap() : (XMap) args.get(0), income, expenses);
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < 12; i++) {
			BigDecimal result = income[i].subtract(expenses[i]);
			total = total.add(result);
			SQLRow row = newRow();
			row.set("MES", XDate.getMes(i));
			row.set("INGRESOS", income[i]);
			row.set("GASTOS", expenses[i]);
			row.set("RESULTADO", result);
			row.set("ACUMULADO", total);
			rows.add(row);
		}
	}

	/** Suma por mes de la fecha los ingresos y los gastos de los apuntes. */
	static void fillMonthlyTotals(DbSession session, XMap pars, BigDecimal[] income, BigDecimal[] expenses) throws SQLException {
		Arrays.fill(income, BigDecimal.ZERO);
		Arrays.fill(expenses, BigDecimal.ZERO);
		XDate from = XDate.get(pars.get("FECHAINI")), to = XDate.get(pars.get("FECHAFIN"));
		// The string comparison takes accounts that start with 6 or 7.
		try (PreparedStatement st = session.prepareStatement("SELECT FECHA,CUENTA,CONCEP,ESDEBE,VALOR FROM APUNTES WHERE CUENTA>='6' AND CUENTA<'8'")) {
			for (ResultSet rs = st.executeQuery(); rs.next();) {
				XDate date = XDate.get(rs.getObject(1));
				int concept = rs.getInt(3);
				// Regularization and closing entries (concepts 2 and 3) are skipped. Both date
				// limits are inclusive.
				if (concept == 2 || concept == 3 || from != null && date.compareTo(from) < 0 || to != null && date.compareTo(to) > 0)
					continue;
				// Debit is positive and credit negative. A credit of 100 to a 7 account adds 100
				// to income, and a debit of 100 to a 6 account adds 100 to expenses.
				BigDecimal amount = rs.getBoolean(4) ? rs.getBigDecimal(5) : rs.getBigDecimal(5).negate();
				// getMes counts from 1. Without limits, entries from different years add into the
				// same month.
				int month = date.getMes() - 1;
				if (rs.getString(2).startsWith("7"))
					income[month] = income[month].subtract(amount);
				else
					expenses[month] = expenses[month].add(amount);
			}
		}
	}

	@Override
	public SQLRow nextRow() {
		// Returns null once the twelve rows have been read.
		return rows.poll();
	}
}
