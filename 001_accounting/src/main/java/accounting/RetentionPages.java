/*
 * Lays out a column template once in the constructor, then builds report pages from the owner's
 * query, one page per createPage call. Each page copies the template and reads rows in order,
 * choosing each row's kind by which columns are non-null: a retention-type heading, a subject
 * line, or an amounts line. Subject and grand totals are kept in fields, so they carry across
 * pages. Once the grand total is written, `finished` makes every later call return null, which
 * ends the page sequence.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Páginas del listado de retenciones. CALL INF_RETENCIONES da filas de tipo de
 * retención (TIPORET, NOMBRE; sólo IVA soportado), de sujeto (CONTIP, CONCOD,
 * NOMBREF, DNICIF...) y de importes (BASE, PORCENT, IMPORTE): con el detalle de
 * facturas, una por factura (ANYO, SERIE, NUMERO, FECHAREG, DOCUMENTO) tras la del
 * sujeto; si no, los importes van en la fila del sujeto. Se suma por sujeto y en total.
 */
class RetentionPages extends PageSource {
	final RetentionReport owner;
	private final SQLQuery query;
	private final boolean withInvoices;
	private final PageCanvas template;
	/**
	 * A null `partyBase` means no subject is open, so `closeParty` has no subtotal to print.
	 */
	private BigDecimal partyBase, partyAmount;
	private BigDecimal totalBase = Numbers.ZERO, totalAmount = Numbers.ZERO;
	private boolean finished;

	RetentionPages(RetentionReport owner, Rectangle bounds, Connection conn, Record data) throws SQLException {
		super(bounds);
		this.owner = owner;
		withInvoices = data.getBoolean("FACTURAS");
		MoneyFormat amount = new MoneyFormat(13, 2);
		template = new PageCanvas(new Rectangle(getSize()), FontStyle.REGULAR);
		template.addColumn("FACTURA", "Factura", new AccountFormat("9999-XX.999999"));
		template.addSeparator();
		template.addColumn("FECHAREG", "F. registro", new DateFormat());
		template.addSeparator();
		template.addTextColumn("DOCUMENTO", "Documento", -1);
		template.addSeparator();
		template.addColumn("BASE", "Base", amount);
		template.addSeparator();
		template.addColumn("PORCENT", "%", new MoneyFormat(5, 2));
		template.addSeparator();
		template.addColumn("IMPORTE", "Importe", amount);
		// The field list is saved before the SUJETO layout row is added and is set back
		// afterwards, so the list again holds the columns.
		ArrayList columns = template.getFields();
		template.startLayoutRow();
		Rectangle document = template.getBounds("DOCUMENTO");
		// SUJETO runs from the left edge to the right edge of the DOCUMENTO column, so subject and
		// heading text can cover the invoice, date and document columns.
		template.addStyledField("SUJETO", FontStyle.BOLD, 0, document.x + document.width);
		template.setFields(columns);
		query = owner.createQuery(conn, data);
		query.run();
	}

	@Override
	public PageBox createPage(int number) {
		if (finished)
			return null;
		PageBox page = newPage();
		PageCanvas c = new PageCanvas(template);
		page.add(c);
		// More than three free lines are kept, so the total block (rule, amounts and blank lines)
		// can still fit at the end of the page.
		while (c.remainingLines() > 3 && query.hasNext()) {
			if (query.get("TIPORET") != null) {
				closeParty(c);
				Object name = query.get("NOMBRE");
				c.setValue("SUJETO", "Tipo de retención " + query.get("TIPORET") + ": " + (name == null ? "TIPO DE RETENCIÓN NO ASIGNADO" : name));
				c.newLine();
				query.next();
				continue;
			}
			if (query.get("CONTIP") != null) {
				closeParty(c);
				// The new subject's sums start at zero; `closeParty` has already printed the
				// previous subject's total.
				partyBase = partyAmount = Numbers.ZERO;
				c.setValue("SUJETO", query.get("CONCOD") + "  " + query.getString("NOMBREF")
						+ (query.get("DNICIF") == null ? "" : "  (" + query.get("DNICIF") + ")"));
				// With invoice detail, the subject line stands alone and its amounts come from the
				// invoice rows that follow.
				if (withInvoices) {
					c.newLine();
					query.next();
					continue;
				}
			} else
				c.setValue("FACTURA", query.get("ANYO") + "-" + query.get("SERIE") + "." + query.get("NUMERO"));
			// Without detail, the amounts print on the subject's own line, next to its name.
			if (withInvoices) {
				c.setValue("FECHAREG", query.get("FECHAREG"));
				c.setValue("DOCUMENTO", query.get("DOCUMENTO"));
			}
			c.setValue("BASE", query.get("BASE"));
			c.setValue("PORCENT", query.get("PORCENT"));
			c.setValue("IMPORTE", query.get("IMPORTE"));
			c.printRow("FACTURA", "IMPORTE");
			// Null amounts count as zero in both the subject sum and the grand total.
			partyBase = partyBase.add(amount("BASE"));
			partyAmount = partyAmount.add(amount("IMPORTE"));
			totalBase = totalBase.add(amount("BASE"));
			totalAmount = totalAmount.add(amount("IMPORTE"));
			query.next();
		}
		// If rows are exhausted but three or fewer lines remain, this page has no total, and the
		// next call returns a page that holds only the total.
		if (!query.hasNext() && c.remainingLines() > 3) {
			closeParty(c);
			c.newLine();
			writeTotal(c, "Total:", totalBase, totalAmount);
			finished = true;
		}
		return page;
	}

	private BigDecimal amount(String column) {
		BigDecimal value = query.getBigDecimal(column);
		return value == null ? Numbers.ZERO : value;
	}

	/** Total del sujeto anterior, si tenía detalle de facturas. */
	private void closeParty(PageCanvas c) {
		// Without invoice detail, no subtotal is printed, because each subject line already shows
		// its own amounts.
		if (withInvoices && partyBase != null) {
			writeTotal(c, "Total sujeto:", partyBase, partyAmount);
			c.newLine();
		}
		partyBase = null;
	}

	private static void writeTotal(PageCanvas c, String label, BigDecimal base, BigDecimal amount) {
		c.drawRule("BASE", "IMPORTE");
		c.setValue("DOCUMENTO", label);
		c.justify("DOCUMENTO");
		c.setValue("BASE", base);
		c.setValue("IMPORTE", amount);
		c.newLine();
	}
}
