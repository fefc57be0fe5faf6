/*
 * Compares each inventory's valued lines with its account balance at a chosen date. For every
 * INVENCAB row, in code order, a second prepared statement is rebound to that code to sum quantity
 * times price over its INVENLIN lines. AccountingInventoryReport.balance then supplies the account
 * balance, and one row is added with the total, the balance and total minus balance.
 */
package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Comprobación del inventario: de cada inventario (INVENCAB), el total de sus líneas (cantidad por precio), el saldo de
 * su cuenta a la fecha y la diferencia entre los dos.
 */
public class InventoryCheckReport extends ReportJob {

	public InventoryCheckReport(AppContext context, AccountingParams params) {
		super(context, "Comprobación del inventario");
		AmortizationForecastReport.options(this, "Saldos a:", "FECHA", new DateField(), params.periodDate(12));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CODIGO", "Código", new TextFormat(4));
		page.addColumn("NOMBRE", "Inventario", new AccountFormat("x".repeat(30)));
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		for (String column : new String[] {"Inventario", "Saldo", "Diferencia"})
			page.addColumn(column.toUpperCase(), column, new MoneyFormat(11, 2));
		try (PreparedStatement st = conn.prepareStatement("SELECT CODIGO,NOMBRE,CUENTA FROM INVENCAB ORDER BY CODIGO");
				PreparedStatement lines = conn.prepareStatement("SELECT CANTIDAD,PRECIO FROM INVENLIN WHERE CODIGO=?")) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				BigDecimal total = Numbers.ZERO;
				lines.setObject(1, rs.getObject("CODIGO"));
				ResultSet ls = lines.executeQuery();
				while (ls.next())
					total = total.add(ls.getBigDecimal("CANTIDAD").multiply(ls.getBigDecimal("PRECIO")));
				// An inventory without an account gets a zero balance, so its difference equals
				// its total.
				BigDecimal balance = rs.getString("CUENTA") == null ? Numbers.ZERO
					: AccountingInventoryReport.balance(conn, rs.getString("CUENTA"), (XDate)request.get("FECHA"));
				page.addRow(rs.getObject("CODIGO"), rs.getString("NOMBRE"), rs.getString("CUENTA"), total, balance, total.subtract(balance));
			}
		}
		return page;
	}
}
