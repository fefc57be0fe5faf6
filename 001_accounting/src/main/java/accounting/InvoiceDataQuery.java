/*
 * Builds the rows needed to print one issued invoice and hands them out in order. executeBatch
 * checks the request against the stored invoice and fills one header row from the invoice,
 * contact, currency, payment, bank and print-format tables. It then queues a row for each detail
 * line, a supplied-expenses row if the amount is not zero, and due-date rows when the format asks
 * for them. nextRow drains that queue. The queue and the open statements are shared state that
 * close() releases at the start of every batch. Tax-mode flags read in setConnection decide
 * whether the header is marked as pending submission.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.FifoList;
import lib.util.XArray;

// Devuelve los datos necesarios para imprimir una factura emitida al cliente
// indicado. Componentes filas resultantes:
//
//      - Factura: datos de la cabecera y pie, según parametrización.
//      - Línea: una por cada línea de detalle.
//      - Suplidos: una si la factura tiene suplidos.
//      - Vencimiento: una por cada vencimiento, si la parametrización los muestra.

public class InvoiceDataQuery extends TypedDbSession {

    /**
     * Each statement is kept in a field so close() can release it. Every statement except
     * verificationStatement is prepared anew on each batch.
     */
    private PreparedStatement mainStatement;
    private PreparedStatement headerStatement;
    private PreparedStatement lineStatement;
    private PreparedStatement rectifiedStatement;
    private PreparedStatement dueDateStatement;
    private PreparedStatement verificationStatement;
    /**
     * First-in, first-out queue of result rows: the header first, then lines, the supplied row and
     * due dates. nextRow takes them out in that order.
     */
    private FifoList rows = new FifoList();
    /**
     * Tax-mode flags set once per connection by setConnection and read by isUnverified.
     */
    private boolean verifiable, tbaiRequired;

    /**
     * The tax configuration is read through this session as soon as the connection is set. The
     * flags therefore always match the database the queries run against.
     */
    @Override
    public void setConnection(Connection con) {
        super.setConnection(con);
        Integer config = TaxParams.readTaxConfig(this);
        verifiable = TaxParams.isVeriFactu(config);
        tbaiRequired = TaxParams.isTicketBaiMode(config);
    }

    /**
     * The batch must hold exactly seven values in this order: year, series, number, subject type,
     * customer code, payment method and format code.
     */
    @Override
    public void executeBatch(XArray a) throws SQLException {
        Iterator i = a.iterator();
        Integer year = (Integer)i.next();
        String sr = (String)i.next();
        Integer number = (Integer)i.next();
        String cli = (String)i.next();
        Integer ref = (Integer)i.next();
        Integer form = (Integer)i.next();
        Integer formatCode = (Integer)i.next();
        assert !i.hasNext();
        // Releases statements and rows left over from a previous batch. Without this, stale rows
        // would be printed ahead of the new invoice.
        close();
        // Only customer invoices are handled, so a subject type other than "C" is rejected before
        // any query runs.
        if (!"C".equals(cli))
            throw new SQLException("El sujeto pasivo no es cliente.");
        SQLRow header = newRowFor(ROW_TYPE);
        // loadHeader must run before checkLines because it returns the per-rate base map that the
        // lines are checked against.
        Map vats = loadHeader(header, year, sr, number, ref, form);
        setRectified(header, year, sr, number);
        // The format fields go into the header row before it is queued. addSuppliedRow and
        // addDueDates read their labels, date pattern and language from these F. fields.
        setHeaderFields(header, formatCode);
        // The header is queued before the lines so that nextRow returns it first.
        rows.put(header);
        checkLines(year, sr, number, vats);
        addSuppliedRow(header);
        if (header.getBoolean("F.XVENCIMIENTO"))
            addDueDates(header, year, sr, number);
    }

    /**
     * Reads the invoice with its customer contact, currency, payment method, optional bank account
     * and optional TicketBAI record. It copies the printable fields into the header and returns
     * the VAT bases grouped by rate. The five numbered slots each hold a base, a VAT percent and
     * amount, and a surcharge percent and amount.
     */
    private Map loadHeader(SQLRow header, Integer year, String sr,
            Integer number, Integer ref, Integer form) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CONCOD,FORMAPAGO,");
        sql.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
        sql.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,C.DNICIF,");
        sql.append("M.SIMBOLO,F.NOMBRE,F.OBSERV,B.CLAVE,");
        sql.append("CAMBIO,BASEEX,GASTOSF,SUPLIDOS");
        for (int i = 1; i <= 5; i++) {
            sql.append(",IVABIM" + i);
            sql.append(",IVAPOR" + i);
            sql.append(",IVAIMP" + i);
            sql.append(",RECPOR" + i);
            sql.append(",RECIMP" + i);
        }
        sql.append(",TRIBPDTENV,T.TBAI ");
        sql.append("FROM IVAREP,CLIENTES S,CONTACTOS C,");
        sql.append("CLICUBAN B,MONEDAS M,FORMASPAGO F,TBAIFAC T ");
        sql.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
        sql.append("AND CONCOD=S.CODIGO ");
        sql.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
        // The *= comparisons are outer joins. They keep the invoice when the customer has no bank
        // account or there is no TicketBAI record, and those columns then come back as null.
        sql.append("AND CONCOD*=B.CLIENTE AND S.CUEBAN*=B.CODIGO ");
        sql.append("AND S.MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO ");
        sql.append("AND ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO");
        mainStatement = prepareStatement(sql.toString());
        int c = 1;
        mainStatement.setObject(c++, year);
        mainStatement.setObject(c++, sr);
        mainStatement.setObject(c++, number);
        ResultSet rs = mainStatement.executeQuery();
        rs.next();
        // The stored customer and payment method must equal the ones in the request. A mismatch
        // means the caller is printing the wrong document.
        if (!valuesEqual(ref, rs.getObject("CONCOD")))
            throw new SQLException("El cliente es distinto.");
        if (!valuesEqual(form, rs.getObject("FORMAPAGO")))
            throw new SQLException("La forma de pago es distinta.");
        header.set("NOMBREF", rs, "C.NOMBREF");
        header.set("NOMBREC", rs, "C.NOMBREC");
        header.set("DOMICILIO", rs, "C.DOMICILIO");
        header.set("DOMICILIO2", rs, "C.DOMICILIO2");
        header.set("CPOSTAL", rs, "C.CPOSTAL");
        header.set("POBLACION", rs, "C.POBLACION");
        header.set("PROVINCIA", rs, "C.PROVINCIA");
        header.set("PAIS", rs, "C.PAIS");
        header.set("DNICIF", rs, "C.DNICIF");
        header.set("MONEDA", rs, "M.SIMBOLO");
        header.set("FORMAPAGO", rs, "F.NOMBRE");
        header.set("FPOBSERV", rs, "F.OBSERV");
        header.set("BANCO", rs, "B.CLAVE");
        header.set("SUPLIDOS", rs);
        // TOTALFMC is the total in the converted currency, computed by totalAmount instead of read
        // from a column.
        header.set("TOTALFMC", totalAmount(rs));
        // isUnverified reads T.TBAI from this same result set, so it must be called while rs is
        // still on the invoice row.
        header.set("TRIBPDTENV", isUnverified(year, sr, number, rs));
        header.set("TBAI", rs, "T.TBAI");
        return vatBases(rs);
    }

    /**
     * Adds the exempt base, the financial charges and, for each slot with a non-zero base, the
     * base plus its VAT and surcharge. Empty slots add nothing, even if a percent is stored there.
     */
    private BigDecimal totalAmount(ResultSet rs) throws SQLException {
        BigDecimal res = convertedAmount(rs, "BASEEX").add(
                convertedAmount(rs, "GASTOSF"));
        for (int i = 1; i <= 5; i++) {
            BigDecimal a = convertedAmount(rs, "IVABIM" + i);
            if (a.signum() == 0)
                continue;
            BigDecimal iva = convertedTax(rs, "IVA", i);
            BigDecimal rec = convertedTax(rs, "REC", i);
            res = res.add(a).add(iva).add(rec);
        }
        return res;
    }

    /**
     * If the rate CAMBIO is exactly one, the stored amount is returned unchanged. compareTo
     * ignores scale, so 1 and 1.00 both count as one. Otherwise the amount is multiplied by the
     * rate and rounded half-up to two decimals. For example, 33.33 at rate 1.5 gives 49.995, which
     * becomes 50.00.
     */
    private BigDecimal convertedAmount(ResultSet rs, String col)
            throws SQLException {
        BigDecimal rate = rs.getBigDecimal("CAMBIO");
        if (rate.compareTo(Constants.ONE) == 0)
            return rs.getBigDecimal(col);
        BigDecimal amount = rs.getBigDecimal(col);
        amount = amount.multiply(rate);
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * With a rate of one, the stored tax amount is used. Otherwise the tax is recomputed from the
     * converted base rather than converting the stored tax. For example, base 100.00 at rate 1.1
     * becomes 110.00, and at 21 percent that gives 23.10.
     */
    private BigDecimal convertedTax(ResultSet rs, String type, int index)
            throws SQLException {
        if (rs.getBigDecimal("CAMBIO").compareTo(Constants.ONE) == 0)
            return rs.getBigDecimal(type + "IMP" + index);
        BigDecimal amount = convertedAmount(rs, "IVABIM" + index);
        amount = amount.multiply(rs.getBigDecimal(type + "POR" + index));
        amount = amount.divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
        return amount;
    }

    /**
     * The invoice counts as pending if any of three checks holds: it is flagged as pending
     * submission; TicketBAI mode is on and the outer join found no TicketBAI record; or VeriFactu
     * mode is on and no VRFTFAC row exists for this year, series and number.
     */
    private boolean isUnverified(Integer year, String sr, Integer number,
            ResultSet rs) throws SQLException {
        if (rs.getBoolean("TRIBPDTENV"))
            return true;
        if (tbaiRequired && rs.getString("T.TBAI") == null)
            return true;
        if (verifiable) {
            // Prepared lazily, only when VeriFactu mode needs it. A fetch size of one is enough
            // because the query only tests whether a row exists.
            if (verificationStatement == null) {
                verificationStatement = prepareStatement(
                    "SELECT ANYO FROM VRFTFAC ORDER BY"
                    + " ANYO,SERIE,NUMERO,CADENA INDEX ANYO=?,SERIE=?,NUMERO=?"
                );
                verificationStatement.setFetchSize(1);
            }
            int c = 1;
            verificationStatement.setObject(c++, year);
            verificationStatement.setObject(c++, sr);
            verificationStatement.setObject(c++, number);
            return !verificationStatement.executeQuery().next();
        }
        return false;
    }

    /**
     * Lists the invoices this one rectifies, one per line in the form year-series.number. For
     * example, RANYO 7, RSERIE B, RNUMERO 12 gives 7-B.12. When there are none, RECTIFD is set to
     * null rather than to an empty text.
     */
    private void setRectified(SQLRow header, Integer year, String sr,
            Integer number) throws SQLException {
        rectifiedStatement = prepareStatement(
                "SELECT RANYO,RSERIE,RNUMERO FROM IVAREPR ORDER BY"
                + " ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO"
                + " INDEX ANYO=?,SERIE=?,NUMERO=?");
        int c = 1;
        rectifiedStatement.setObject(c++, year);
        rectifiedStatement.setObject(c++, sr);
        rectifiedStatement.setObject(c++, number);
        ResultSet rs = rectifiedStatement.executeQuery();
        StringBuilder buf = new StringBuilder();
        while (rs.next()) {
            if (buf.length() > 0)
                buf.append('\n');
            buf.append(rs.getObject("RANYO"));
            buf.append('-');
            buf.append(rs.getObject("RSERIE"));
            buf.append('.');
            buf.append(rs.getObject("RNUMERO"));
        }
        header.set("RECTIFD", buf.length() > 0 ? buf.toString() : null);
    }

    /**
     * Copies every column of the chosen print format, logo and letterhead into the header. Each
     * value is stored under its column label. Every label the query returns must therefore also be
     * declared in ROW_TYPE with a matching prefix, such as F.TITULO or L.IMAGEN.
     */
    private void setHeaderFields(SQLRow row, Integer formatCode) throws SQLException {
        String sql =
          "SELECT F.VRFTQR,F.FACTURA,F.FECHA,F.DNICIF,F.PAGINA,F.RECTIFD,F.RECTIFM,"
        + "F.CONCEPTO,F.REFERENCIA,F.UNIDADES,F.PRECIO,F.IMPORTE,F.SUPLIDOS,"
        + "F.VENCIMIENTO,F.BRUTO,F.DTOPPAG,F.GASTOSF,F.FORMAPAGO,F.DFPAGO,"
        + "F.BANCO,F.BASE,F.IVAPOR,F.IVAIMP,F.RECPOR,F.RECIMP,F.TOTALF,F.RETBASE,"
        + "F.RETPOR,F.RETIMP,F.TOTPAG,F.XDNICIF,F.XREFERENCIA,"
        + "F.XUNIDADES,F.XPRECIO,F.XIVAPOR,F.XVENCIMIENTO,"
        + "F.XFORMAPAGO,F.XDFPAGO,F.XBANCO,F.TITULO,F.XTITULO,F.COPIA,F.LENGUAJE,"
        + "F.FFECHA,F.FFECHAVTO,F.COMADECIMAL,F.FONTOBSERV,F.OBSERV,F.PIE1,F.PIE2,"
        + "F.PAGMARSUP,F.PAGMARIZQ,F.PAGMARINF,F.PAGMARDER,F.DUPLEX,F.COLORORG,"
        + "F.COLORCOP,L.IMAGEN,M.MEMBRETN,M.MEMBRETR FROM FORIVAREP F,"
        + "LOGOTIPOS L,MEMBRETES M "
        + "WHERE CODIGO=? AND LOGOTIPO*=L.CODIGO AND MEMBRETE*=M.CODIGO";
        headerStatement = prepareStatement(sql);
        int c = 1;
        headerStatement.setObject(c++, formatCode);
        ResultSet rs = headerStatement.executeQuery();
        rs.next();
        ResultSetMetaData md = rs.getMetaData();
        int max = md.getColumnCount();
        for (int i = 1; i <= max; i++) {
            String columnName = md.getColumnLabel(i);
            row.set(columnName, rs);
        }
    }

    /**
     * Queues one row per detail line and checks that the line amounts add up to the invoice bases.
     * Each line amount is subtracted from the remaining base of its VAT rate. Once all lines are
     * read, every remainder must be zero.
     */
    private void checkLines(Integer year, String sr,
            Integer number, Map al) throws SQLException {
        String sql = "SELECT DESCRIP,REFERENCIA,UNIDADES,PRECIO,IVAPOR"
                + " FROM IVAREPLIN ORDER BY ANYO,SERIE,NUMERO,LINEA"
                + " INDEX ANYO=?,SERIE=?,NUMERO=?";
        lineStatement = prepareStatement(sql);
        int c = 1;
        lineStatement.setObject(c++, year);
        lineStatement.setObject(c++, sr);
        lineStatement.setObject(c++, number);
        ResultSet rs = lineStatement.executeQuery();
        boolean lines = false;
        while (rs.next()) {
            BigDecimal unidades = rs.getBigDecimal("UNIDADES");
            BigDecimal precio = rs.getBigDecimal("PRECIO");
            BigDecimal ivapor = rs.getBigDecimal("IVAPOR");
            BigDecimal importe = null;
            lines = true;
            // The line amount is units times price, rounded half-up to two decimals: 3 × 1.255 =
            // 3.765 gives 3.77. If either value is null, the line is still printed with no amount,
            // and nothing is subtracted for it.
            if (unidades != null && precio != null) {
                importe = unidades.multiply(precio);
                importe = importe.setScale(2, RoundingMode.HALF_UP);
            }
            SQLRow line = new SQLRow(ROW_TYPE);
            line.set("DESCRIP", rs);
            line.set("REFERENCIA", rs);
            line.set("UNIDADES", unidades);
            line.set("PRECIO", precio);
            line.set("IMPORTE", importe);
            line.set("IVAPOR", ivapor);
            rows.put(line);
            // A line without a rate counts as rate zero, which is where vatBases also places the
            // exempt base. Rates are normalized on both sides because BigDecimal.equals, and so
            // the HashMap lookup, depends on scale.
            BigDecimal vat = ivapor == null ? Constants.ZERO
                                            : normalizeDecimal(ivapor);
            // A line whose rate has no base in the invoice is rejected at once.
            BigDecimal lim = (BigDecimal)al.get(vat);
            if (lim == null)
                throw new SQLException("El tipo de IVA "
                        + toText(vat) + "% no existe en la factura.");
            if (importe != null)
                al.put(vat, lim.subtract(importe));
        }
        // The final balance check runs only if at least one line exists, so an invoice with no
        // lines is not checked. Example: bases of 100.00 at 21 and 50.00 at 10 with lines of 60.00
        // and 40.00, both at 21, leave 50.00 at rate 10, and the check throws.
        if (lines) {
            for (Object e : al.entrySet()) {
                Map.Entry en = (Map.Entry)e;
                BigDecimal lim = (BigDecimal)en.getValue();
                if (lim.signum() != 0)
                    throw new SQLException("El tipo de IVA "
                            + toText(en.getKey())
                            + "% no está correctamente desglosado en la tabla"
                            + " de importes.\nResto: " + toText(en.getValue()));
            }
        }
    }

    /**
     * Groups the five slot bases by normalized rate. Slots sharing a rate are summed. The exempt
     * base BASEEX is added to the rate-zero entry, which is created if no slot has rate zero. The
     * caller changes the returned map in place.
     */
    private Map vatBases(ResultSet rs) throws SQLException {
        Map al = new HashMap();
        for (int i = 1; i <= 5; i++) {
            BigDecimal vat = normalizeDecimal(rs.getBigDecimal("IVAPOR" + i));
            BigDecimal prev = (BigDecimal)al.get(vat);
            BigDecimal base = rs.getBigDecimal("IVABIM" + i);
            al.put(vat, prev == null ? base : prev.add(base));
        }
        BigDecimal a = (BigDecimal)al.get(Constants.ZERO);
        if (a == null)
            a = Constants.ZERO;
        a = a.add(rs.getBigDecimal("BASEEX"));
        al.put(Constants.ZERO, a);
        return al;
    }

    /**
     * Adds nothing when the supplied amount is zero. It reads F.SUPLIDOS, so it must run after
     * setHeaderFields.
     */
    private void addSuppliedRow(SQLRow header) {
        BigDecimal supplied = header.getBigDecimal("SUPLIDOS");
        if (supplied.signum() != 0) {
            // Fila con la etiqueta de suplidos y su importe.
            SQLRow sr = new SQLRow(ROW_TYPE);
            // The label uses the VENCIMIENTO column and the amount uses IMPORTE, so this row lays
            // out like a due-date row.
            sr.set("VENCIMIENTO", header.getString("F.SUPLIDOS")
                    + ":  ");
            sr.set("IMPORTE", supplied);
            rows.put(sr);
        }
    }

    /**
     * Queues one row per collection linked to the invoice, ordered by collection. The label is the
     * format's due-date caption, then the due date in the format's pattern and language, then a
     * colon.
     */
    private void addDueDates(SQLRow header, Integer year, String sr,
            Integer number) throws SQLException {
        String label = header.getString("F.VENCIMIENTO") + "  ";
        String pattern = header.getString("F.FFECHAVTO");
        String lang = header.getString("F.LENGUAJE");
        DateFormat df = new DateFormat(pattern, lang);
        dueDateStatement = prepareStatement("SELECT C.FECHAVEN,"
                + "C.IMPORTE FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO"
                + " ORDER BY ANYO,SERIE,NUMERO,COBRO INDEX ANYO=?,SERIE=?,NUMERO=?");
        int c = 1;
        dueDateStatement.setObject(c++, year);
        dueDateStatement.setObject(c++, sr);
        dueDateStatement.setObject(c++, number);
        ResultSet rs = dueDateStatement.executeQuery();
        while (rs.next()) {
            String date = df.format(rs.getObject("C.FECHAVEN"));
            SQLRow vto = new SQLRow(ROW_TYPE);
            vto.set("VENCIMIENTO", label + date + ":  ");
            vto.set("IMPORTE", rs, "C.IMPORTE");
            rows.put(vto);
        }
    }

    /**
     * Returns null once the queue is empty, which marks the end of the result.
     */
    @Override
    public SQLRow nextRow() {
        return rows.isEmpty() ? null : (SQLRow)rows.take();
    }

    /**
     * Each statement is nulled after closing, so a second close(), or the lazy check in
     * isUnverified, sees no stale statement. The queue is cleared so no rows outlive the batch.
     */
    @Override
    public void close() {
        closeQuietly(headerStatement);
        headerStatement = null;
        closeQuietly(mainStatement);
        mainStatement = null;
        closeQuietly(lineStatement);
        lineStatement = null;
        closeQuietly(rectifiedStatement);
        rectifiedStatement = null;
        closeQuietly(dueDateStatement);
        dueDateStatement = null;
        closeQuietly(verificationStatement);
        verificationStatement = null;
        rows.clear();
    }

    /**
     * A single column layout shared by every row kind. Each row fills only its own columns: the
     * header fills the customer, total and F. parameter columns, and lines fill DESCRIP to IVAPOR.
     */
    private static final SQLRowType ROW_TYPE = new SQLRowType();

    // Columnas de cabecera, líneas y vencimientos:
    static {
        ROW_TYPE.add("NOMBREF", Types.CHAR);
        ROW_TYPE.add("NOMBREC", Types.CHAR);
        ROW_TYPE.add("DOMICILIO", Types.CHAR);
        ROW_TYPE.add("DOMICILIO2", Types.CHAR);
        ROW_TYPE.add("CPOSTAL", Types.CHAR);
        ROW_TYPE.add("POBLACION", Types.CHAR);
        ROW_TYPE.add("PROVINCIA", Types.CHAR);
        ROW_TYPE.add("PAIS", Types.CHAR);
        ROW_TYPE.add("DNICIF", Types.CHAR);
        ROW_TYPE.add("MONEDA", Types.CHAR);
        ROW_TYPE.add("FORMAPAGO", Types.CHAR);
        ROW_TYPE.add("FPOBSERV", Types.CHAR);
        ROW_TYPE.add("BANCO", Types.CHAR);
        ROW_TYPE.add("RECTIFD", Types.CHAR);
        ROW_TYPE.add("DESCRIP", Types.CHAR);
        ROW_TYPE.add("REFERENCIA", Types.CHAR);
        ROW_TYPE.add("VENCIMIENTO", Types.CHAR);
        ROW_TYPE.add("SUPLIDOS", Types.DECIMAL);
        ROW_TYPE.add("UNIDADES", Types.DECIMAL);
        ROW_TYPE.add("PRECIO", Types.DECIMAL);
        ROW_TYPE.add("IMPORTE", Types.DECIMAL);
        ROW_TYPE.add("IVAPOR", Types.DECIMAL);
        ROW_TYPE.add("TOTALFMC", Types.DECIMAL);
        ROW_TYPE.add("TRIBPDTENV", Types.BIT);
        ROW_TYPE.add("TBAI", Types.CHAR);
        // Parámetros:
        String p = "F.";
        ROW_TYPE.add(p + "VRFTQR", Types.CHAR);
        ROW_TYPE.add(p + "FACTURA", Types.CHAR);
        ROW_TYPE.add(p + "FECHA", Types.CHAR);
        ROW_TYPE.add(p + "DNICIF", Types.CHAR);
        ROW_TYPE.add(p + "PAGINA", Types.CHAR);
        ROW_TYPE.add(p + "RECTIFD", Types.CHAR);
        ROW_TYPE.add(p + "RECTIFM", Types.CHAR);
        ROW_TYPE.add(p + "CONCEPTO", Types.CHAR);
        ROW_TYPE.add(p + "REFERENCIA", Types.CHAR);
        ROW_TYPE.add(p + "UNIDADES", Types.CHAR);
        ROW_TYPE.add(p + "PRECIO", Types.CHAR);
        ROW_TYPE.add(p + "IMPORTE", Types.CHAR);
        ROW_TYPE.add(p + "SUPLIDOS", Types.CHAR);
        ROW_TYPE.add(p + "VENCIMIENTO", Types.CHAR);
        ROW_TYPE.add(p + "BRUTO", Types.CHAR);
        ROW_TYPE.add(p + "DTOPPAG", Types.CHAR);
        ROW_TYPE.add(p + "GASTOSF", Types.CHAR);
        ROW_TYPE.add(p + "FORMAPAGO", Types.CHAR);
        ROW_TYPE.add(p + "DFPAGO", Types.CHAR);
        ROW_TYPE.add(p + "BANCO", Types.CHAR);
        ROW_TYPE.add(p + "BASE", Types.CHAR);
        ROW_TYPE.add(p + "IVAPOR", Types.CHAR);
        ROW_TYPE.add(p + "IVAIMP", Types.CHAR);
        ROW_TYPE.add(p + "RECPOR", Types.CHAR);
        ROW_TYPE.add(p + "RECIMP", Types.CHAR);
        ROW_TYPE.add(p + "TOTALF", Types.CHAR);
        ROW_TYPE.add(p + "RETBASE", Types.CHAR);
        ROW_TYPE.add(p + "RETPOR", Types.CHAR);
        ROW_TYPE.add(p + "RETIMP", Types.CHAR);
        ROW_TYPE.add(p + "TOTPAG", Types.CHAR);
        ROW_TYPE.add(p + "XDNICIF", Types.BIT);
        ROW_TYPE.add(p + "XREFERENCIA", Types.BIT);
        ROW_TYPE.add(p + "XUNIDADES", Types.BIT);
        ROW_TYPE.add(p + "XPRECIO", Types.BIT);
        ROW_TYPE.add(p + "XIVAPOR", Types.BIT);
        ROW_TYPE.add(p + "XVENCIMIENTO", Types.BIT);
        ROW_TYPE.add(p + "XFORMAPAGO", Types.BIT);
        ROW_TYPE.add(p + "XDFPAGO", Types.BIT);
        ROW_TYPE.add(p + "XBANCO", Types.BIT);
        ROW_TYPE.add(p + "TITULO", Types.CHAR);
        ROW_TYPE.add(p + "XTITULO", Types.BIT);
        ROW_TYPE.add(p + "LOGOTIPO", Types.CHAR);
        ROW_TYPE.add(p + "MEMBRETE", Types.CHAR);
        ROW_TYPE.add(p + "COPIA", Types.CHAR);
        ROW_TYPE.add(p + "LENGUAJE", Types.CHAR);
        ROW_TYPE.add(p + "FFECHA", Types.CHAR);
        ROW_TYPE.add(p + "FFECHAVTO", Types.CHAR);
        ROW_TYPE.add(p + "COMADECIMAL", Types.BIT);
        ROW_TYPE.add(p + "FONTOBSERV", Types.CHAR);
        ROW_TYPE.add(p + "OBSERV", Types.CHAR);
        ROW_TYPE.add(p + "PIE1", Types.CHAR);
        ROW_TYPE.add(p + "PIE2", Types.CHAR);
        ROW_TYPE.add(p + "PAGMARSUP", Types.INTEGER);
        ROW_TYPE.add(p + "PAGMARIZQ", Types.INTEGER);
        ROW_TYPE.add(p + "PAGMARINF", Types.INTEGER);
        ROW_TYPE.add(p + "PAGMARDER", Types.INTEGER);
        ROW_TYPE.add(p + "DUPLEX", Types.BIT);
        ROW_TYPE.add(p + "COLORORG", Types.BIT);
        ROW_TYPE.add(p + "COLORCOP", Types.BIT);
        // Declared with the L. and M. prefixes that setHeaderFields uses as keys.
        ROW_TYPE.add("L.IMAGEN", Types.BINARY);
        ROW_TYPE.add("M.MEMBRETN", Types.CHAR);
        ROW_TYPE.add("M.MEMBRETR", Types.CHAR);
    }
}
