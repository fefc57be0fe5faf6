/*
 * Builds VAT invoice records for one company, submits them to the AEAT SII SOAP web service and
 * stores the outcome. A run first loads the company, mail and certificate settings. Then, once for
 * issued and once for received invoices, it creates an envelope row and walks pending invoices
 * series by series through several summary and detail query pairs. Each accepted invoice becomes
 * one XML record and is marked as sent, and the finished message is submitted. The response is
 * read in document order through a single iterator, which stores the envelope CSV and status and
 * the per-invoice errors and mails a report. Queries and prepared statements are built lazily into
 * fields and stay cached until close().
 */
package accounting;

import bd4.jdbc.DbTask;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;

import jakarta.xml.soap.SOAPException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.util.ByteDecoder;
import lib.util.SmtpMailer;
import lib.util.SystemInfo;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

import lombok.SneakyThrows;

/**
 * Runs as a DbTask on its connection. All queries, statements and per-run options are instance
 * fields, so one instance handles one run at a time. Each run begins with close() so that nothing
 * cached from an earlier run's options is reused.
 */
public class SiiSubmitter extends DbTask
{
    /**
     * Lists the series codes of issued invoices for one invoice type and operation type. It is
     * built once per run, and its parameter count depends on codeFilter at build time.
     */
    private SQLQuery issuedSummaryQuery;
    private SQLQuery receivedSummaryQuery;
    /**
     * Detail query for issued invoices of one series. While a batch is being built it is the
     * current row that every issued record builder and amount helper reads. It is also compared by
     * identity to tell issued from received rows.
     */
    private SQLQuery issuedInvoiceQuery;
    /**
     * Received counterpart of issuedInvoiceQuery, also compared by identity in the shared helpers.
     */
    private SQLQuery receivedInvoiceQuery;
    /**
     * General statement created in loadConfig and reused by lockTables.
     */
    private Statement statement;
    private CompanyInfo config;
    private PreparedStatement ticketFallbackQuery;
    private PreparedStatement ticketQuery;
    private PreparedStatement issuedLogUpdate;
    private PreparedStatement receivedLogUpdate;
    private PreparedStatement envelopeInsert;
    private PreparedStatement issuedSentLog;
    private PreparedStatement receivedSentLog;
    private PreparedStatement envelopeUpdate;
    private PreparedStatement issuedResponseUpdate;
    private PreparedStatement receivedResponseUpdate;
    private PreparedStatement pendingIssuedSelect;
    private PreparedStatement pendingReceivedSelect;
    private ClientIdentity keyStore;
    private String companyName;
    private String companyId;
    private String notifyEmail;
    private Integer tribConfig;
    /**
     * Upper bound on FECHAREG used when no explicit selection is given. It is null when
     * selectedKeys is set, so that the selected invoices are not limited by age.
     */
    private XDate cutoffDate;
    private SmtpMailer mailer;
    /**
     * When true, every record gets a fixed regime key ("16" issued, "14" received) and a fixed
     * description instead of the per-invoice values.
     */
    private boolean preSiiMode;
    /**
     * Message type passed to SiiMessage; "A0" unless executeBatch supplies another.
     */
    private String communicationType;
    /**
     * Null sends both books; "IVAREP" limits the run to issued invoices and "IVASOP" to received
     * ones.
     */
    private String batchType;
    /**
     * When set, the summary queries return only the series with this code.
     */
    private String codeFilter;
    /**
     * Keys shaped like invoiceKey ("ANYO-SERIE.NUMERO"). When present, only invoices whose key is
     * in the set are sent.
     */
    private java.util.Set selectedKeys;
    /**
     * Lazily filled result of tableExists("TICKETS"), cleared by close().
     */
    private Boolean hasTicketsCache;

    /** Production AEAT endpoint for issued (factura emitida) SOAP calls. */
    private static final String PROD_ISSUED_URL;
    /** Production AEAT endpoint for received (factura recibida) SOAP calls. */
    private static final String PROD_RECEIVED_URL;
    /** Test AEAT endpoint for issued (factura emitida) SOAP calls. */
    private static final String TEST_ISSUED_URL;
    /** Test AEAT endpoint for received (factura recibida) SOAP calls. */
    private static final String TEST_RECEIVED_URL;

    /**
     * Builds the four endpoints from a shared host prefix and path. The issued ones use "fe/" with
     * the FE service name and the received ones "fr/" with the FR service name, on either the
     * production or the test host.
     */
    static
    {
        String p = "https://www1.agenciatributaria.gob.es/wlpl/";
        String t = "https://prewww1.aeat.es/wlpl/";
        String a = "SSII-FACT/ws/";
        String b = "SiiFactFEV1SOAP";
        PROD_ISSUED_URL   = p + a + "fe/" + b;
        TEST_ISSUED_URL   = t + a + "fe/" + b;
        b = "SiiFactFRV1SOAP";
        PROD_RECEIVED_URL = p + a + "fr/" + b;
        TEST_RECEIVED_URL = t + a + "fr/" + b;
    }


    /**
     * Batch entry point, always a manual run, so errors are thrown rather than mailed. The
     * parameters are company name and NIF, optionally followed by exactly five more: pre-SII flag,
     * message type, batch type, series code and a list of invoice keys.
     */
    @Override
    public void executeBatch(XArray params) throws SQLException
    {
        Iterator it = params.iterator();

        String cmp = (String)it.next();
        String nif = (String)it.next();

        boolean preSii = false;
        String messageType = "A0";
        String batch = null;
        String code = null;
        HashSet set = null;

        // The five optional values come together or not at all; the assert checks that nothing
        // follows them.
        if (it.hasNext())
        {
            preSii = (Boolean)it.next();
            messageType = (String)it.next();
            batch = (String)it.next();
            code = (String)it.next();
            // An empty or missing list becomes null, which isSelected treats as "every invoice".
            set = toStringSet((XArray)it.next());
            assert !it.hasNext();
        }

        sendInvoicesWithOptions(cmp, nif, false,
            preSii, messageType, batch, code, set);
    }


    /**
     * Converts each element with toString so that the set can be matched against the String keys
     * built by invoiceKey.
     */
    private HashSet toStringSet(XArray xa)
    {
        if (xa == null || xa.isEmpty()) return null;
        HashSet set = new HashSet();
        for (Object obj: xa)
            set.add(obj.toString());
        return set;
    }


    /**
     * Automatic entry point: the run happens only if the company has SIIAUTO set, and failures are
     * mailed instead of thrown. It uses default options with no selection, so the cutoff date
     * applies.
     */
    public boolean sendInvoices(String cmp, String nif)
        throws SQLException
    {
        return sendInvoicesWithOptions(cmp, nif, true,
            false, "A0", null, null, null);
    }


    /**
     * Returns false when loadConfig declines the run (company not in SII mode, or an automatic run
     * with SIIAUTO off). It returns true otherwise, including when an error was handled by
     * reportError.
     */
    private boolean sendInvoicesWithOptions(String cmp, String nif,
        boolean auto, boolean preSii, String messageType, String batch,
        String code, Set selection)
        throws SQLException
    {
        // Closing first drops the queries from a previous run. Their SQL embeds codeFilter and
        // cutoffDate, so reusing them would apply stale filters.
        close();

        companyName = cmp;
        companyId = nif;
        preSiiMode = preSii;
        communicationType = messageType;
        batchType = batch;
        codeFilter = code;
        selectedKeys = selection;

        if (!loadConfig(auto))
            return false;

        // Checked after loadConfig, so a company that is not in SII mode returns false even
        // without a NIF.
        if (nif == null)
            throw new SQLException("No se ha definido el NIF de la empresa.");

        // Exceptions from certificate loading, SOAP calls and the database all go to reportError.
        // Work committed by earlier batches stays committed.
        try
        {
            loadKeyStore();
            // In TicketBAI mode issued invoices are not sent through this service; only received
            // invoices are.
            if (!TaxParams.isTicketBaiMode(tribConfig))
                runBatches(this::sendIssued);
            runBatches(this::sendReceived);
        }
        catch (Exception e)
        {
            reportError(auto, e);
        }

        return true;
    }


    /**
     * Calls op until a call returns fewer than 10000 records. Sent records lose their pending
     * flag, so each call picks up the next ones. For example, 23500 pending invoices give calls
     * returning 10000, 10000 and 3500, and the loop stops after the third.
     */
    private void runBatches(IntNetworkOperation op) throws SOAPException,
        InterruptedIOException, SocketException, SQLException
    {
        // Repeat while a batch reached the limit of 10000 records:

        int n;
        do
        {
            n = op.run();
            assert n <= 10000;
        }
        while (n == 10000);
    }


    /**
     * Reads company flags, mail settings and the date window. It returns false to skip the run and
     * throws SQLException when the required mail recipient is missing.
     */
    private boolean loadConfig(boolean auto) throws SQLException
    {
        // The CompanyInfo helper is kept across runs and shares this task's connection.
        if (config == null)
        {
            config = new CompanyInfo();
            config.shareConnection(this);
        }

        SQLRow row = config.loadCompany();

        tribConfig = row.getInteger("TRIBCONFIG");
        if (!TaxParams.isSiiMode(tribConfig))
            return false;

        boolean siiAuto = row.getBoolean("SIIAUTO");

        // An automatic run is allowed only when SIIAUTO is set; manual runs ignore the flag.
        if (auto && !siiAuto)
            return false;

        if (statement == null)
            statement = createStatement();

        String sql =
            "SELECT MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILSECUR,"+
            "MAILTRUST,MAILUSER,MAILPASS FROM PARIVA WHERE CODIGO=1";
        ResultSet r = statement.executeQuery(sql);
        r.next();

        notifyEmail = r.getString("MAILTO");

        cutoffDate = null;

        // Only unselected runs get a cutoff. With SIIDIAS 4 and today being day 10, the calendar
        // goes back 5 days, to day 5, and loadIssuedInvoices then keeps FECHAREG before that day.
        if (selectedKeys == null)
        {
            int days = row.getInt("SIIDIAS");
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(new XDate());
            c.add(Calendar.DATE, -days - 1);
            cutoffDate = new XDate(c);
        }

        if (notifyEmail == null)
            throw new SQLException("No se ha definido el la dirección "+
                "de correo del destinatario de los mensajes del SII.");

        // The mailer carries the stored password as bytes and is used later by reportError and
        // applyResponse.
        mailer = new SmtpMailer(
            r.getString("MAILSMTP"), (Integer)r.getObject("MAILPORT"),
            r.getString("MAILUSER"), r.getBytes("MAILPASS"),
            r.getString("MAILSECUR"), r.getBoolean("MAILTRUST"),
            r.getString("MAILFROM"));

        return true;
    }


    /**
     * Loads the client certificate from PARKEYSTORE row 1. The stored password bytes go through
     * ByteDecoder, and both parts go to ClientIdentity, which later opens the endpoint URLs.
     */
    private void loadKeyStore() throws SQLException
    {
        try (Statement s = createStatement())
        {
            String sql =
                "SELECT KEYSTORE,PASSWD FROM " +
                "PARKEYSTORE WHERE CODIGO=1";
            ResultSet r = s.executeQuery(sql);

            if (!r.next())
                throw new SQLException("No se ha configurado el certificado digital.");

            byte[] store = r.getBytes("KEYSTORE");
            byte[] crypt = r.getBytes("PASSWD");
            String pass = ByteDecoder.decode(crypt);

            if (pass == null)
                throw new SQLException("No se ha indicado la contraseña del certificado.");

            keyStore = new ClientIdentity(store, pass);
        }
    }


    /**
     * The condition is the constant true, so the production endpoint is the one opened. The URL
     * comes from the loaded key store, so loadKeyStore must run first.
     */
    private URL issuedEndpoint()
    {
        String url = true ? PROD_ISSUED_URL : TEST_ISSUED_URL;
        return keyStore.openUrl(url);
    }


    private URL receivedEndpoint()
    {
        String url = true ? PROD_RECEIVED_URL : TEST_RECEIVED_URL;
        return keyStore.openUrl(url);
    }


    @SneakyThrows
    private void reportError(boolean auto, Exception e)
    {
        if (e instanceof SQLException)
            throw (SQLException)e;

        SQLException ex = new SQLException(e);
        ex.setStackTrace(e.getStackTrace());

        if (!auto)
            throw ex;

        // The stack trace is printed into an in-memory writer so it can become the mail body. A
        // failure to send the mail is turned into an unchecked exception through
        // SystemInfo.unchecked.
        try (CharArrayWriter w = new CharArrayWriter())
        {
            try (PrintWriter pw = new PrintWriter(w))
            {
                e.printStackTrace(pw);
                mailer.send(notifyEmail, "Cont4 - SII error", w.toString());
            }
        }
        catch (java.io.IOException q)
        {
            throw SystemInfo.unchecked(q);
        }
    }


    /**
     * Skipped when the run is limited to received invoices. The connection is closed once
     * submitIssued returns or throws.
     */
    private int sendIssued() throws SOAPException,
        InterruptedIOException, SocketException, SQLException
    {
        if (batchType != null && !batchType.equals("IVAREP"))
            return 0;

        try (AeatConnection rb = new AeatConnection(issuedEndpoint()))
        {
            return submitIssued(rb);
        }
    }


    /**
     * Builds one FacturasEmitidas message from up to 10000 pending issued invoices and submits it.
     * The query kinds are visited in a fixed order: normal, rectified, tickets, then two exempt
     * kinds, each in normal and rectified form. The running count i is threaded through every
     * call, so a full batch stops the later kinds.
     */
    private int submitIssued(AeatConnection builder)
        throws SOAPException,
        InterruptedIOException, SocketException, SQLException
    {
        if (batchType != null && !batchType.equals("IVAREP"))
            return 0;

        SiiMessage message = new SiiMessage(communicationType,
            "FacturasEmitidas", companyName, companyId);
        int i = 0;

        Map invoices = new java.util.HashMap();

        String logType = "Facturas emitidas";
        // createEnvelope also locks the tables. It therefore runs before any record is read, so
        // the records counted here cannot change before they are marked as sent.
        Integer envio = createEnvelope(logType);

        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedNormalQuery, this::addIssuedInvoice);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedRectifiedQuery, this::addIssuedRectification);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedTicketQuery, this::addIssuedTicket);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedNormalIntraQuery, this::addIssuedExempt);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedRectifiedIntraQuery, this::addIssuedExemptRectified);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedNormalExportQuery, this::addIssuedExemptE2);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::issuedRectifiedExportQuery, this::addIssuedExemptE2Rectified);

        // If nothing was added, nothing is submitted, and the rollback discards the envelope
        // insert of this run.
        if (i == 0)
        {
            rollback();
            return 0;
        }

        // The response is matched back to invoices through the keys that the record builders put
        // into this map.
        AeatMessage response = builder.submit(message);

        applyIssuedResponse(invoices, envio, message, response);

        return i;
    }


    private boolean addIssuedInvoice(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedInvoiceRecord(invoices, message, false);
    }


    private boolean addIssuedRectification(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedInvoiceRecord(invoices, message, true);
    }


    /**
     * Writes a standard (F1) or rectifying (R1, incremental "I") issued record. The regime key is
     * "03" when the series has S.REBU set and "01" otherwise, and pre-SII mode replaces it with
     * "16". A series flagged S.SERVICIOS gets the service breakdown; every other series gets the
     * subject breakdown.
     */
    private boolean addIssuedInvoiceRecord(Map invoices,
        SiiMessage message, boolean rectified)
        throws SOAPException, SQLException
    {
        XmlNode xn = message.createRecord();

        addPeriod(xn, issuedInvoiceQuery);
        addInvoiceId(invoices, xn);

        XmlNode siiLR = xn.addChild("siiLR", "FacturaExpedida");

        siiLR.addValue("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified)
        siiLR.addValue("sii", "TipoRectificativa", "I");

        XDate fecha = issuedInvoiceQuery.getDate("FECHAOPE");

        if (fecha != null)
            siiLR.addValue("sii", "FechaOperacion", fecha);

        String regime = // ClaveRegimenEspecialOTrascendencia
            issuedInvoiceQuery.getBoolean("S.REBU") ? "03" : "01";

        if (preSiiMode) regime = "16";
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedInvoiceQuery));

        if (issuedInvoiceQuery.getBoolean("S.SIITERCEROS"))
            siiLR.addValue("sii", "EmitidaPorTercerosODestinatario", "S");

        XmlNode contraparte = siiLR.addChild("sii", "Contraparte");

        contraparte.addValue("sii", "NombreRazon", counterpartyName(issuedInvoiceQuery));

        addCounterparty(contraparte, issuedInvoiceQuery);

        XmlNode tipoDesglose = siiLR.addChild("sii", "TipoDesglose");

        if (issuedInvoiceQuery.getBoolean("S.SERVICIOS"))
            addServiceBreakdown(tipoDesglose);
        else
            addSubjectBreakdown(tipoDesglose);

        return true;
    }


    /**
     * Ticket summary record: a range with TICKETINI equal to TICKETFIN is a single ticket (F2);
     * any other range is a summary (F4). Unlike addIssuedInvoiceRecord it writes no counterparty
     * and no operation date.
     */
    private boolean addIssuedTicket(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        XmlNode xn = message.createRecord();

        addPeriod(xn, issuedInvoiceQuery);
        addInvoiceId(invoices, xn);

        int n1 = issuedInvoiceQuery.getInt("TICKETINI");
        int n2 = issuedInvoiceQuery.getInt("TICKETFIN");
        boolean single = n1 == n2;

        XmlNode siiLR = xn.addChild("siiLR", "FacturaExpedida");

        siiLR.addValue("sii", "TipoFactura", single ? "F2" : "F4");
        String r = "01"; // General

        if (preSiiMode) r = "16";
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", r);
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedInvoiceQuery));

        XmlNode tipoDesglose = siiLR.addChild("sii", "TipoDesglose");
        addSubjectBreakdown(tipoDesglose);

        return true;
    }


    private boolean addIssuedExempt(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedExemptRecord(invoices, message, "01", "E5", false);
    }


    private boolean addIssuedExemptRectified(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedExemptRecord(invoices, message, "01", "E5", true);
    }


    private boolean addIssuedExemptE2(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedExemptRecord(invoices, message, "02", "E2", false);
    }


    private boolean addIssuedExemptE2Rectified(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addIssuedExemptRecord(invoices, message, "02", "E2", true);
    }


    /**
     * Shared builder for the four exempt-delivery kinds. The caller supplies the regime key and
     * the exemption cause, and only pre-SII mode overrides the regime. The whole base, exempt part
     * plus the five VAT bases (see totalBase), is reported as exempt under the given cause.
     */
    private boolean addIssuedExemptRecord(Map invoices, SiiMessage message,
        String regime, String causeCode, boolean rectified)
        throws SOAPException, SQLException
    {
        XmlNode xn = message.createRecord();

        addPeriod(xn, issuedInvoiceQuery);
        addInvoiceId(invoices, xn);

        XmlNode siiLR = xn.addChild("siiLR", "FacturaExpedida");
        siiLR.addValue("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified) siiLR.addValue("sii", "TipoRectificativa", "I");

        XDate fecha = issuedInvoiceQuery.getDate("FECHAOPE");
        if (fecha != null)
            siiLR.addValue("sii", "FechaOperacion", fecha);

        if (preSiiMode) regime = "16";
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(issuedInvoiceQuery));

        XmlNode contraparte = siiLR.addChild("sii", "Contraparte");
        contraparte.addValue("sii", "NombreRazon", counterpartyName(issuedInvoiceQuery));
        addCounterparty(contraparte, issuedInvoiceQuery);

        XmlNode desglose = siiLR.addChild("sii", "TipoDesglose");
        XmlNode exenta = desglose
            .addChild("sii", "DesgloseTipoOperacion")
            .addChild("sii", "Entrega")
            .addChild("sii", "Sujeta")
            .addChild("sii", "Exenta")
            .addChild("sii", "DetalleExenta");

        exenta.addValue("sii", "CausaExencion", causeCode);
        exenta.addValue("sii", "BaseImponible", totalBase(issuedInvoiceQuery));

        return true;
    }


    /** Generates the IDFactura XML node and adds the invoice
        to the map used to match the lines of the response
        from the central server. */

    private void addInvoiceId(Map invoices, XmlNode xn)
        throws SOAPException, SQLException
    {
        // The map key joins the company NIF and the number sent as NumSerieFacturaEmisor, which is
        // the same pair that updateRecordStatus reads back from each response line.
        String number = invoiceNumber();
        InvoiceId id = new InvoiceId(issuedInvoiceQuery);
        invoices.put(companyId + " " + number, id);

        XmlNode siiLR = xn.addChild("siiLR", "IDFactura");

        XmlNode emisor = siiLR.addChild("sii", "IDEmisorFactura");
        emisor.addValue("sii", "NIF", companyId);

        siiLR.addValue("sii", "NumSerieFacturaEmisor", number);

        Integer n = issuedInvoiceQuery.getInteger("TICKETFIN");

        // Only a real ticket range gets an end number. A null TICKETFIN, or one equal to
        // TICKETINI, writes just the single number.
        if (n != null && n != issuedInvoiceQuery.getInt("TICKETINI"))
            siiLR.addValue("sii", "NumSerieFacturaEmisorResumenFin", n);

        Object date = issuedInvoiceQuery.get("FECHAREG");
        siiLR.addValue("sii", "FechaExpedicionFacturaEmisor", date);
    }


    /**
     * Subject-to-tax breakdown placed directly under DesgloseFactura. It is used for non-service
     * issued invoices and for tickets.
     */
    private void addSubjectBreakdown(XmlNode xn)
        throws SOAPException
    {
        XmlNode desglose = xn.addChild("sii", "DesgloseFactura");
        XmlNode sujeta = desglose.addChild("sii", "Sujeta");

        addExemptionDetail(sujeta);
        addNonExemptVat(sujeta);
    }


    /**
     * Same content as addSubjectBreakdown, but nested under
     * DesgloseTipoOperacion/PrestacionServicios for series flagged S.SERVICIOS.
     */
    private void addServiceBreakdown(XmlNode xn)
        throws SOAPException
    {
        XmlNode desglose = xn.addChild("sii", "DesgloseTipoOperacion");
        XmlNode servicios = desglose.addChild("sii", "PrestacionServicios");
        XmlNode sujeta = servicios.addChild("sii", "Sujeta");

        addExemptionDetail(sujeta);
        addNonExemptVat(sujeta);
    }


    /**
     * Writes the exempt base (BASEEX plus GASTOSF, converted) only when it is not zero. Under
     * S.ISP the base is written as a not-exempt S2 line at zero rate with zero quota; otherwise it
     * is written as exempt with cause E6.
     */
    private void addExemptionDetail(XmlNode xn)
        throws SOAPException
    {
        BigDecimal c = exemptBase(issuedInvoiceQuery);

        if (c.signum() != 0)
        {
            if (issuedInvoiceQuery.getBoolean("S.ISP"))
            {
                XmlNode noEx = xn.addChild("sii", "NoExenta");
                noEx.addValue("sii", "TipoNoExenta", "S2");
                XmlNode desglose = noEx.addChild("sii", "DesgloseIVA");
                XmlNode det = desglose.addChild("sii", "DetalleIVA");
                det.addValue("sii", "TipoImpositivo", Constants.ZERO);
                det.addValue("sii", "BaseImponible", c);
                det.addValue("sii", "CuotaRepercutida", Constants.ZERO);
            }
            else
            {
                XmlNode exenta = xn.addChild("sii", "Exenta");
                XmlNode det = exenta.addChild("sii", "DetalleExenta");
                det.addValue("sii", "CausaExencion", "E6");
                det.addValue("sii", "BaseImponible", c);
            }
        }
    }


    /**
     * Scans the five VAT lines for any non-zero base or quota, using the raw stored values, and
     * stops at the first hit.
     */
    private void addNonExemptVat(XmlNode xn)
        throws SOAPException
    {
        boolean i = false;
        for (int n = 1; n <= 5; n++)
        {
            if (issuedInvoiceQuery.getBigDecimal("IVABIM" + n).signum() != 0 ||
                issuedInvoiceQuery.getBigDecimal("IVAIMP" + n).signum() != 0)
            {
                i = true;
                break;
            }
        }

        /** The non exempt breakdown is generated when there are
            VAT lines, or when there is no exempt base at all. */

        if (i || exemptBase(issuedInvoiceQuery).signum() == 0)
        {
            // For example, an exempt base of 50 with all VAT lines at zero skips this block, so
            // only the Exenta part is sent. With no exempt base and no lines, the block still runs
            // and addVatBreakdown writes one zero DetalleIVA.
            XmlNode noEx = xn.addChild("sii", "NoExenta");

            noEx.addValue("sii", "TipoNoExenta", // TipoNoExenta:
                issuedInvoiceQuery.getBoolean("S.ISP") ? "S2" : "S1");

            XmlNode desglose = noEx.addChild("sii", "DesgloseIVA");
            addVatBreakdown(desglose, issuedInvoiceQuery);
        }
    }


    /**
     * Skipped when the run is limited to issued invoices. Unlike the issued path, it runs even in
     * TicketBAI mode.
     */
    private int sendReceived() throws SOAPException,
        InterruptedIOException, SocketException, SQLException
    {
        if (batchType != null && !batchType.equals("IVASOP"))
            return 0;

        try (AeatConnection rb = new AeatConnection(receivedEndpoint()))
        {
            return submitReceived(rb);
        }
    }


    /**
     * Builds one FacturasRecibidas message from up to 10000 pending received invoices. The export
     * query pair is run twice, first with the customs-document builders and then with the
     * no-document builders. Each builder returns false for the rows the other one takes, so each
     * invoice is sent only once.
     */
    private int submitReceived(AeatConnection builder)
        throws SOAPException,
        InterruptedIOException, SocketException, SQLException
    {
        SiiMessage message = new SiiMessage(communicationType,
            "FacturasRecibidas", companyName, companyId);
        int i = 0;

        Map invoices = new java.util.HashMap();

        String logType = "Facturas recibidas";
        Integer envio = createEnvelope(logType);

        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedNormalQuery, this::addReceivedInvoice);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedRectifiedQuery, this::addReceivedRectified);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedNormalIntraQuery, this::addReceivedIntraEU);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedRectifiedIntraQuery, this::addReceivedIntraEURectified);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedNormalExportQuery, this::addReceivedCustoms);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedRectifiedExportQuery, this::addReceivedCustomsRectified);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedNormalExportQuery, this::addReceivedNoDua);
        i = forEachRecord(invoices, message, envio, logType, i,
            this::receivedRectifiedExportQuery, this::addReceivedNoDuaRectified);

        if (i == 0)
        {
            rollback();
            return 0;
        }

        AeatMessage response = builder.submit(message);

        applyReceivedResponse(invoices, envio, message, response);

        return i;
    }


    /**
     * Rows of a series flagged S.AGYP take the agrarian F6 form; every other row takes the general
     * form.
     */
    private boolean addReceivedInvoice(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        if (receivedInvoiceQuery.getBoolean("S.AGYP"))
            return addReceivedAgyp(invoices, message, false);
        else
            return addReceivedGeneral(invoices, message, false);
    }


    private boolean addReceivedRectified(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        if (receivedInvoiceQuery.getBoolean("S.AGYP"))
            return addReceivedAgyp(invoices, message, true);
        else
            return addReceivedGeneral(invoices, message, true);
    }


    /**
     * The regime key is "12" when S.INMUEBLE is "A" and "01" otherwise. Reverse-charge rows are
     * allowed here.
     */
    private boolean addReceivedGeneral(Map invoices, SiiMessage message, boolean rectified)
            throws SOAPException, SQLException
    {
        String regime = // ClaveRegimenEspecialOTrascendencia
            "A".equals(receivedInvoiceQuery.getString("S.INMUEBLE")) ? "12" : "01";
        return addReceivedInvoiceCore(invoices, message,
            rectified, "F1", regime, true,
            "operaciones de régimen general");
    }


    private boolean addReceivedIntraEU(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addReceivedIntraEURecord(invoices, message, false);
    }


    private boolean addReceivedIntraEURectified(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addReceivedIntraEURecord(invoices, message, true);
    }


    /**
     * Intra-EU acquisitions use regime "09" and may be reverse-charge.
     */
    private boolean addReceivedIntraEURecord(Map invoices, SiiMessage message,
        boolean rectified) throws SOAPException, SQLException
    {
        return addReceivedInvoiceCore(invoices, message,
            rectified, "F1", "09", true,
            "adquisiciones intracomunitarias");
    }


    /**
     * Common builder for received records. type is the non-rectified invoice type and regime is
     * replaced by "14" in pre-SII mode. When allowIsp is false an S.ISP row aborts the whole run
     * with a SQLException that names label. Reverse-charge rows put their lines under
     * InversionSujetoPasivo instead of DesgloseIVA.
     */
    private boolean addReceivedInvoiceCore(Map invoices, SiiMessage message,
        boolean rectified, String type, String regime, boolean allowIsp, String label)
        throws SOAPException, SQLException
    {
        XmlNode xn = message.createRecord();

        addPeriod(xn, receivedInvoiceQuery);
        addReceivedHeader(invoices, xn);

        XmlNode siiLR = xn.addChild("siiLR", "FacturaRecibida");
        siiLR.addValue("sii", "TipoFactura", rectified ? "R1" : type);

        if (rectified)
            siiLR.addValue("sii", "TipoRectificativa", "I");

        XDate fecha = receivedInvoiceQuery.getDate("FECHAOPE");
        if (fecha != null) siiLR.addValue("sii", "FechaOperacion", fecha);
        if (preSiiMode) regime = "14";
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedInvoiceQuery));

        XmlNode desglose = siiLR.addChild("sii", "DesgloseFactura");
        boolean isp = receivedInvoiceQuery.getBoolean("S.ISP");

        if (isp && !allowIsp)
            throw new SQLException("No se permiten " + label + " con inversión del sujeto pasivo.");

        XmlNode vatNode = desglose.addChild("sii", isp ? "InversionSujetoPasivo" : "DesgloseIVA");
        addVatBreakdown(vatNode, receivedInvoiceQuery);

        XmlNode contraparte = siiLR.addChild("sii", "Contraparte");
        contraparte.addValue("sii", "NombreRazon", counterpartyName(receivedInvoiceQuery));
        addCounterparty(contraparte, receivedInvoiceQuery);

        XDate docDate = receivedInvoiceQuery.getDate("FECHAREG");
        // CuotaDeducible is the sum of the converted VAT quotas only. Equivalence surcharge is
        // added to it only for issued rows (see totalVat).
        BigDecimal totalVat = totalVat(receivedInvoiceQuery);

        siiLR.addValue("sii", "FechaRegContable", docDate);
        siiLR.addValue("sii", "CuotaDeducible", totalVat);

        return true;
    }


    /**
     * F6 record with a fixed regime. Any S.ISP row is rejected. The exempt base becomes its own
     * line, and each non-zero VAT line reports base, compensation percentage and compensation
     * amount instead of rate and quota.
     */
    private boolean addReceivedAgyp(Map invoices, SiiMessage message, boolean rectified)
            throws SOAPException, SQLException
    {
        XmlNode xn = message.createRecord();

        addPeriod(xn, receivedInvoiceQuery);
        addReceivedHeader(invoices, xn);

        XmlNode siiLR = xn.addChild("siiLR", "FacturaRecibida");
        siiLR.addValue("sii", "TipoFactura", rectified ? "R1" : "F6");

        if (rectified)
            siiLR.addValue("sii", "TipoRectificativa", "I");

        XDate fecha = receivedInvoiceQuery.getDate("FECHAOPE");
        if (fecha != null) siiLR.addValue("sii", "FechaOperacion", fecha);
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", "02"); // Régimen especial agrario
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedInvoiceQuery));

        XmlNode desglose = siiLR.addChild("sii", "DesgloseFactura");

        if (receivedInvoiceQuery.getBoolean("S.ISP"))
            throw new SQLException("No se permite el régimen especial " +
                "A.G. y P.  con inversión del sujeto pasivo.");

        XmlNode vatNode = desglose.addChild("sii", "DesgloseIVA");
        XmlNode detalle;

        BigDecimal base = exemptBase(receivedInvoiceQuery);

        if (base.signum() != 0)
        {
            detalle = vatNode.addChild("sii", "DetalleIVA");
            detalle.addValue("sii", "BaseImponible", base);
        }

        for (int n = 1; n <= 5; n++)
        {
            BigDecimal b = convertedAmount(receivedInvoiceQuery, "IVABIM" + n);
            BigDecimal p = receivedInvoiceQuery.getBigDecimal("IVAPOR" + n);
            BigDecimal i = vatAmount(receivedInvoiceQuery, "IVA", n);

            if (b.signum() != 0 || i.signum() != 0)
            {
                detalle = vatNode.addChild("sii", "DetalleIVA");
                detalle.addValue("sii", "BaseImponible", b);
                detalle.addValue("sii", "PorcentCompensacionREAGYP", p);
                detalle.addValue("sii", "ImporteCompensacionREAGYP", i);
            }
        }

        XmlNode contraparte = siiLR.addChild("sii", "Contraparte");
        contraparte.addValue("sii", "NombreRazon", counterpartyName(receivedInvoiceQuery));
        addCounterparty(contraparte, receivedInvoiceQuery);

        siiLR.addValue("sii", "FechaRegContable", receivedInvoiceQuery.getDate("FECHAREG"));
        siiLR.addValue("sii", "CuotaDeducible", totalVat(receivedInvoiceQuery));

        return true;
    }


    private boolean addReceivedCustoms(Map invoices, SiiMessage message)
        throws SOAPException
    {
        return addReceivedDua(invoices, message, false);
    }


    private boolean addReceivedCustomsRectified(Map invoices, SiiMessage message)
        throws SOAPException
    {
        return addReceivedDua(invoices, message, true);
    }


    /**
     * Customs-document import. It returns false, which means not counted and not marked as sent,
     * when the series lacks S.DUA or the row has no DUANUMERO. The company itself is given as
     * issuer and counterparty, and the response key is the company NIF plus the document number.
     */
    private boolean addReceivedDua(Map invoices, SiiMessage message, boolean rectified)
            throws SOAPException
    {
        String docNumber = receivedInvoiceQuery.getString("DUANUMERO");

        if (!receivedInvoiceQuery.getBoolean("S.DUA"))
            return false;

        if (docNumber == null)
            return false;

        InvoiceId id = new InvoiceId(receivedInvoiceQuery);
        invoices.put(companyId + " " + docNumber, id);

        XmlNode xn = message.createRecord();

        addPeriod(xn, receivedInvoiceQuery);

        XmlNode siiLR = xn.addChild("siiLR", "IDFactura");

        XmlNode emisor = siiLR.addChild("sii", "IDEmisorFactura");
        emisor.addValue("sii", "NIF", companyId);

        siiLR.addValue("sii", "NumSerieFacturaEmisor", docNumber);

        Object docDate = receivedInvoiceQuery.get("DUAFECHA");
        siiLR.addValue("sii", "FechaExpedicionFacturaEmisor", docDate);

        siiLR = xn.addChild("siiLR", "FacturaRecibida");
        siiLR.addValue("sii", "TipoFactura", rectified ? "R1" : "F5");

        if (rectified)
            siiLR.addValue("sii", "TipoRectificativa", "I");

        String regime = // ClaveRegimenEspecialOTrascendencia
            "01"; // Régimen general

        if (preSiiMode) regime = "14";
        siiLR.addValue("sii", "ClaveRegimenEspecialOTrascendencia", regime);
        siiLR.addValue("sii", "DescripcionOperacion", invoiceDescription(receivedInvoiceQuery));

        XmlNode desglose = siiLR.addChild("sii", "DesgloseFactura");
        XmlNode vatNode = desglose.addChild("sii", "DesgloseIVA");
        XmlNode detalle;

        // Amounts come straight from the DUA columns without currency conversion. The deductible
        // quota is the sum of the quotas of the lines actually written.
        XDate ddua = receivedInvoiceQuery.getDate("DUAFECHAREG");
        BigDecimal b;
        BigDecimal p;
        BigDecimal i;
        BigDecimal totaI = Constants.ZERO;

        b = receivedInvoiceQuery.getBigDecimal("DUABASEEX");

        if (b.signum() != 0)
        {
            detalle = vatNode.addChild("sii", "DetalleIVA");
            detalle.addValue("sii", "BaseImponible", b);
        }

        for (int n = 1; n <= 5; n++)
        {
            b = receivedInvoiceQuery.getBigDecimal("DUABIM" + n);
            p = receivedInvoiceQuery.getBigDecimal("DUAPOR" + n);
            i = receivedInvoiceQuery.getBigDecimal("DUAIMP" + n);

            if (b.signum() != 0 || i.signum() != 0)
            {
                detalle = vatNode.addChild("sii", "DetalleIVA");
                detalle.addValue("sii", "TipoImpositivo", p);
                detalle.addValue("sii", "BaseImponible", b);
                detalle.addValue("sii", "CuotaSoportada", i);
                totaI = totaI.add(i);
            }
        }

        XmlNode contraparte = siiLR.addChild("sii", "Contraparte");
        contraparte.addValue("sii", "NombreRazon", companyName);
        contraparte.addValue("sii", "NIF", companyId);

        siiLR.addValue("sii", "FechaRegContable", ddua);
        siiLR.addValue("sii", "CuotaDeducible", totaI);

        return true;
    }


    private boolean addReceivedNoDua(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addReceivedNoDuaRecord(invoices, message, false);
    }


    private boolean addReceivedNoDuaRectified(Map invoices, SiiMessage message)
        throws SOAPException, SQLException
    {
        return addReceivedNoDuaRecord(invoices, message, true);
    }


    /**
     * Import without customs document: rows of S.DUA series are left to addReceivedDua. The rest
     * are sent as F6 with regime "13" and must not be reverse-charge.
     */
    private boolean addReceivedNoDuaRecord(Map invoices, SiiMessage message, boolean rectified)
        throws SOAPException, SQLException
    {
        if (receivedInvoiceQuery.getBoolean("S.DUA"))
            return false;
        return addReceivedInvoiceCore(invoices, message,
            rectified, "F6", "13", false,
            "importaciones sin DUA");
    }


    /**
     * Keys the response map by the supplier's identifier plus the supplier's document number, the
     * pair a response line echoes for received invoices.
     */
    private void addReceivedHeader(Map invoices, XmlNode xn)
        throws SOAPException
    {
        String id = counterpartyId(receivedInvoiceQuery);
        String docNumber = receivedDocumentNumber();
        InvoiceId inv = new InvoiceId(receivedInvoiceQuery);
        invoices.put(id + " " + docNumber, inv);

        XmlNode siiLR = xn.addChild("siiLR", "IDFactura");

        XmlNode emisor = siiLR.addChild("sii", "IDEmisorFactura");
        addCounterparty(emisor, receivedInvoiceQuery);

        siiLR.addValue("sii", "NumSerieFacturaEmisor", docNumber);
        siiLR.addValue("sii", "FechaExpedicionFacturaEmisor", receivedInvoiceQuery.get("FECHADOC"));
    }


    /**
     * A Spanish counterparty with NIF type 1 is written as a plain NIF. Anything else becomes
     * IDOtro with the country, the type prefixed with "0" (type 2 gives "02") and the identifier.
     * Received rows with their own NOMBREF use their own country and type instead of the
     * contact's.
     */
    private void addCounterparty(XmlNode xn, SQLQuery query)
        throws SOAPException
    {
        String country = query.getString("C.CODPAIS");
        int nifType = query.getInteger("C.TIPONIF");
        String nif = counterpartyId(query);

        if (query == receivedInvoiceQuery && query.get("NOMBREF") != null)
        {
            country = query.getString("CODPAIS");
            nifType = query.getInteger("TIPONIF");
        }

        if ("ES".equals(country) && nifType == 1)
            xn.addValue("sii", "NIF",
                nif);
        else
        {
            XmlNode forgn = xn.addChild("sii", "IDOtro");
            forgn.addValue("sii", "CodigoPais", country);
            forgn.addValue("sii", "IDType", "0" + nifType);
            forgn.addValue("sii", "ID", nif);
        }
    }


    /**
     * Runs one summary query and, for each series it returns, that series' detail query. Each
     * selected row for which the builder returns true is recorded as sent and counted. The count
     * starts at n and is returned. Once it reaches 10000 the method returns at once, both on entry
     * and right after recording, so a message never holds more than 10000 records.
     */
    private int forEachRecord(Map invoices, SiiMessage xe,
        Integer envio, String logType, int n,
        QueryProvider getSummaries, SoapOperation invoiceProcessor)
            throws SOAPException, SQLException
    {
        if (n >= 10000)
            return n;

        SQLQuery table1 = getSummaries.run();

        while (table1.hasNext())
        {
            SQLQuery table2 = pickSummaryQuery(table1);

            while (table2.hasNext())
            {
                if (isSelected(table2) && invoiceProcessor.run(invoices, xe))
                {
                    // The record is marked as sent right after being added to the message, in the
                    // same transaction as the envelope.
                    recordSent(table2, envio);
                    if (++n >= 10000)
                        return n;
                    // Progress is updated only below the limit, because the 10000th record returns
                    // first.
                    updateProgress(logType, n);
                }
                table2.next();
            }

            table1.next();
        }

        return n;
    }



    /**
     * Starts the progress display, locks the tables and inserts the envelope row named after
     * logType, stamped with the current date and time. The value returned by executeUpdate is used
     * as the envelope number everywhere else.
     */
    private Integer createEnvelope(String logType) throws SQLException
    {
        startProgress(logType);
        lockTables();

        if (envelopeInsert == null)
            envelopeInsert = prepareInsert(
                "SIIENVIOS", "NOMBRE", "FECHA", "HORA", "INDEX", "CODIGO");

        // One millisecond reading feeds both FECHA and HORA, so the date and time come from the
        // same instant.
        int i = 1;
        long t = System.currentTimeMillis();
        envelopeInsert.setObject(i++, logType); // NOMBRE
        envelopeInsert.setObject(i++, new XDate(t)); // FECHA
        envelopeInsert.setObject(i++, new XTime(t)); // HORA

        Integer envio = envelopeInsert.executeUpdate();

        return envio;
    }


    /**
     * Logs the current row under the envelope with status "Correcto" and clears its pending flag.
     * The insert and update statements are prepared together the first time, keyed on
     * receivedLogUpdate being null. A row that no longer matches any record throws, which leaves
     * the transaction uncommitted.
     */
    private void recordSent(SQLQuery query, Integer envio)
        throws SQLException
    {
        if (receivedLogUpdate == null)
        {
            issuedSentLog = prepareIssuedLog("SIIIVAREP");
            receivedSentLog = prepareIssuedLog("SIIIVASOP");
            issuedLogUpdate = prepareSentUpdate("IVAREP");
            receivedLogUpdate = prepareSentUpdate("IVASOP");
        }

        PreparedStatement log;
        PreparedStatement u;

        // The detail query tells which book the row belongs to: issued rows go to SIIIVAREP/IVAREP
        // and received rows to SIIIVASOP/IVASOP.
        if (query == issuedInvoiceQuery)
        {
            log = issuedSentLog;
            u = issuedLogUpdate;
        }
        else
        {
            assert query == receivedInvoiceQuery;
            log = receivedSentLog;
            u = receivedLogUpdate;
        }

        Integer anyo = query.getInteger("ANYO");
        String serie = query.getString("SERIE");
        Integer numero = query.getInteger("NUMERO");

        int i = 1;
        log.setObject(i++, envio); // ENVIO
        log.setObject(i++, anyo); // ANYO
        log.setObject(i++, serie); // SERIE
        log.setObject(i++, numero); // NUMERO
        log.setObject(i++, "Correcto"); // ESTADO

        log.executeUpdate();

        i = 1;
        u.setObject(i++, false); // TRIBPDTENV
        u.setObject(i++, anyo); // ANYO
        u.setObject(i++, serie); // SERIE
        u.setObject(i++, numero); // NUMERO

        if (u.executeUpdate() == 0)
            throw new SQLException();
    }


    private PreparedStatement prepareIssuedLog(String tableName)
        throws SQLException
    {
        return prepareInsert(tableName, "ENVIO", "ANYO", "SERIE", "NUMERO", "ESTADO");
    }


    /**
     * Parameters, in order: the pending flag, then ANYO, SERIE and NUMERO of the record.
     */
    private PreparedStatement prepareSentUpdate(String tableName)
    {
        String sql = "UPDATE "+tableName+" SET TRIBPDTENV=? "+
            "WHERE ANYO=? AND SERIE=? AND NUMERO=?";
        return prepareStatement(sql);
    }


    private void applyIssuedResponse(Map invoices, Integer envelopeNumber,
        AeatMessage xe, AeatMessage response)
            throws java.io.InterruptedIOException, SocketException, SQLException
    {
        if (issuedResponseUpdate == null)
        {
            String sql =
                "UPDATE SIIIVAREP SET ESTADO=?,OBSERV=? WHERE "+
                "ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?";
            issuedResponseUpdate = prepareStatement(sql);
        }

        applyResponse(invoices, envelopeNumber,
            xe, response, issuedResponseUpdate);
    }


    private void applyReceivedResponse(Map invoices, Integer envelopeNumber,
        AeatMessage xe, AeatMessage response)
            throws java.io.InterruptedIOException, SocketException, SQLException
    {
        if (receivedResponseUpdate == null)
        {
            String sql =
                "UPDATE SIIIVASOP SET ESTADO=?,OBSERV=? WHERE " +
                "ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?";
            receivedResponseUpdate = prepareStatement(sql);
        }

        applyResponse(invoices, envelopeNumber,
            xe, response, receivedResponseUpdate);
    }


    /**
     * Reads the response once, front to back, with a single iterator. The envelope status must be
     * read before the response lines, because each read advances the iterator. A fully correct
     * envelope is committed with no mail. In every other case the error lines are stored, the work
     * is committed, and then a report is mailed.
     */
    private void applyResponse(Map invoices, Integer envelopeNumber,
        AeatMessage xe, AeatMessage response, PreparedStatement update)
            throws java.io.InterruptedIOException, SocketException, SQLException
    {
        Iterator i = response.iterator();

        String rc = updateEnvelopeStatus(envelopeNumber, i, xe, response);

        if ("Correcto".equals(rc))
        {
            commit();
            return;
        }

        String subj = "Cont4: Errores de SII en el envío " + envelopeNumber;
        StringBuilder msg = new StringBuilder();

        // A null status means no EstadoEnvio was found, so no per-line detail can be read.
        if (rc == null)
            msg.append("Se ha producido un error grave.");
        else
        {
            msg.append("Se han detectado los siguientes errores:\n\n");
            msg.append("Estado del envío: " + rc + "\n");

            // Each loop pass moves to the next RespuestaLinea and reads its fields in order; the
            // loop ends when no further line is found.
            while (i.hasNext() && findElement(i,
                (String)"siiR:RespuestaLinea") != null)
            {
                updateRecordStatus(invoices, envelopeNumber, i, update, msg);
            }
        }

        // Committing before mailing keeps the stored envelope and line statuses even if sending
        // the mail fails.
        commit();

        mailer.send(notifyEmail, subj, msg.toString());
    }


    /**
     * Stores the CSV, the status and both XML documents on the envelope row and returns the
     * status. "ParcialmenteCorrecto" is stored in a readable form. With no CSV, the status becomes
     * "CSV no recibido" and every record logged under this envelope is made pending again, so a
     * later run sends it again.
     */
    private String updateEnvelopeStatus(Integer envelopeNumber,
        Iterator i, AeatMessage tree, AeatMessage response) throws SQLException
    {
        if (envelopeUpdate == null)
        {
            String sql = "UPDATE SIIENVIOS SET CSV=?,ESTADO=?,XMLENV=?,XMLRES=? " +
                "WHERE CODIGO=?";
            envelopeUpdate = prepareStatement(sql);
        }

        String csv = readCsv(i);
        String rc = readText(i, "siiR:EstadoEnvio");

        if ("ParcialmenteCorrecto".equals(rc))
            rc = "Parcialmente correcto";

        if (csv == null)
        {
            rc = "CSV no recibido";
            resetPending(envelopeNumber);
        }

        int n = 1;
        envelopeUpdate.setObject(n++, csv); // CSV
        envelopeUpdate.setObject(n++, rc); // ESTADO
        envelopeUpdate.setObject(n++, tree.toString()); // XMLENV
        envelopeUpdate.setObject(n++, response.toString()); // XMLRES
        envelopeUpdate.setObject(n++, envelopeNumber); // CODIGO

        if (envelopeUpdate.executeUpdate() == 0)
            throw new SQLException();

        return rc;
    }


    /**
     * Reads issuer id, invoice number and record status from the current response line, in that
     * order. Correct lines are skipped because recordSent already logged them as "Correcto". Other
     * lines update the matching log row with the status and error text and add both to the mail
     * body.
     */
    private void updateRecordStatus(Map invoices, Integer envelopeNumber,
        Iterator i, PreparedStatement update, StringBuilder msg)
        throws SQLException
    {
        String id = readInvoiceId(i);
        String docNumber = readText(i, "sii:NumSerieFacturaEmisor");
        String rc = readText(i, "siiR:EstadoRegistro");

        if (rc.equals("Correcto"))
            return; // Nothing to report

        if (rc.equals("AceptadoConErrores"))
            rc = "Aceptado con errores";

        String err = readText(i, "siiR:DescripcionErrorRegistro");

        // The key must be built the same way as the keys the record builders put into the map:
        // issuer id, one space, invoice number.
        InvoiceId inv = (InvoiceId)invoices.get(id + " " + docNumber);
        assert inv != null;

        msg.append("Factura:  " + docNumber + "\n");
        msg.append(err + "\n\n");

        int n = 1;
        update.setObject(n++, rc); // ESTADO
        update.setObject(n++, err); // OBSERV
        update.setObject(n++, envelopeNumber); // ENVIO
        update.setObject(n++, inv.invoiceYear); // ANYO
        update.setObject(n++, inv.invoiceSeries); // SERIE
        update.setObject(n++, inv.invoiceNumber); // NUMERO

        if (update.executeUpdate() == 0)
            throw new SQLException();
    }


    /**
     * Used when the envelope got no CSV. It finds the log rows of this envelope in both books and
     * sets the pending flag back on each invoice. It relies on the log update statements prepared
     * by recordSent.
     */
    private void resetPending(Integer envelopeNumber) throws SQLException
    {
        if (pendingIssuedSelect == null)
        {
            pendingIssuedSelect = prepareSelectPending("SIIIVAREP");
        }

        if (pendingReceivedSelect == null)
        {
            pendingReceivedSelect = prepareSelectPending("SIIIVASOP");
        }

        copyPending(pendingIssuedSelect, issuedLogUpdate, envelopeNumber);
        copyPending(pendingReceivedSelect, receivedLogUpdate, envelopeNumber);
    }


    /**
     * Every listed row must still exist in the invoice table; a missing one raises AssertionError.
     */
    private void copyPending(PreparedStatement select,
        PreparedStatement update, Integer envelopeNumber) throws SQLException
    {
        select.setObject(1, envelopeNumber);
        ResultSet r = select.executeQuery();

        while (r.next())
        {
            int i = 1;
            update.setObject(i++, true); // TRIBPDTENV
            update.setObject(i++, r.getObject("ANYO"));
            update.setObject(i++, r.getObject("SERIE"));
            update.setObject(i++, r.getObject("NUMERO"));

            if (update.executeUpdate() == 0)
                throw new AssertionError();
        }
    }


    /**
     * The single parameter is the envelope number.
     */
    private PreparedStatement prepareSelectPending(String tableName)
    {
        String sql = "SELECT ANYO,SERIE,NUMERO FROM "+tableName+
            " ORDER BY ENVIO,ANYO,SERIE,NUMERO INDEX ENVIO=?";
        return prepareStatement(sql);
    }


    /**
     * The CSV is expected before the header element. Reaching siiR:Cabecera first returns null,
     * which updateEnvelopeStatus treats as no CSV. Every element read here is consumed from the
     * shared iterator.
     */
    private String readCsv(Iterator i)
    {
        while (i.hasNext())
        {
            XmlNode xn = (XmlNode)i.next();
            String name = xn.getName();

            if (name.equals("siiR:CSV"))
                return xn.getText();

            if (name.equals("siiR:Cabecera"))
                return null;
        }

        return null;
    }


    private String readText(Iterator i, String childName)
    {
        XmlNode xn = findElement(i, childName);
        return xn == null ? null : xn.getText();
    }


    /**
     * Advances the shared iterator until an element with the exact qualified name appears, or
     * returns null at the end. Elements skipped on the way are consumed.
     */
    private XmlNode findElement(Iterator i, String childName)
    {
        while (i.hasNext())
        {
            XmlNode xn = (XmlNode)i.next();

            if (xn.getName().equals(childName))
                return xn;
        }

        return null;
    }


    /**
     * After IDEmisorFactura, the next element is either a NIF, read directly, or IDOtro, whose ID
     * is then searched for. Any other element yields null.
     */
    private String readInvoiceId(Iterator i)
    {
        XmlNode xn = findElement(i, "sii:IDEmisorFactura");
        if (xn == null) return null;
        xn = (XmlNode)i.next();

        switch (xn.getName())
        {
            case "sii:NIF":
                return xn.getText();
            case "sii:IDOtro":
                return readText(i, "sii:ID");
        }

        return null;
    }


    /**
     * Codes passed on: invoice type "N" normal, "R" rectified, "T" ticket; operation type "N", "I"
     * or "X". These methods are passed as summary providers to forEachRecord.
     */
    private SQLQuery issuedNormalQuery()
        throws SQLException
    {
        return issuedQuery("N", "N");
    }


    private SQLQuery issuedRectifiedQuery()
        throws SQLException
    {
        return issuedQuery("R", "N");
    }


    private SQLQuery issuedTicketQuery()
        throws SQLException
    {
        return issuedQuery("T", "N");
    }


    private SQLQuery issuedNormalIntraQuery()
        throws SQLException
    {
        return issuedQuery("N", "I");
    }


    private SQLQuery issuedRectifiedIntraQuery()
        throws SQLException
    {
        return issuedQuery("R", "I");
    }


    private SQLQuery issuedNormalExportQuery()
        throws SQLException
    {
        return issuedQuery("N", "X");
    }


    private SQLQuery issuedRectifiedExportQuery()
        throws SQLException
    {
        return issuedQuery("R", "X");
    }


    private SQLQuery receivedNormalQuery()
        throws SQLException
    {
        return receivedQuery("N", "N");
    }


    private SQLQuery receivedRectifiedQuery()
        throws SQLException
    {
        return receivedQuery("R", "N");
    }


    private SQLQuery receivedNormalIntraQuery()
        throws SQLException
    {
        return receivedQuery("N", "I");
    }


    private SQLQuery receivedRectifiedIntraQuery()
        throws SQLException
    {
        return receivedQuery("R", "I");
    }


    private SQLQuery receivedNormalExportQuery()
        throws SQLException
    {
        return receivedQuery("N", "X");
    }


    private SQLQuery receivedRectifiedExportQuery()
        throws SQLException
    {
        return receivedQuery("R", "X");
    }


    /**
     * Reuses the one summary query for every type pair, rebinding its parameters and running it
     * again, so the previous result is replaced. TIPOREG 'V' or 'B' limits the issued series.
     */
    private SQLQuery issuedQuery(String tipoFactura, String tipoOper)
        throws SQLException
    {
        if (issuedSummaryQuery == null)
        {
            StringBuilder s = new StringBuilder();
            s.append("SELECT CODIGO FROM IVASREP ");
            s.append("WHERE TIPOFAC=? AND TIPOPER=? ");
            s.append("AND (TIPOREG='V' OR TIPOREG='B') ");
            s.append("ORDER BY CODIGO");
            if (codeFilter != null)
                s.append(" INDEX CODIGO=?");
            issuedSummaryQuery = createQuery(s.toString());
        }

        issuedSummaryQuery.set(1, tipoFactura);
        issuedSummaryQuery.set(2, tipoOper);
        // The third parameter exists only when the SQL was built with a code filter. Both depend
        // on codeFilter, which stays fixed for a run because close() clears the query.
        if (codeFilter != null)
            issuedSummaryQuery.set(3, codeFilter);
        issuedSummaryQuery.run();

        return issuedSummaryQuery;
    }


    /**
     * Received counterpart of issuedQuery. It lists series with TIPOREG 'C' or 'B' from IVASSOP.
     */
    private SQLQuery receivedQuery(String tipoFactura, String tipoOper)
        throws SQLException
    {
        if (receivedSummaryQuery == null)
        {
            StringBuilder s = new StringBuilder();
            s.append("SELECT CODIGO FROM IVASSOP ");
            s.append("WHERE TIPOFAC=? AND TIPOPER=? ");
            s.append("AND (TIPOREG='C' OR TIPOREG='B') ");
            s.append("ORDER BY CODIGO");
            if (codeFilter != null)
                s.append(" INDEX CODIGO=?");
            receivedSummaryQuery = createQuery(s.toString());
        }

        receivedSummaryQuery.set(1, tipoFactura);
        receivedSummaryQuery.set(2, tipoOper);
        if (codeFilter != null)
            receivedSummaryQuery.set(3, codeFilter);
        receivedSummaryQuery.run();

        return receivedSummaryQuery;
    }


    /**
     * Chooses the detail query that belongs to the summary query by object identity. Any other
     * query is a programming error.
     */
    private SQLQuery pickSummaryQuery(SQLQuery q) throws SQLException
    {
        if (q == issuedSummaryQuery)
            return loadIssuedInvoices(q);

        if (q == receivedSummaryQuery)
            return loadReceivedInvoices(q);

        throw new AssertionError();
    }


    /**
     * Builds the issued detail query once per run, with six columns for each of the five VAT
     * lines. It covers only pending rows of the bound series above a fixed lower date bound and,
     * when cutoffDate is set, before it. Each call binds the series code from the current summary
     * row and runs the query again.
     */
    private SQLQuery loadIssuedInvoices(SQLQuery q)
        throws SQLException
    {
        if (issuedInvoiceQuery == null)
        {
            StringBuilder s = new StringBuilder();

            s.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,");
            s.append("TICKETINI,TICKETFIN,S.ISP,S.REBU,S.SERVICIOS,");
            s.append("S.SIIDESCRIP,S.SIITERCEROS,");
            s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            s.append("CAMBIO,BASEEX,GASTOSF,OBSERV");

            for (int i = 1; i <= 5; i++)
            {
                s.append(",IVABIM" + i);
                s.append(",IVAPOR" + i);
                s.append(",IVAIMP" + i);
                s.append(",RECBIM" + i);
                s.append(",RECPOR" + i);
                s.append(",RECIMP" + i);
            }

            s.append(" FROM IVAREP,IVASREP S,CONTACTOS C,IVANUL N ");
            s.append("WHERE SERIE=S.CODIGO ");
            s.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            s.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
            s.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
            s.append("ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO ");
            s.append("INDEX TRIBPDTENV=TRUE,SERIE=?");
            s.append(",FECHAREG>'01-01-2017'");

            if (cutoffDate != null)
                s.append(",FECHAREG<'" + cutoffDate + "'");

            issuedInvoiceQuery = createQuery(s.toString());
        }

        issuedInvoiceQuery.set(1, q.get("CODIGO"));
        issuedInvoiceQuery.run();
        return issuedInvoiceQuery;
    }


    /**
     * Like loadIssuedInvoices, but also reads the invoice's own counterparty columns, the
     * customs-document fields and the supplier and creditor descriptions. The supplier and
     * creditor tables are optional joins, so either description may be null.
     */
    private SQLQuery loadReceivedInvoices(SQLQuery q)
        throws SQLException
    {
        if (receivedInvoiceQuery == null)
        {
            StringBuilder s = new StringBuilder();

            s.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
            s.append("DOCUMENTO,FECHADOC,FECHAOPE,");
            s.append("S.TIPOREG,S.ISP,S.DUA,S.INMUEBLE,S.SERVICIOS,S.AGYP,");
            s.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            s.append("NOMBREF,CODPAIS,TIPONIF,DNICIF,");
            s.append("CAMBIO,BASEEX,GASTOSF,OBSERV,");
            s.append("DUANUMERO,DUAFECHA,DUAFECHAREG,DUABASEEX,");
            s.append("P.SIIDESCRIP,A.SIIDESCRIP");

            for (int i = 1; i <= 5; i++)
            {
                s.append(",IVABIM" + i);
                s.append(",IVAPOR" + i);
                s.append(",IVAIMP" + i);
                s.append(",RECBIM" + i);
                s.append(",RECPOR" + i);
                s.append(",RECIMP" + i);
                s.append(",DUABIM" + i);
                s.append(",DUAPOR" + i);
                s.append(",DUAIMP" + i);
            }

            s.append(" FROM IVASOP,IVASSOP S,CONTACTOS C,");
            s.append("PROVEEDORES P,ACREEDORES A ");
            s.append("WHERE SERIE=S.CODIGO ");
            s.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            s.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
            s.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
            s.append("ORDER BY TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO ");
            s.append("INDEX TRIBPDTENV=TRUE,SERIE=?");
            s.append(",FECHAREG>'01-01-2017'");

            if (cutoffDate != null)
                s.append(",FECHAREG<'" + cutoffDate + "'");

            receivedInvoiceQuery = createQuery(s.toString());
        }

        receivedInvoiceQuery.set(1, q.get("CODIGO"));
        receivedInvoiceQuery.run();
        return receivedInvoiceQuery;
    }


    /**
     * Received rows that carry their own NOMBREF use it instead of the contact's name; issued rows
     * always use the contact.
     */
    private String counterpartyName(SQLQuery query)
    {
        String name = query.getString("C.NOMBREF");

        if (query == receivedInvoiceQuery
            && query.get("NOMBREF") != null)
            name = query.getString("NOMBREF");

        return name;
    }


    /**
     * Same override rule as counterpartyName: a received row with its own NOMBREF uses its own
     * DNICIF.
     */
    private String counterpartyId(SQLQuery query)
    {
        String id = query.getString("C.DNICIF");

        if (query == receivedInvoiceQuery
            && query.get("NOMBREF") != null)
            id = query.getString("DNICIF");

        return id;
    }


    /**
     * Writes one DetalleIVA for each non-zero line out of the five. For received rows the
     * surcharge base and quota are folded into the VAT line, and the exempt base gets a line of
     * its own. Issued rows list the surcharge separately. A non-zero exempt base counts as found,
     * so issued invoices with only an exempt base get no zero line. When nothing was found, one
     * zero line at the first rate is written.
     */
    private void addVatBreakdown(XmlNode xn, SQLQuery query)
        throws SOAPException
    {
        XmlNode detalle;
        BigDecimal b;
        BigDecimal p;
        BigDecimal i;
        BigDecimal rp;
        BigDecimal rb;
        BigDecimal base = exemptBase(query);
        boolean found = base.signum() != 0;

        if (query == receivedInvoiceQuery &&
            base.signum() != 0)
        {
            detalle = xn.addChild("sii", "DetalleIVA");
            detalle.addValue("sii", "BaseImponible", base);
        }

        for (int n = 1; n <= 5; n++)
        {
            b = convertedAmount(query, "IVABIM" + n);
            p = query.getBigDecimal("IVAPOR" + n);
            i = vatAmount(query, "IVA", n);
            rp = query.getBigDecimal("RECPOR" + n);
            rb = vatAmount(query, "REC", n);

            if (query == receivedInvoiceQuery)
            {
                b = b.add(convertedAmount(query, "RECBIM" + n));
                i = i.add(rb);
            }

            if (b.signum() != 0 || i.signum() != 0)
            {
                found = true;
                detalle = xn.addChild("sii", "DetalleIVA");
                detalle.addValue("sii", "TipoImpositivo", p);
                detalle.addValue("sii", "BaseImponible", b);

                if (query == issuedInvoiceQuery)
                    detalle.addValue("sii", "CuotaRepercutida", i);
                else
                {
                    assert query == receivedInvoiceQuery;
                    detalle.addValue("sii", "CuotaSoportada", i);

                    // Series of TIPOREG "B" mark each received line with BienInversion.
                    if ("B".equals(receivedInvoiceQuery.getString("S.TIPOREG")))
                        detalle.addValue("sii", "BienInversion", "S");
                }

                if (query == issuedInvoiceQuery && rb.signum() != 0)
                {
                    detalle.addValue("sii", "TipoRecargoEquivalencia", rp);
                    detalle.addValue("sii", "CuotaRecargoEquivalencia", rb);
                }
            }
        }

        if (!found)
        {
            detalle = xn.addChild("sii", "DetalleIVA");
            detalle.addValue("sii", "TipoImpositivo", query.getBigDecimal("IVAPOR1"));
            detalle.addValue("sii", "BaseImponible", Constants.ZERO);

            if (query == issuedInvoiceQuery)
                detalle.addValue("sii", "CuotaRepercutida", Constants.ZERO);
            else
            {
                assert query == receivedInvoiceQuery;
                detalle.addValue("sii", "CuotaSoportada", Constants.ZERO);

                if ("B".equals(receivedInvoiceQuery.getString("S.TIPOREG")))
                    detalle.addValue("sii", "BienInversion", "S");
            }
        }
    }


    /**
     * Sums the converted VAT quotas of the five lines. Issued rows also add the equivalence
     * surcharge quotas.
     */
    private BigDecimal totalVat(SQLQuery query)
    {
        BigDecimal totalV = Constants.ZERO;
        BigDecimal i;

        for (int n = 1; n <= 5; n++)
        {
            i = vatAmount(query, "IVA", n);
            totalV = totalV.add(i);

            if (query == issuedInvoiceQuery)
            {
                i = vatAmount(query, "REC", n);
                totalV = totalV.add(i);
            }
        }

        return totalV;
    }


    /**
     * Exempt base plus the five converted VAT bases. It is used as the single exempt base of the
     * exempt-delivery records.
     */
    private BigDecimal totalBase(SQLQuery query)
    {
        BigDecimal totalV = exemptBase(query);

        for (int n = 1; n <= 5; n++)
            totalV = totalV.add(convertedAmount(query, "IVABIM" + n));
        return totalV;
    }


    /**
     * Exempt amount: BASEEX plus GASTOSF, each converted with CAMBIO.
     */
    private BigDecimal exemptBase(SQLQuery query)
    {
        return convertedAmount(query, "BASEEX").add(
            convertedAmount(query, "GASTOSF"));
    }


    /**
     * A rate of exactly 1 returns the stored value unchanged. Any other rate multiplies and rounds
     * half-up to 2 decimals: CAMBIO 1.1 and a base of 100.00 give 110.00.
     */
    private BigDecimal convertedAmount(SQLQuery query, String name)
    {
        BigDecimal c = query.getBigDecimal("CAMBIO");
        BigDecimal b = query.getBigDecimal(name);
        return c.compareTo(Constants.ONE) == 0 ? b
            : b.multiply(c).setScale(2, RoundingMode.HALF_UP);
    }


    /**
     * With conversion, the quota is recomputed from the converted base and the percentage instead
     * of converting the stored quota. With CAMBIO 1.1, a base of 100.00 and a rate of 21, the base
     * becomes 110.00 and the quota 23.10.
     */
    private BigDecimal vatAmount(SQLQuery query, String prefix, int n)
    {
        BigDecimal c = query.getBigDecimal("CAMBIO");

        // Without currency conversion the stored amount is used as is

        if (c.compareTo(Constants.ONE) == 0)
            return query.getBigDecimal(prefix + "IMP" + n);

        BigDecimal b = convertedAmount(query, prefix + "BIM" + n);
        BigDecimal p = query.getBigDecimal(prefix + "POR" + n);

        return multiplyRounded(b, p);
    }


    /**
     * Applies a percentage with half-up rounding to cents: 33.33 times 21 is 699.93, and divided
     * by 100 and rounded that gives 7.00.
     */
    private BigDecimal multiplyRounded(BigDecimal p, BigDecimal q)
    {
        return p.multiply(q).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
    }


    /**
     * Splits the DMY form of FECHAREG by position: characters 3 and 4 give the month and character
     * 6 onward the year. This assumes a two-digit day and month with a one-character separator.
     */
    private void addPeriod(XmlNode xn, SQLQuery query)
        throws SOAPException
    {
        String date = query.getDate("FECHAREG").getDMY();
        String year = date.substring(6);
        String month = date.substring(3, 5);

        XmlNode periodoLiquidacion = xn.addChild("sii", "PeriodoLiquidacion");
        periodoLiquidacion.addValue("sii", "Ejercicio", year);
        periodoLiquidacion.addValue("sii", "Periodo", month);
    }


    /**
     * Issued number as "ANYO-SERIE.NUMERO". When a ticket number exists, " / " and the ticket
     * serial are appended.
     */
    private String invoiceNumber() throws SQLException
    {
        String i = invoiceKey(issuedInvoiceQuery);
        Object t = ticketSerial();
        if (t != null) i += " / " + t;
        return i;
    }


    private String receivedDocumentNumber()
    {
        return receivedInvoiceQuery.getString("DOCUMENTO");
    }


    private String invoiceKey(SQLQuery query)
    {
        return query.get("ANYO") + "-" +
            query.get("SERIE") + "." +
            query.get("NUMERO");
    }


    /** Builds the ticket number of the current issued invoice.
        When table TICKETS exists, the number is prefixed with
        warehouse and till found in TICKETS or in CAJASPVH. */

    private Object ticketSerial() throws SQLException
    {
        // Without a TICKETINI value the result is null, and no suffix is added. Without a TICKETS
        // table, or without a matching row, the bare ticket number is returned. Otherwise it
        // becomes warehouse.till.ticket.
        Integer ni = issuedInvoiceQuery.getInteger("TICKETINI");
        if (ni == null || !ticketsTableExists()) return ni;
        ResultSet r = queryTicketRow();
        if (r == null) return ni;
        Integer ai = (Integer)r.getObject(1);
        Integer ca = (Integer)r.getObject(2);
        return ai + "." + ca + "." + ni;
    }


    /** Looks up warehouse and till in TICKETS,
        falling back to table CAJASPVH. */

    private ResultSet queryTicketRow() throws SQLException
    {
        // Both lookups key on the invoice's year, series and number. The returned ResultSet is
        // already positioned on its first row and is read right away by ticketSerial.
        Integer anyo = issuedInvoiceQuery.getInteger("ANYO");
        String serie = issuedInvoiceQuery.getString("SERIE");
        Integer numero = issuedInvoiceQuery.getInteger("NUMERO");

        if (ticketQuery == null)
        {
            String sql = "SELECT ALMACEN,CAJA FROM TICKETS " +
                "ORDER BY ANYO,IVASERIE,IVANUMERO INDEX ANYO=?,IVASERIE=?,IVANUMERO=?";
            ticketQuery = prepareStatement(sql);
            ticketQuery.setFetchSize(1);
        }

        int i = 1;
        ticketQuery.setObject(i++, anyo);
        ticketQuery.setObject(i++, serie);
        ticketQuery.setObject(i++, numero);
        ResultSet r = ticketQuery.executeQuery();
        if (r.next()) return r;
        if (ticketFallbackQuery == null)
        {
            String sql = "SELECT ALMACEN,NUMERO FROM CAJASPVH " +
                "ORDER BY IVAANYO,IVASERIE,IVANUMERO INDEX IVAANYO=?,IVASERIE=?,IVANUMERO=?";
            ticketFallbackQuery = prepareStatement(sql);
            ticketFallbackQuery.setFetchSize(1);
        }

        i = 1;
        ticketFallbackQuery.setObject(i++, anyo);
        ticketFallbackQuery.setObject(i++, serie);
        ticketFallbackQuery.setObject(i++, numero);
        r = ticketFallbackQuery.executeQuery();
        return r.next() ? r : null;
    }


    private boolean ticketsTableExists()
    {
        if (hasTicketsCache == null)
            hasTicketsCache = tableExists("TICKETS");
        return hasTicketsCache;
    }


    /**
     * In pre-SII mode a fixed text is returned. Otherwise the series description is used for
     * issued rows, and for received rows the supplier's description or, failing that, the
     * creditor's. Text is cut to 500 characters. Without any description, one is built from the
     * invoice key and registration date.
     */
    private String invoiceDescription(SQLQuery query)
    {
        if (preSiiMode)
            return "Facturas anteriores a la inclusión en el SII";

        String d;

        if (query == issuedInvoiceQuery)
            d = query.getString("S.SIIDESCRIP");
        else
        {
            assert query == receivedInvoiceQuery;
            d = query.getString("P.SIIDESCRIP");
            if (d == null)
                d = query.getString("A.SIIDESCRIP");
        }

        if (d != null)
        {
            int n = 500;
            if (d.length() > n) d = d.substring(0, n);
            return d;
        }

        return "Factura " + invoiceKey(query)
            + " de fecha " + query.get("FECHAREG");
    }


    /**
     * Takes exclusive locks on the invoice, envelope and log tables before the envelope is
     * inserted, so pending flags cannot change while a batch is built.
     */
    private void lockTables() throws SQLException
    {
        String[] tables =
        {
            "IVAREP", "IVASOP", "SIIENVIOS", "SIIIVAREP", "SIIIVASOP"
        };

        for (String t: tables)
            statement.executeUpdate("LOCK TABLE "+t+" IN EXCLUSIVE MODE");
    }


    /**
     * Matches against the same "ANYO-SERIE.NUMERO" form that invoiceKey builds.
     */
    private boolean isSelected(SQLQuery query)
    {
        if (selectedKeys == null) return true;
        return selectedKeys.contains(invoiceKey(query));
    }


    /**
     * Closes and nulls each cached statement and query, so the next run prepares them again with
     * its own options. The ticket table check is also cleared so that it runs again next time.
     */
    @Override
    public void close()
    {
        closeQuietly(statement);
        statement = null;

        closeQuietly(issuedSummaryQuery);
        issuedSummaryQuery = null;

        closeQuietly(issuedInvoiceQuery);
        issuedInvoiceQuery = null;

        closeQuietly(issuedLogUpdate);
        issuedLogUpdate = null;

        closeQuietly(receivedSummaryQuery);
        receivedSummaryQuery = null;

        closeQuietly(receivedInvoiceQuery);
        receivedInvoiceQuery = null;

        closeQuietly(receivedLogUpdate);
        receivedLogUpdate = null;

        closeQuietly(ticketFallbackQuery);
        ticketFallbackQuery = null;

        closeQuietly(ticketQuery);
        ticketQuery = null;

        closeQuietly(envelopeInsert);
        envelopeInsert = null;

        closeQuietly(issuedSentLog);
        issuedSentLog = null;

        closeQuietly(receivedSentLog);
        receivedSentLog = null;

        closeQuietly(envelopeUpdate);
        envelopeUpdate = null;

        closeQuietly(issuedResponseUpdate);
        issuedResponseUpdate = null;

        closeQuietly(pendingIssuedSelect);
        pendingIssuedSelect = null;

        closeQuietly(receivedResponseUpdate);
        receivedResponseUpdate = null;

        closeQuietly(pendingReceivedSelect);
        pendingReceivedSelect = null;

        closeQuietly(config);
        hasTicketsCache = null;
    }
}
