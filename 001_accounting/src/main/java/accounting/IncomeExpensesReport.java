/*
 * Monthly income and expense listing: the constructor adds the date fields to the request form,
 * and fill defines five columns, then passes both dates in one XMap as the single procedure
 * argument.
 */
package accounting;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XMap;

/** Ingresos y gastos de cada mes entre dos fechas, con el resultado y el acumulado (CALL INF_INGRESOS_GASTOS). */
public class IncomeExpensesReport extends LedgerListing {

	public IncomeExpensesReport(AppContext app, AccountingParams params) {
		super(app, params, "Ingresos y gastos");
		addDates();
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("MES", "Mes", text(12));
		page.addColumn("INGRESOS", "Ingresos", AMOUNT);
		page.addColumn("GASTOS", "Gastos", AMOUNT);
		page.addColumn("RESULTADO", "Resultado", AMOUNT);
		page.addColumn("ACUMULADO", "Acumulado", AMOUNT);
		// Only these two values are copied from the request into the argument map.
		XMap dates = new XMap();
		dates.put("FECHAINI", request.get("FECHAINI"));
		dates.put("FECHAFIN", request.get("FECHAFIN"));
		// Array order must match the addColumn order above for each value to land in its column.
		addRows(page, conn, "CALL INF_INGRESOS_GASTOS (?)", rs -> new Object[] { rs.getObject("MES"), rs.getObject("INGRESOS"), rs.getObject("GASTOS"),
			rs.getObject("RESULTADO"), rs.getObject("ACUMULADO") }, dates);
	}
}
