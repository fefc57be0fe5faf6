/*
 * Each createPage call copies the template canvas and fills it from the single query cursor opened
 * in the constructor, printing type headings and item rows while adding amounts to the type totals
 * and the grand totals. The cursor and the totals persist between calls, so pages must be built in
 * order. Once the grand total is written, finished makes every later call return null.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Páginas del listado de amortizaciones. CALL INF_AMORTIZ da, por cada tipo, una
 * fila con TIPO y su NOMBRE (CODIGO nulo) y después sus elementos: CODIGO, NOMBRE,
 * FECHAADQ, COSTEINI (coste), ANTERIOR (amortización acumulada al empezar el
 * periodo), PERIODO (la del periodo), ACUMULADA y PENDIENTE (valor neto al final).
 * Se suma por tipo y en total.
 */
class AmortizationPage extends PageSource {
	/**
	 * Order matters: it pairs with the titles below and indexes both totals arrays.
	 */
	static final String[] AMOUNTS = {"COSTEINI", "ANTERIOR", "PERIODO", "ACUMULADA", "PENDIENTE"};
	final AmortizationReport owner;
	private final SQLQuery query;
	private final PageCanvas template;
	/**
	 * Null before the first type heading and after each closeType, so rows read then add only to
	 * the grand totals.
	 */
	private BigDecimal[] typeTotals;
	private final BigDecimal[] totals = zeros();
	private boolean finished;

	AmortizationPage(AmortizationReport owner, Rectangle bounds, Connection conn, Record params) throws SQLException {
		super(bounds);
		this.owner = owner;
		MoneyFormat amount = new MoneyFormat(13, 2);
		template = new PageCanvas(new Rectangle(getSize()), FontStyle.REGULAR);
		template.addColumn("CODIGO", "Código", new TextFormat(6));
		template.addSeparator();
		template.addTextColumn("NOMBRE", "Nombre", -1);
		template.addSeparator();
		template.addColumn("FECHAADQ", "Adquisición", new DateFormat());
		String[] titles = {"Coste", "Acum. anterior", "Periodo", "Acumulada", "Pendiente"};
		for (int i = 0; i < AMOUNTS.length; i++) {
			template.addSeparator();
			template.addColumn(AMOUNTS[i], titles[i], amount);
		}
		ArrayList columns = template.getFields();
		template.startLayoutRow();
		Rectangle name = template.getBounds("NOMBRE");
		// TEXTO spans from the left edge to the right end of NOMBRE and holds type headings and
		// total labels. The column list saved just before is put back afterwards.
		template.addStyledField("TEXTO", FontStyle.BOLD, 0, name.x + name.width);
		template.setFields(columns);
		query = owner.executeQuery(conn, params);
	}

	private static BigDecimal[] zeros() {
		BigDecimal[] zeros = new BigDecimal[AMOUNTS.length];
		java.util.Arrays.fill(zeros, Numbers.ZERO);
		return zeros;
	}

	@Override
	public PageBox createPage(int number) {
		if (finished)
			return null;
		PageBox page = newPage();
		PageCanvas c = new PageCanvas(template);
		page.add(c);
		// More than three lines must remain, leaving room for the closing totals. A type heading
		// both closes the previous type and restarts its totals.
		while (c.remainingLines() > 3 && query.hasNext()) {
			if (query.get("CODIGO") == null) {
				closeType(c);
				typeTotals = zeros();
				c.setValue("TEXTO", query.get("TIPO") + "  " + query.getString("NOMBRE"));
				c.newLine();
			} else {
				c.setValue("CODIGO", query.get("CODIGO"));
				c.setValue("NOMBRE", query.get("NOMBRE"));
				c.setValue("FECHAADQ", query.get("FECHAADQ"));
				for (int i = 0; i < AMOUNTS.length; i++) {
					BigDecimal value = query.getBigDecimal(AMOUNTS[i]);
					c.setValue(AMOUNTS[i], value);
					if (value != null) {
						totals[i] = totals[i].add(value);
						if (typeTotals != null)
							typeTotals[i] = typeTotals[i].add(value);
					}
				}
				c.printRow("CODIGO", "PENDIENTE");
			}
			query.next();
		}
		// If the last row used the page's final lines, finished stays false. The next call then
		// finds no rows and writes only the closing totals.
		if (!query.hasNext() && c.remainingLines() > 3) {
			closeType(c);
			c.newLine();
			writeTotals(c, "Total general:", totals);
			finished = true;
		}
		return page;
	}

	private void closeType(PageCanvas c) {
		if (typeTotals != null) {
			writeTotals(c, "Total tipo:", typeTotals);
			c.newLine();
		}
		typeTotals = null;
	}

	private static void writeTotals(PageCanvas c, String label, BigDecimal[] values) {
		c.drawRule("COSTEINI", "PENDIENTE");
		c.setValue("TEXTO", label);
		for (int i = 0; i < AMOUNTS.length; i++)
			c.setValue(AMOUNTS[i], values[i]);
		c.newLine();
	}
}
