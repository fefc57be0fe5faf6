/*
 * Lists, series by series, every received invoice that has a nonzero VAT or surcharge base, with
 * its four totals. executeBatch takes the date range, checks it, opens the series cursor and
 * prepares a parameterized invoice query. Each nextRow call goes through nextInvoice, which
 * re-runs that invoice query for the next series whenever the current one runs out. The row sums
 * five slots of columns, converted by CAMBIO and negated for rectificative series. One shared
 * result row is reused on every call, and executeBatch must run before nextRow.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

// Devuelve, para cada serie de facturas recibidas de operaciones normales,
// las bases e importes de IVA y recargo de cada factura registrada entre las
// fechas indicadas. Las series rectificativas devuelven los importes en negativo.

public class VatDeductionQuery extends TypedDbSession {

    /**
     * The series cursor drives the outer loop, and the invoice query is run once per series with
     * the series code bound to its only parameter.
     */
    private SQLQuery seriesQuery, invoiceQuery;
    private DateEncoder store;
    /**
     * Set whenever the series changes and applied to every invoice of that series.
     */
    private boolean rectificative;
    /**
     * The same row object is returned by every nextRow call, and SERIE is only rewritten when the
     * series changes.
     */
    private final SQLRow result = newRowFor(ROW_TYPE);

    @Override
    public void executeBatch(XArray a) throws SQLException {
        // The batch must hold exactly two values, the start date and then the end date.
        Iterator i = a.iterator();
        XDate from = XDate.get(i.next());
        XDate to = XDate.get(i.next());
        assert !i.hasNext();
        // Releases the cursors of any earlier batch before new ones are opened.
        close();
        VatReportReader.checkDateRange(from, to);
        openSeries();
        openInvoices(from, to);
    }

    private void openSeries() throws SQLException {
        seriesQuery = newQuery("SELECT CODIGO,TIPOFAC FROM IVASSOP"
                + " WHERE TIPOFAC<>'D' AND TIPOPER='N' ORDER BY CODIGO");
        seriesQuery.run();
    }

    private void openInvoices(XDate from, XDate to) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT NUMERO,FECHAREG,CAMBIO");
        for (int i = 1; i <= 5; i++) {
            sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i);
            sql.append(",RECBIM" + i + ",RECPOR" + i + ",RECIMP" + i);
        }
        sql.append(" FROM IVASOP WHERE ");
        String dis = " OR ";
        // Keeps invoices with any nonzero base in any of the five slots, with each condition
        // followed by the separator.
        for (int i = 1; i <= 5; i++) {
            sql.append("IVABIM" + i + "<>0" + dis);
            sql.append("RECBIM" + i + "<>0" + dis);
        }
        // Removes the separator left after the last condition.
        sql.setLength(sql.length() - dis.length());
        sql.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
        sql.append(" INDEX SERIE=?");
        // Restricción por fechas para que el plan de ejecución tire por
        // el índice, proporcionando ya la lista de facturas ordenadas:
        sql.append(",FECHAREG>'" + from + "'");
        sql.append(",FECHAREG<'" + to + "'");
        // Only prepared here, because nextInvoice runs it once per series.
        invoiceQuery = newQuery(sql.toString());
    }

    /**
     * With a rate equal to one the stored base is returned unchanged. Otherwise it is converted
     * and rounded to cents, for example 100.00 × 0.855 = 85.5000, which becomes 85.50.
     */
    private BigDecimal scaledAmount(BigDecimal rate, String column) {
        BigDecimal amount = invoiceQuery.getBigDecimal(column);
        if (rate.compareTo(Constants.ONE) != 0)
            amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        return amount;
    }

    /**
     * With a rate of one the stored tax is kept. Otherwise it is recomputed from the converted
     * base, for example 85.50 × 21 / 100 = 17.955, which rounds half up to 17.96.
     */
    private BigDecimal scaledTax(BigDecimal rate, BigDecimal scaledAmount,
            String rateColumn, String taxColumn) {
        if (rate.compareTo(Constants.ONE) == 0)
            return invoiceQuery.getBigDecimal(taxColumn);
        BigDecimal rate2 = invoiceQuery.getBigDecimal(rateColumn);
        BigDecimal tax = scaledAmount.multiply(rate2);
        tax = tax.divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
        return tax;
    }

    /**
     * Series with no matching invoices are skipped, because the loop keeps moving on until a
     * series yields a row or none are left, which gives null.
     */
    private SQLQuery nextInvoice() throws SQLException {
        while (!invoiceQuery.hasNext()) {
            if (!seriesQuery.hasNext())
                return null;
            String name = seriesQuery.getString("CODIGO");
            result.set("SERIE", name);
            rectificative = seriesQuery.getString("TIPOFAC").equals("X");
            // The series row is read before the cursor moves, so the next check sees the following
            // series.
            seriesQuery.next();
            invoiceQuery.set(1, name);
            invoiceQuery.run();
        }
        return invoiceQuery;
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        SQLQuery invoice = nextInvoice();
        if (invoice == null)
            return null;
        // CAMBIO is the factor applied to every base and tax of this invoice.
        BigDecimal rate = invoice.getBigDecimal("CAMBIO");
        BigDecimal bieps = Constants.ZERO, bines = Constants.ZERO;
        BigDecimal ieps = Constants.ZERO, ines = Constants.ZERO;
        for (int i = 1; i <= 5; i++) {
            BigDecimal base = scaledAmount(rate, "IVABIM" + i);
            BigDecimal tax = scaledTax(rate, base, "IVAPOR" + i, "IVAIMP" + i);
            bieps = bieps.add(base);
            ieps = ieps.add(tax);
            base = scaledAmount(rate, "RECBIM" + i);
            tax = scaledTax(rate, base, "RECPOR" + i, "RECIMP" + i);
            bines = bines.add(base);
            ines = ines.add(tax);
        }
        // A rectificative series flips the sign of all four totals.
        if (rectificative) {
            bieps = bieps.negate();
            bines = bines.negate();
            ieps = ieps.negate();
            ines = ines.negate();
        }
        result.set("NUMERO", invoice, "NUMERO");
        result.set("FECHAREG", invoice, "FECHAREG");
        result.set("BDEDUCIBLE", bieps);
        result.set("BNODEDUCIBLE", bines);
        result.set("IDEDUCIBLE", ieps);
        result.set("INODEDUCIBLE", ines);
        // Moves to the next invoice only after the current one has been copied into the row.
        invoice.next();
        return result;
    }

    @Override
    public void close() {
        closeQuietly(seriesQuery);
        seriesQuery = null;
        closeQuietly(invoiceQuery);
        invoiceQuery = null;
        closeQuietly(store);
    }

    /**
     * The column layout of every row that nextRow returns.
     */
    private final static SQLRowType ROW_TYPE = new SQLRowType();

    static {
        ROW_TYPE.add("SERIE", Types.CHAR);
        ROW_TYPE.add("NUMERO", Types.INTEGER);
        ROW_TYPE.add("FECHAREG", Types.DATE);
        ROW_TYPE.add("BDEDUCIBLE", Types.DECIMAL);
        ROW_TYPE.add("BNODEDUCIBLE", Types.DECIMAL);
        ROW_TYPE.add("IDEDUCIBLE", Types.DECIMAL);
        ROW_TYPE.add("INODEDUCIBLE", Types.DECIMAL);
    }
}
