/*
 * Shows one account over the year, month by month: debit, credit, the month's balance and the
 * running total, all from CALL INF_EVOLUCION_CUENTA.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/** Evolución anual de una cuenta: por cada mes, sus sumas, el saldo del mes y el acumulado (CALL INF_EVOLUCION_CUENTA). */
public class AccountEvolutionReport extends LedgerListing {

	public AccountEvolutionReport(AppContext app, AccountingParams params) {
		super(app, params, "Evolución anual de la cuenta");
		addAccount("Cuenta:", "CUENTA", "Cuenta");
	}

	/**
	 * The page heading appends the trimmed account code to the report title, so each printout
	 * names its account.
	 */
	@Override
	public PageSource createDefaultPage(Rectangle bounds, Connection conn, Record request) {
		return new HeaderedPage(bounds, getAppTitle(), getTitle() + " " + request.getString("CUENTA").trim());
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("MES", "Mes", text(12));
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		page.addColumn("SALDO", "Saldo", AMOUNT);
		page.addColumn("ACUMULADO", "Acumulado", AMOUNT);
		// Month numbers from the procedure are turned into names by params.getMonthName, and the
		// account code is passed trimmed, as in the heading.
		addRows(page, conn, "CALL INF_EVOLUCION_CUENTA (?)", rs -> new Object[] { params.getMonthName(rs.getInt("MES")), rs.getObject("DEBE"),
			rs.getObject("HABER"), rs.getObject("SALDO"), rs.getObject("ACUMULADO") }, request.getString("CUENTA").trim());
	}
}
