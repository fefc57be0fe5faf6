/*
 * Lists the rows of CALL INF_IMPUTACIONES for a date range, grouped by imputation, with a total
 * row after each group. The constructor adds the period fields; createPage builds the columns,
 * then walks the result set, closing a group whenever IMPUTACION differs from the previous row.
 * Totals only cover a whole group if the procedure returns rows of one imputation together.
 */
package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Sumas de imputaciones: pide las fechas e imprime en el listado sencillo (TablePage) las filas de
 * CALL INF_IMPUTACIONES (AllocationsReport), las sumas de cada cuenta en cada imputación, con el total de cada una.
 */
public class ImputationSumsReport extends ReportJob {

	public ImputationSumsReport(AppContext app, AccountingParams params) {
		super(app, "Sumas de imputaciones");
		TrialBalanceReport.periodForm(this, params);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("IMPUTACION", "Imputación", new AccountFormat("NNNNNNNNNN"));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("N".repeat(20)));
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		page.addColumn("CNOMBRE", "Nombre de la cuenta", new AccountFormat("N".repeat(20)));
		// Each name serves both as the result set column and, with its first letter kept, as the
		// header: "HABER" becomes "Haber".
		String[] columns = { "DEBE", "HABER", "SALDO" };
		for (String column : columns)
			page.addColumn(column, column.charAt(0) + column.substring(1).toLowerCase(), TrialBalanceReport.AMOUNT);
		// Stays null until the first row, so the first addTotal call adds nothing.
		String current = null;
		BigDecimal[] total = new BigDecimal[3];
		try (PreparedStatement st = TrialBalanceReport.prepare(conn, "CALL INF_IMPUTACIONES (?,?)", request.getValue("FECHAINI"),
				request.getValue("FECHAFIN"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// With imputations A, A, B the B row first emits A's total and resets the three
				// sums to zero.
				if (!rs.getString("IMPUTACION").equals(current)) {
					addTotal(page, current, total);
					current = rs.getString("IMPUTACION");
					Arrays.fill(total, Constants.ZERO);
				}
				for (int i = 0; i < columns.length; i++)
					total[i] = total[i].add(rs.getBigDecimal(columns[i]));
				page.addRow(current, rs.getString("NOMBRE"), rs.getString("CUENTA"), rs.getString("CNOMBRE"), rs.getObject("DEBE"),
					rs.getObject("HABER"), rs.getObject("SALDO"));
			}
		}
		// The loop only closes a group when a new one starts, so the last group is totalled here;
		// with no rows, current is null and nothing is added.
		addTotal(page, current, total);
		return page;
	}

	/**
	 * The total row leaves the imputation, account and account name cells empty and puts its label
	 * under Nombre.
	 */
	private static void addTotal(TablePage page, String imputation, BigDecimal[] total) {
		if (imputation != null)
			page.addRow(null, "Total " + imputation, null, null, total[0], total[1], total[2]);
	}
}
