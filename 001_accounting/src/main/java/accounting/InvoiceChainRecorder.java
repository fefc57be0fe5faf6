package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TransactionHandle;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TimeZone;

import lib.util.BackgroundRunner;
import lib.util.IntRange;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Recorder of the invoice chain records used by the Verifactu entity.
 */
public class InvoiceChainRecorder extends TypedDbSession {

    private PreparedStatement insertChainStatement;
    private PreparedStatement insertAltaStatement;
    private PreparedStatement insertAnulacionStatement;
    private PreparedStatement spareStatement;
    private PreparedStatement countStatement;
    private PreparedStatement selectChainStatement;

    private TimeZone timeZone;
    private boolean tpvEnabled;

    /**
     * The {@link VerifactuSender} responsible for supervising the sending of chain data.
     */
    private static final VerifactuSender chainSupervisor = createSupervisor();

    private boolean hasResult;
    /**
     * resultRowType is static, so it is already built and filled by the static block before any
     * instance exists.
     */
    private final SQLRow resultRow = newRowFor(resultRowType);

    private static final SQLRowType resultRowType = new SQLRowType();

    static {
        resultRowType.add("PENDIENTE", Types.INTEGER);
        resultRowType.add("ERROR", Types.CHAR);
    }

    /**
     * Associates this session to the given {@link Connection}.
     * <p>Tests the existence of the ticket chain table.
     * @param con the {@link Connection} to associate.
     */
    @Override public void setConnection(Connection con) {

        super.setConnection(con);
        // Decides whether the chain query joins the ticket tables and whether ticket columns are
        // read. It must be set before queryLastChain first prepares and caches its statement.
        tpvEnabled = tableExists("VRFTTPV");
    }

    /**
     * Asserts that the given array is empty and submits all unsent chain records.
     * @param callers the array, expected to be empty.
     * @throws SQLException when a database error occurs.
     */
    @Override public void executeBatch(XArray callers) throws SQLException {

        // This path submits with dry set to true, while submitPending uses false.
        assert callers.isEmpty();
        submit(true);
    }

    /**
     * Sets the timezone controlling the timestamps created by this recorder.
     * @param id the timezone identifier.
     */
    public void setTimeZone(String id) {

        timeZone = TimeZone.getTimeZone(id);
    }

    /**
     * Returns the timezone used for the timestamps created by this recorder.
     * @return the timezone.
     */
    public TimeZone getTimeZone() {

        return timeZone;
    }

    /**
     * Registers a new invoice registration in the Verifactu chain.
     * @param year the invoice year.
     * @param series the invoice series.
     * @param number the invoice number.
     * @param fecha the invoice date.
     * @param hora the invoice time.
     * @param json the input JSON.
     * @return the chain number.
     * @throws SQLException when a database error occurs.
     */
    public int registerInvoice(
        Integer year, String series, Integer number, XDate fecha, XTime hora, Json json
    ) throws SQLException {

        // The chain record is built and inserted first because its ordinal is the CADENA key of
        // the VRFTFAC row.
        int chainValue = buildRecord(fecha, hora, json, true);

        if (insertAltaStatement == null) {
            // Parameter order below must match the column order given here.
            insertAltaStatement = prepareInsert("VRFTFAC", "CADENA", "ANYO", "SERIE", "NUMERO");
        }
        int col = 1;
        insertAltaStatement.setObject(col++, chainValue);
        insertAltaStatement.setObject(col++, year);
        insertAltaStatement.setObject(col++, series);
        insertAltaStatement.setObject(col, number);
        insertAltaStatement.executeUpdate();

        return chainValue;
    }

    /**
     * Registers an invoice cancellation in the Verifactu chain.
     * <p>The parameters are the data of the cancelled invoice.
     * @param year the cancelled invoice year.
     * @param series the cancelled invoice series.
     * @param number the cancelled invoice number.
     * @param fecha the cancellation date.
     * @param hora the cancellation time.
     * @param json the input JSON.
     * @return the chain number.
     * @throws SQLException when a database error occurs.
     */
    public int cancelInvoice(
        Integer year, String series, Integer number, XDate fecha, XTime hora, Json json
    ) throws SQLException {

        // The chain ordinal is the CADENA key of the VRFTNUL row, so the chain record comes first.
        int chainValue = buildRecord(fecha, hora, json, false);

        if (insertAnulacionStatement == null) {
            insertAnulacionStatement = prepareInsert("VRFTNUL", "CADENA", "ANYO", "SERIE", "NUMERO");
        }
        int col = 1;
        insertAnulacionStatement.setObject(col++, chainValue);
        insertAnulacionStatement.setObject(col++, year);
        insertAnulacionStatement.setObject(col++, series);
        insertAnulacionStatement.setObject(col, number);
        insertAnulacionStatement.executeUpdate();

        return chainValue;
    }

    /**
     * Submit a set of just added chain records.
     * @param ids the chain IDs.
     */
    public void submitIds(IntRange ids) throws SQLException {

        // Commits the records this session wrote before their ids are handed to the supervisor.
        // The commit happens even for an empty range, which sends nothing.
        getConnection().commit();

        if (!ids.isEmpty()) chainSupervisor.sendIds(getUrl(), ids);
    }

    /**
     * Builds an element for the chain and inserts it in the chain table.
     * <p>Fills the object "RegistroAlta" or "RegistroAnulacion" of the input
     * according to the indicated parameter with the chaining, system and hash data.
     * @param fecha the timestamp date.
     * @param hora the timestamp time.
     * @param json the input JSON.
     * @param alta if the record is a registration or a cancellation.
     * @return the chain number.
     * @throws SQLException when a database error occurs.
     */
    private int buildRecord(XDate fecha, XTime hora, Json json, boolean alta) throws SQLException {

        Json record = json.at(alta ? "RegistroAlta" : "RegistroAnulacion");

        VerifactuContext context = getIssuerContext(this);
        ResultSet rs = queryLastChain();

        Json chain = record.putObject("Encadenamiento");
        // Stays null for the first record, and that null is what the hash functions receive as the
        // previous hash.
        byte[] lastHash = null;
        int ordinal = 1;
        // Only the first row is read. Because of ORDER BY CADENA DESC it is the latest record, so
        // a last CADENA of 41 gives ordinal 42. An empty table leaves ordinal 1, lastHash null and
        // marks PrimerRegistro.
        if (rs.next()) {
            ordinal += rs.getInt("CADENA");
            lastHash = rs.getBytes("HUELLA");
            Json previous = chain.putObject("RegistroAnterior");
            previous.put2("IDEmisorFactura", context.getTaxId());
            previous.put2("NumSerieFactura", buildInvoiceNumber(rs));
            previous.put2("FechaExpedicionFactura", getInvoiceDate(rs).getDMY());
            previous.put2("Huella", TextUtil.toHex(lastHash));
        }
        else {
            // First registration.
            chain.put2("PrimerRegistro", "S");
        }

        String invoice;
        String invoiceType;
        byte[] hash;
        if (alta) {
            invoice = record.getMap("IDFactura").getString("NumSerieFactura");
            invoiceType = record.getString2("TipoFactura");
            BigDecimal total = record.getBigDecimal2("ImporteTotal");
            BigDecimal vat = record.getBigDecimal2("CuotaTotal");
            hash = VerifactuContext.hashRegistration(
                context.getTaxId(), invoice, invoiceType, fecha, hora, timeZone, total, vat, lastHash
            );
        }
        else {
            invoice = record.getMap("IDFactura").getString("NumSerieFacturaAnulada");
            hash = VerifactuContext.hashCancellation(
                context.getTaxId(), invoice, fecha, hora, timeZone, lastHash
            );
        }

        // Added after the hash is computed. None of the hashed values come from this element.
        fillSystemInfo(context, record);

        record.put2("FechaHoraHusoGenRegistro", VerifactuContext.formatTimestamp(fecha, hora, timeZone));
        record.put2("TipoHuella", "01");
        record.put2("Huella", TextUtil.toHex(hash));

        if (insertChainStatement == null) {
            // Parameter order below must follow CADENA, HUELLA, DESCRIP.
            insertChainStatement = prepareInsert("VRFTCAD", "CADENA", "HUELLA", "DESCRIP");
        }
        int col = 1;
        insertChainStatement.setObject(col++, ordinal);
        insertChainStatement.setObject(col++, hash);
        // Stores the whole input JSON, including the chaining, system and hash data just added to
        // the record.
        insertChainStatement.setObject(col, json.toString());
        insertChainStatement.executeUpdate();

        return ordinal;
    }

    /**
     * Returns the chain records, last CADENA value first, with the referenced
     * invoice, cancellation or ticket and its date, if any.
     * @return the resulting ResultSet.
     * @throws SQLException if a database error occurs.
     */
    private ResultSet queryLastChain() throws SQLException {

        if (selectChainStatement == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CADENA,HUELLA,");
            sql.append("F.ANYO,F.SERIE,F.NUMERO,FI.FECHAREG,");
            sql.append("N.ANYO,N.SERIE,N.NUMERO,NI.FECHA");
            if (tpvEnabled) sql.append(",T.ANYO,T.ALMACEN,T.CAJA,T.NUMERO,T.FECHA");
            sql.append(" FROM VRFTCAD");
            sql.append(",VRFTFAC F,IVAREP FI,VRFTNUL N,IVANUL NI");
            if (tpvEnabled) sql.append(",VRFTTPV V,TICKETS T");
            // The *= operator is an outer join, so a chain row with no matching invoice,
            // cancellation or ticket still comes back, with nulls in that document's columns. That
            // is why exactly one of the F, N or T groups is expected to be non-null per row.
            sql.append(" WHERE CADENA*=F.CADENA AND F.ANYO=FI.ANYO");
            sql.append(" AND F.SERIE=FI.SERIE AND F.NUMERO=FI.NUMERO");
            sql.append(" AND CADENA*=N.CADENA AND N.ANYO=NI.ANYO ");
            sql.append(" AND N.SERIE=NI.SERIE AND N.NUMERO=NI.NUMERO");
            if (tpvEnabled) sql.append(" AND CADENA*=V.CADENA AND V.CODIGO=T.CODIGO");
            // Latest chain record first.
            sql.append(" ORDER BY CADENA DESC");
            selectChainStatement = prepareStatement(sql.toString());
            // Fetch size 1 because only the first row of the result is ever used.
            selectChainStatement.setFetchSize(1);
        }
        return selectChainStatement.executeQuery();
    }

    /**
     * Builds the number of the document referenced by the chain record.
     * <p>Invoices and cancellations give year-series.number;
     * tickets give year-store.till.number.
     * @param rs the {@link ResultSet} selected with the last chain value and the actual document numbers.
     * @return the built string.
     */
    private String buildInvoiceNumber(ResultSet rs) throws SQLException {

        StringBuilder out = new StringBuilder();
        Integer invoice = (Integer) rs.getObject("F.ANYO");
        Integer cancelled = (Integer) rs.getObject("N.ANYO");
        // Without the ticket tables the T columns are not selected, so they must not be read here.
        Integer ticket = (tpvEnabled) ? (Integer) rs.getObject("T.ANYO") : null;
        if (invoice != null) {
            // Each chain row references exactly one kind of document.
            assert (cancelled == null && ticket == null);
            out.append(invoice).append('-');
            out.append(rs.getString("F.SERIE")).append('.');
            out.append((Integer) rs.getObject("F.NUMERO"));
        }
        else if (cancelled != null) {
            assert (invoice == null && ticket == null);
            out.append(cancelled).append('-');
            out.append(rs.getString("N.SERIE")).append('.');
            out.append((Integer) rs.getObject("N.NUMERO"));
        }
        else {
            assert (ticket != null && invoice == null && cancelled == null);
            out.append(ticket).append('-');
            out.append(rs.getString("T.ALMACEN")).append('.');
            out.append(rs.getString("T.CAJA")).append('.');
            out.append((Integer) rs.getObject("T.NUMERO"));
        }
        return out.toString();
     }

    /**
     * Returns the date of the referenced document.
     * @param rs the {@link ResultSet} selected with the last chain value and the actual document numbers.
     * @return the date.
     */
    private XDate getInvoiceDate(ResultSet rs) throws SQLException {

        XDate invoice = (XDate) rs.getObject("FI.FECHAREG");
        XDate cancelled = (XDate) rs.getObject("NI.FECHA");
        XDate ticket = (tpvEnabled) ? (XDate) rs.getObject("T.FECHA") : null;

        if (invoice != null) {
            assert (cancelled == null && ticket == null);
            return invoice;
        }
        else if (cancelled != null) {
            assert (invoice == null && ticket == null);
            return cancelled;
        }
        else {
            assert (ticket != null && invoice == null && cancelled == null);
            return ticket;
       }
    }

    /**
     * Fills the SistemaInformatico element of the output.
     * @param context the context of the issuer.
     * @param record the input.
     * @throws SQLException if a database error occurs.
     */
    private void fillSystemInfo(VerifactuContext context, Json record) throws SQLException {

        Json system = record.putObject("SistemaInformatico");
        system.put2("NombreRazon", "EXAMPLE SOFTWARE SL");
        system.put2("NIF", "B00000000");
        system.put2("NombreSistemaInformatico", "Cont4");
        system.put2("IdSistemaInformatico", "00");
        system.put2("Version", "8.4.8");
        system.put2("NumeroInstalacion", context.getVerifactuNumber());
        system.put2("TipoUsoPosibleSoloVerifactu", "N");
        system.put2("TipoUsoPosibleMultiOT", "S");
        system.put2("IndicadorMultiplesOT", computeMultiOtIndicator());
    }

    /**
     * Returns the value of the IndicadorMultiplesOT element:
     * "S" if the report counts more than one, otherwise "N".
     * @return the indicator.
     * @throws SQLException if a database error occurs.
     */
    private String computeMultiOtIndicator() throws SQLException {

        try (DniCountReport report = new DniCountReport()) {
            report.shareConnection(this);
            // Only a count above one gives "S". Zero or one gives "N".
            return (report.getCount() > 1) ? "S" : "N";
        }
    }

    /**
     * Submits all unsent chain records.
     * @throws SQLException when a database error occurs.
     */
    public void submitPending() throws SQLException {

        submit(false);
    }

    /**
     * Registers the number of records pending to be submitted, submits them, then gets any error.
     * @param dry the mode passed to the supervisor.
     * @throws SQLException when a database error occurs.
     */
    private void submit(boolean dry) throws SQLException {

        // Counted before the send, so PENDIENTE reports what was pending when the call started,
        // not what remains afterwards.
        int pendingNow = countPending();
        String url = getUrl();
        String previousError = chainSupervisor.getErrorMessageJSON(url);

        sendBatch(url, dry);

        // An error that existed before this send is reported in preference to any new one. The
        // error is read again after the send only when there was none before.
        String newError = (previousError == null) ? chainSupervisor.getErrorMessageJSON(url) : previousError;
        resultRow.set("PENDIENTE", pendingNow);
        resultRow.set("ERROR", newError);
        hasResult = true;
    }

    private Integer countPending() throws SQLException {

        if (countStatement == null) {
            // Counts the rows whose ENVIO is null, the same unsent set that sendUnsent selects.
            countStatement = prepareStatement("SELECT COUNT FROM VRFTCAD ORDER BY ENVIO,CADENA INDEX ENVIO=NULL");
        }
        ResultSet rs = countStatement.executeQuery();
        rs.next();
        return (Integer) rs.getObject(1);
    }

    /**
     * Submits all pending items in a new database transaction.
     * <p>It locks the chain table to keep out any other racing session.
     * Errors are handed to the supervisor.
     * @param url the identifier of this database.
     * @param dry the mode passed to the supervisor.
     */
    private void sendBatch(String url, boolean dry) {

        // The exclusive lock is taken inside this transaction and lasts until it ends. The commit
        // is reached only if locking and sending succeed.
        try (TransactionHandle ch = newTransaction()) {
            lockChainTable();
            // When the supervisor declines the request nothing is sent, but the transaction is
            // still committed.
            if (chainSupervisor.startRequest(this, url, dry)) {
                sendUnsent(url, getConnection());
            }
            ch.commit();
        }
        catch (AssertionError | Exception ex) {
            chainSupervisor.submitErrorHandler(url, ex);
        }
    }

    /**
     * Locks the table and submits all unsent chain registers.
     * @param con the connection.
     * @param url the URL of the database.
     * @throws SQLException if a database error occurs.
     */
    static void lockAndSubmit(Connection con, String url) throws SQLException {

        // Unlike sendBatch, this does not catch errors, so they reach the caller.
        try (TransactionHandle ch = new TransactionHandle(con)) {
            lockTable(con);
            if (chainSupervisor.startLockedOutRequest(url)) {
                InvoiceChainRecorder.sendUnsent(url, con);
            }
            ch.commit();
        }
    }

    /**
     * Sends the chain records not sent yet (ENVIO=NULL).
     * The caller must hold the exclusive lock on VRFTCAD.
     * @param con the connection.
     * @param url the URL of the database.
     * @throws SQLException if a database error occurs.
     */
    private static void sendUnsent(String url, Connection con) throws SQLException {

        try (PreparedStatement jcs = con.prepareStatement(jcsSelects)) {

            IntRange chainIds = new IntRange();
            ResultSet rs = jcs.executeQuery();
            while (rs.next()) {
                chainIds.add(((Integer) rs.getObject(1)).intValue());
            }
            // With no unsent rows the supervisor is not called.
            if (!chainIds.isEmpty()) {
                chainSupervisor.submitChainUnits(url, chainIds);
            }
        }
    }

    private static final String jcsSelects = "SELECT CADENA FROM VRFTCAD ORDER BY ENVIO,CADENA INDEX ENVIO=NULL";

    private static void lockTable(Connection con) throws SQLException {

        try (PreparedStatement lock = con.prepareStatement(lockSQL)) {
            lock.executeUpdate();
        }
    }

    private static final String lockSQL = "LOCK TABLE VRFTCAD IN EXCLUSIVE MODE";

    /**
     * Locks the chain table in exclusive mode on the connection of this session.
     * @throws SQLException if a database error occurs.
     */
    public void lockChainTable() throws SQLException {

        lockTable(getConnection());
    }

    /**
     * Gets the next line with the result.
     * @return the next line or null if there are no more records.
     */
    @Override public SQLRow nextRow() {

        // The result is handed out once per submit. Later calls return null until the next submit.
        boolean ret = hasResult;
        hasResult = false;
        return (ret) ? resultRow : null;
    }

    /**
     * Implements needed close actions for this session.
     */
    @Override public void close() {

        // Fields are reset to null so that, if the session is used again, each statement is
        // prepared anew on first use.
        closeQuietly(insertChainStatement);
        insertChainStatement = null;
        closeQuietly(insertAltaStatement);
        insertAltaStatement = null;
        closeQuietly(insertAnulacionStatement);
        insertAnulacionStatement = null;
        closeQuietly(spareStatement);
        spareStatement = null;
        closeQuietly(countStatement);
        countStatement = null;
        closeQuietly(selectChainStatement);
        selectChainStatement = null;
    }

    /**
     * Returns the {@link VerifactuContext} also used by the {@link VerifactuSender}
     * @param session the {@link DbSession} that needs it.
     * @return the found context or a new one
     */
    public static VerifactuContext getIssuerContext(DbSession session) throws SQLException {

        VerifactuContext context = chainSupervisor.getIssuerContext(session.getUrl());
        // Falls back to a fresh context when the supervisor holds none for this database URL.
        return (context != null) ? context : new VerifactuContext(session);
    }

    /**
     * Creates the supervisor to be used along this VM by all instances of the {@link InvoiceChainRecorder} class.
     * @return the supervisor.
     */
    private static VerifactuSender createSupervisor() {

        // One supervisor is shared by every recorder in the VM. It is registered with
        // BackgroundRunner when the class is initialised.
        VerifactuSender retv = new VerifactuSender();
        BackgroundRunner.register(retv);
        return retv;
    }

}
