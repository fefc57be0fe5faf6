/*
 * Builds the pages of a ratio summary report from the rows of one stored-procedure call. The
 * constructor lays out a template canvas with a code, balance, heading and three yearly-amount
 * columns, plus title and formula layouts, then runs the query with the start date, end date and
 * ratio codes. Each createPage call copies that template and takes rows from the shared query
 * cursor until the page fills. Because the cursor is shared, pages must be requested in order; a
 * page that takes no row comes back as null.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class RatioSummaryReport2 extends PageSource
{
    final RatioSummary context;
    private PageCanvas table;
    private SQLQuery query;
    private int year;
    /**
     * Four-decimal format used for small amounts and for formula results.
     */
    private MoneyFormat numberFormat = new MoneyFormat(12, 4);

    RatioSummaryReport2
        (RatioSummary container, Rectangle pageSize, Connection conn, Record rec)
            throws SQLException
    {
        super(pageSize);
        // Must be set before setupColumns, which reads context.ratioSource.
        this.context = container;
        setupColumns(rec);
        this.query = new SQLQuery
            (conn, "CALL INF_RATIOS_RESUMEN (?,?,?)");
        // Parameter order follows the three placeholders: start date, end date, ratio codes.
        int param = 1;
        query.set(param++, rec.getValue("FECHAINI"));
        query.set(param++, rec.getValue("FECHAFIN"));
        query.set(param++, container.ratioPanel.getRatioCodes());
        // Run once here; createPage then reads and advances this cursor across all pages.
        query.run();
    }

    private void setupColumns(Record rec)
    {
        // Column headers count back from this year, so 2023 gives "2021", "2022" and "2023".
        this.year = context.ratioSource.yearOf(rec.getDate("FECHAINI"));
        MoneyFormat amountFormat = new MoneyFormat(11, 2);
        this.table = new PageCanvas(this.getSize(), FontStyle.DEFAULT);
        table.addColumn("CODIGO", "Identificador");
        table.addSpacing();
        table.addSizedColumn("BALANCE", "Balance", "123.1");
        table.addSpacing();
        table.addStyledColumn("EPIGRAFE", FontStyle.LABEL, "Epígrafe", -2);
        table.addSpacing();
        table.addNumberColumn("SALDO2", Integer.toString(year - 2),
            amountFormat);
        table.addSpacing();
        table.addNumberColumn("SALDO1", Integer.toString(year - 1),
            amountFormat);
        table.addSpacing();
        table.addNumberColumn("SALDO", Integer.toString(year),
            amountFormat);
        // Captured after the main columns and before the title and formula layouts, then handed
        // back to setColumns at the end.
        ArrayList headers = table.getColumns();
        table.startLayout();
        table.addLine("TITULO", FontStyle.TITLE);
        table.startLayout();
        table.addAlignedColumn("FORMULA", -1, Alignment.RIGHT);
        table.addSpacing();
        table.addFixedColumn("=", new AccountFormat("="));
        table.addSpacing();
        table.moveTo(0, table.getColumn("SALDO2").x);
        table.addLine("TEXTO", FontStyle.TEXT);
        table.startLayout();
        // The period heading and two blank lines are written into the template canvas.
        table.put("TEXTO", "Ejercicio " + year + ": desde "
            + rec.getDate("FECHAINI").getDMY() + " hasta "
            + rec.getDate("FECHAFIN").getDMY());
        table.newLine();
        table.newLine();
        table.setColumns(headers);
    }

    /**
     * Nonzero values whose integer part has magnitude below 10 get four decimals: 0.1234 and -9.5
     * (longValue -9) qualify, 15.5 does not; zero and larger values go through put, and null shows
     * Numbers.NO_AMOUNT.
     */
    private void addAmount(PageCanvas table, String column, BigDecimal value)
    {
        // Los valores pequeños se muestran con más decimales.
        if (value != null && value.signum() != 0
            && Math.abs(value.longValue()) < 10)
        {
            table.putText(column, numberFormat.format(value));
            table.justify(column);
        }
        else
        {
            table.put(column, (value == null) ? Numbers.NO_AMOUNT : value);
        }
    }

    private void addFormulaRows(PageCanvas table)
    {
        // The formula is wrapped to the column width and written one piece per line while lines
        // remain; pieces left when lines run out are not written.
        LinkedList formula = table.splitText("FORMULA", query.getString("FORMULA"));
        if (formula != null && !formula.isEmpty())
        {
            while (table.remainingLines() > 0 && !formula.isEmpty())
            {
                table.put("FORMULA", formula.removeFirst());
                if (!formula.isEmpty())
                {
                    // No line break after the last piece, so it shares its row with "=" and the
                    // amounts.
                    table.newLine();
                }
            }
            table.put("=", "=");
        }
    }

    /**
     * Unlike addAmount, always uses the four-decimal format whatever the magnitude.
     */
    private void addPlainAmount(PageCanvas table, String column, BigDecimal value)
    {
        table.putText(column, numberFormat.format(value));
        table.justify(column);
    }

    private void addAmountRows(PageCanvas table)
    {
        addFormulaRows(table);
        String[] amountColumns = { "SALDO", "SALDO1", "SALDO2" };
        for (String colname : amountColumns)
        {
            addPlainAmount(table, colname, query.getBigDecimal(colname));
        }
        // Rule spans from SALDO2 to SALDO, under the three amounts.
        table.drawRule("SALDO2", "SALDO");
    }

    @Override
    public PageBox createPage(int index)
    {
        PageBox page = newPage();
        PageCanvas supertable = new PageCanvas(table);
        // Free lines at the start, compared at the end to tell whether anything was placed.
        int altura = supertable.remainingLines();
        page.addCanvas(supertable);
        while (supertable.remainingLines() > 0 && query.hasNext())
        {
            Integer numgrupo = query.getInteger("NUMERO");
            if (numgrupo != null)
            {
                // A group heading needs its NUMERO plus two free lines, so NUMERO 3 needs 5;
                // otherwise the loop stops before query.next and the row is read again on the next
                // page.
                if (supertable.remainingLines() < numgrupo.intValue() + 2)
                {
                    break;
                }
                supertable.newLine();
                supertable.put("TITULO", query.get("NOMBRE"));
                supertable.endRow();
            }
            else if (query.get("CODIGO") != null)
            {
                supertable.put("CODIGO", query.get("CODIGO"));
                supertable.put("BALANCE", query.get("BALANCE")
                     + "." + query.get("GRUPO"));
                supertable.put("EPIGRAFE", query.get("EPIGRAFE")
                     + ": " + query.get("NOMBRE"));
                addAmount(supertable, "SALDO2", query.getBigDecimal("SALDO2"));
                addAmount(supertable, "SALDO1", query.getBigDecimal("SALDO1"));
                addAmount(supertable, "SALDO", query.getBigDecimal("SALDO"));
                supertable.endRow();
            }
            else
            {
                // A formula row needs at least two free lines.
                if (supertable.remainingLines() < 2)
                {
                    break;
                }
                addAmountRows(supertable);
            }
            // Advances only after a row was placed.
            query.next();
        }
        return (supertable.remainingLines() < altura) ? page : null;
    }

}
