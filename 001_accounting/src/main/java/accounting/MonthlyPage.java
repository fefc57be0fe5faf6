/*
 * Lays out the monthly journal one page at a time from a single query cursor that stays open
 * across pages, so pages must be requested in order. The open month and the month and running
 * totals live in fields. This lets a month continue on the next page, and each later page starts
 * with the previous page's running total.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Páginas del diario mensual. CALL INF_DIARIO_MENSUAL (NIVEL) da, por cada mes
 * (MES, de 0 a 14: apertura, los doce meses, regularización y cierre), las
 * cuentas del nivel pedido con la suma de su DEBE y su HABER en el mes (CUENTA,
 * NOMBRE). Cada mes lleva su título y su total; la página acaba con la suma y sigue.
 */
class MonthlyPage extends PageSource {
	final MonthlyJournalReport owner;
	private final SQLQuery sql;
	private PageCanvas template;
	private Integer month;
	private BigDecimal monthDebit = Numbers.ZERO, monthCredit = Numbers.ZERO;
	private BigDecimal totalDebit = Numbers.ZERO, totalCredit = Numbers.ZERO;

	MonthlyPage(MonthlyJournalReport owner, Rectangle rect, Connection conn, Record pars) throws SQLException {
		super(rect);
		this.owner = owner;
		MoneyFormat amount = new MoneyFormat(13, 2);
		template = new PageCanvas(new Rectangle(getSize()), FontStyle.L);
		template.addColumn("CUENTA", "Cuenta", new AccountFormat(owner.params.getMovementLevel()));
		template.addSeparator();
		template.addTextColumn("NOMBRE", "Nombre", -1);
		template.addSeparator();
		template.addColumn("DEBE", "Debe", amount);
		template.addSeparator();
		template.addColumn("HABER", "Haber", amount);
		ArrayList columns = template.getFields();
		template.startLayoutRow();
		Rectangle name = template.getBounds("NOMBRE");
		template.addStyledField("TEXTO", FontStyle.BOLD, name.x, name.width);
		// Restores the field list taken before the bold TEXTO field was laid out over the name
		// column.
		template.setFields(columns);
		sql = owner.queryMonthly(conn, pars);
	}

	@Override
	public PageBox createPage(int number) {
		// Returns null, ending the report, once the cursor is spent and no month total is still
		// pending.
		if (!sql.hasNext() && month == null)
			return null;
		PageBox page = newPage();
		PageCanvas c = new PageCanvas(template);
		page.add(c);
		if (number > 1) {
			c.setValue("TEXTO", "Suma anterior:");
			c.setValue("DEBE", totalDebit);
			c.setValue("HABER", totalCredit);
			c.newLine();
			c.newLine();
		}
		// Keeps more than four lines free for the closing rule and running total.
		while (c.remainingLines() > 4 && (sql.hasNext() || month != null)) {
			Integer next = sql.hasNext() ? sql.getInteger("MES") : null;
			// A change of month, or the end of the cursor (next is null), prints the open month's
			// total and clears month without reading a row, so the next pass opens the new month.
			// For example, rows of month 1 then 2 print heading 1, its rows, total 1, then heading
			// 2.
			if (month != null && !month.equals(next)) {
				c.drawRule("DEBE", "HABER");
				c.setValue("TEXTO", "Total " + owner.meses[month] + ":");
				c.setValue("DEBE", monthDebit);
				c.setValue("HABER", monthCredit);
				c.newLine();
				c.newLine();
				month = null;
				continue;
			}
			if (month == null) {
				month = next;
				monthDebit = monthCredit = Numbers.ZERO;
				c.setValue("TEXTO", owner.meses[month]);
				c.newLine();
			}
			BigDecimal debit = sql.getBigDecimal("DEBE"), credit = sql.getBigDecimal("HABER");
			c.setValue("CUENTA", sql.get("CUENTA"));
			c.setValue("NOMBRE", sql.get("NOMBRE"));
			c.setValue("DEBE", debit);
			c.setValue("HABER", credit);
			c.printRow("CUENTA", "HABER");
			// Null amounts count as zero in both the month and the running totals.
			monthDebit = monthDebit.add(debit == null ? Numbers.ZERO : debit);
			monthCredit = monthCredit.add(credit == null ? Numbers.ZERO : credit);
			totalDebit = totalDebit.add(debit == null ? Numbers.ZERO : debit);
			totalCredit = totalCredit.add(credit == null ? Numbers.ZERO : credit);
			sql.next();
		}
		c.newLine();
		c.drawRule("DEBE", "HABER");
		// Suma y sigue while rows or an unprinted month total remain, Total on the last page.
		c.setValue("TEXTO", sql.hasNext() || month != null ? "Suma y sigue:" : "Total:");
		c.setValue("DEBE", totalDebit);
		c.setValue("HABER", totalCredit);
		c.newLine();
		return page;
	}
}
