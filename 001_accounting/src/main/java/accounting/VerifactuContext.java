package accounting;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import bd4.jdbc.DbSession;
import lib.util.TextUtil;
import lib.util.SystemInfo;
import lib.util.XDate;
import lib.util.XTime;

/** Soporte VeriFactu
 *
 */
public class VerifactuContext {


    /** NIF de la empresa. */
    private String taxId;

    /** Nombre de la empresa. */
    private String companyName;

    /** Número de instalación VeriFactu. */
    private String verifactuNumber;

    /** Fecha fin verifactu. */
    private XDate verifactuEndDate;

    /** Tipo impuesto aplicable en la empresa. */
    private String taxType;

    /** Acceso al servicio con el certificado. */
    private ClientIdentity endpointClient;

    /** Momento en el que el contexto expira. */
    private long deadlineMillis;

    /** Número de intentos en el envío VeriFactu. */
    private int retryCount;

    /** Constructor
     * @param session Acceso a la base de datos.
     * @throws SQLException Ocurre un error inesperado.
     */
    public VerifactuContext (DbSession session) throws SQLException {
        // The deadline starts at "now", so isActive() is false until extendTimeout() is called.
        initialize(session);
        deadlineMillis = System.currentTimeMillis();
    }

    /** Carga los datos de la empresa, el tipo de impuesto y el acceso al servicio.
     * @param session Acceso a la base de datos.
     * @throws SQLException Ocurre un error inesperado.
     */
    public void initialize (DbSession session) throws SQLException {
        // Fields are overwritten in this order, so if a later step throws, the earlier fields
        // already hold the new values.
        loadCompanyData(session);
        loadTaxType(session);
        endpointClient = TicketBaiConfig.loadCertificate(session);
    }

    /** Carga en "taxId" y "companyName" los valores almacenados en la tabla EMPRESAS.
     * @param  session Acceso a la base de datos.
     * @throws SQLException Ocurre un error inesperado.
     */
    private void loadCompanyData (DbSession session) throws SQLException {
        // Example: a URL ending in "/abc_7" gives company code 7 and opens the connection as
        // "abc". Integer.valueOf throws NumberFormatException if the text after the last '_' is
        // not a number.
        String url = session.getConnection().getMetaData().getURL();
        // El código de empresa es lo que sigue al último '_' de la URL.
        Integer companyCode = Integer.valueOf(url.substring(url.lastIndexOf('_') + 1));
        // This requires a '_' after the last '/'. Otherwise indexOf returns -1 and substring
        // throws.
        String tmp = url.substring(url.lastIndexOf('/') + 1);
        try (Connection conn = session.connectAs(tmp.substring(0, tmp.indexOf('_')));
            PreparedStatement ps = conn.prepareStatement("SELECT NOMBRE,DNICIF,VRFTNUMINS,VRFTFECHAFIN FROM EMPRESAS WHERE CODIGO=?")) {
            ps.setObject(1, companyCode);
            ResultSet rs = ps.executeQuery();
            rs.next();
            this.taxId = rs.getString("DNICIF");
            this.companyName = rs.getString("NOMBRE");
            this.verifactuNumber = rs.getString("VRFTNUMINS");
            // The value may be null. VerifactuRequest then leaves out FechaFinVeriFactu.
            this.verifactuEndDate = (XDate)rs.getObject("VRFTFECHAFIN");
        }
        // Only the NIF and the name are required. The installation number and the end date may
        // stay null. These checks run after the connection is closed.
        tmp = "No se ha definido: ";
        if (this.taxId == null)
            throw new SQLException(tmp + "NIF de la empresa.");
        if (this.companyName == null)
            throw new SQLException(tmp + "nombre de la empresa.");
    }

    /** Carga en "taxType" el tipo de impuesto introducido en datos fiscales.
     * @param session Acceso a la base de datos.
     * @throws SQLException Ocurre un error inesperado.
     */
    private void loadTaxType (DbSession session) throws SQLException {
        try (Statement st = session.getConnection().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT TAXTYPE FROM PARIVA WHERE CODIGO=1");
            rs.next();
            this.taxType = rs.getString("TAXTYPE");
        }
    }

    /** Devuelve el NIF de la empresa.
     * @return Número de identificación fiscal de la empresa.
     */
    public String getTaxId ()
    {
        return this.taxId;
    }

    /** Devuelve el nombre de la empresa.
     * @return Nombre de la empresa.
     */
    public String getCompanyName ()
    {
        return this.companyName;
    }

    /** Tipo de impuesto aplicable en la empresa.
     * @return Tipo impuesto.
     */
    public String getTaxType ()
    {
        return this.taxType;
    }

    /** Número de instalación VeriFactu.
     *
     * @return Número de instalación VeriFactu.
     */
    public String getVerifactuNumber () {
        return this.verifactuNumber;
    }

    /** Fecha de fin VeriFactu.
     *
     * @return XDate.
     */
    public XDate getVerifactuEndDate () {
        return this.verifactuEndDate;
    }

    /** Establece el momento en que el contexto expira.
     * @param time Intervalo de tiempo en segundos para calcular el nuevo momento en el que el contexto
     * expira.
     */
    public void extendTimeout (int time) {
        // The time is in seconds. For example, 30 gives a deadline of now + 30000 ms. Zero or a
        // negative value makes isActive() false at once.
        this.deadlineMillis = System.currentTimeMillis() + time * 1000;
    }

    /** Indica si el contexto está activo.
     * @return true/false Si continúa activo/ha expirado.
     */
    public boolean isActive () {
        return this.deadlineMillis > System.currentTimeMillis();
    }

    /** Tiempo que queda hasta que el contexto expire.
     * @return Número de milisegundos hasta que el contexto expire. El valor devuelto no es menor que uno
     * (puede ser que el contexto ya haya expirado).
     */
    public long getRemainingMillis () {
        // The floor of 1 means a value passed on as a timeout is never zero or negative, even
        // after expiry.
        return Math.max(1, this.deadlineMillis - System.currentTimeMillis());
    }

    /** Asigna conteo de intentos envío. */
    public void setRetryCount (Integer count) {
        // Unboxing a null count throws NullPointerException.
        this.retryCount = count;
    }

    /** Devuelve conteo de intentos envío. */
    public int getRetryCount() {
        return this.retryCount;
    }

    /** Devuelve la dirección de acceso al servicio de suministro.
     * @return Dirección.
     */
    public URL getEndpoint () throws SQLException {
        try {
            // Each call opens the address through the certificate client. Any failure, including
            // AssertionError, goes through SystemInfo.wrap.
            return endpointClient.openUrl("https://www1.agenciatributaria.gob.es/wlpl/TIKE-CONT/ws/SistemaFacturacion/VerifactuSOAP");
        } catch (AssertionError|Exception e) {
            throw SystemInfo.wrap(e);
        }
    }

    /** Construye la url para el qr.
     * @param nif NIF del emisor.
     * @param series Número de serie de la factura.
     * @param eventdate Fecha de la factura.
     * @param amount Importe total factura.
     * @return Cadena.
     */
    public static String buildQrUrl (String nif, String series, XDate eventdate, BigDecimal amount) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www2.agenciatributaria.gob.es");
        sb.append("/wlpl/TIKE-CONT/ValidarQR");
        // Only nif and series are URL-encoded. The amount uses BigDecimal.toString, so its scale
        // shows: 12.5 and 12.50 give different URLs.
        sb.append("?nif=").append(URLEncoder.encode(nif, StandardCharsets.UTF_8));
        sb.append("&numserie=").append(URLEncoder.encode(series, StandardCharsets.UTF_8));
        sb.append("&fecha=").append(eventdate.getDMY());
        sb.append("&importe=").append(amount.toString());
        return sb.toString();
    }

    /** Ejecuta hash SHA-256.
     * @param msg Mensaje de la factura.
     * @return Huella factura.
     */
    public static byte[] sha256 (String msg) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The message is hashed as UTF-8 bytes, so the same text always gives the same 32-byte
            // digest.
            return digest.digest(msg.getBytes(StandardCharsets.UTF_8));
        } catch (AssertionError|Exception e) {
            throw new RuntimeException("Error al generar la huella SHA", e);
        }
    }

    /** Calcula huella alta factura.
     * @param issuerNif NIF del emisor de la factura.
     * @param series Número de serie de la factura.
     * @param invoiceType Tipo de factura.
     * @param eventdate Fecha de la factura.
     * @param time Hora de generación del registro.
     * @param timezone Huso horario.
     * @param totalAmount Total factura.
     * @param taxAmount Total impuesto.
     * @param previousSignature Huella del registro anterior, en binario, o null.
     * @return Huella.
     */
    public static byte[] hashRegistration (String issuerNif, String series, String invoiceType,
        XDate eventdate, XTime time, TimeZone timezone, BigDecimal totalAmount, BigDecimal taxAmount, byte[] previousSignature) {
        return sha256(buildRegistrationString(issuerNif, series, invoiceType, eventdate, time,
            timezone, totalAmount, taxAmount, previousSignature));
    }

    /** Construye la cadena de datos necesaria para generar la huella de los registros de tipo alta.
     * @param issuerNif NIF quién emite la factura (campo "RegistroAlta.IDEmisorFactura").
     * @param series Número de serie de la factura.
     * @param invoiceType Tipo de la factura (campo "RegistroAlta.TipoFactura").
     * @param eventdate Fecha registro.
     * @param time Hora de generación del registro.
     * @param timezone Huso horario.
     * @param totalAmount Total factura.
     * @param taxAmount Total impuesto.
     * @param previousSignature Huella del registro anterior, en binario, o null.
     * @return Cadena.
     */
    private static String buildRegistrationString (String issuerNif, String series, String invoiceType,
        XDate eventdate, XTime time, TimeZone timezone, BigDecimal totalAmount, BigDecimal taxAmount, byte[] previousSignature) {
        // Field names, their order and the '&' separator make up the hashed text, so changing any
        // of them, or an amount's scale, changes the digest. Note that CuotaTotal comes before
        // ImporteTotal. For the first record in a chain, previousSignature is null and the text
        // holds "Huella=" with nothing after it.
        StringBuilder sb = new StringBuilder();
        appendField(sb, "IDEmisorFactura", issuerNif);
        appendField(sb, "NumSerieFactura", series);
        appendField(sb, "FechaExpedicionFactura", eventdate.getDMY());
        appendField(sb, "TipoFactura", invoiceType);
        appendField(sb, "CuotaTotal", taxAmount.toString());
        appendField(sb, "ImporteTotal", totalAmount.toString());
        appendField(sb, "Huella", previousSignature == null ? "" : TextUtil.toHex(previousSignature));
        // The timestamp is built from the invoice date passed in, combined with the generation
        // time.
        appendField(sb, "FechaHoraHusoGenRegistro", formatTimestamp(eventdate, time, timezone));
        return sb.toString();
    }

    /** Huella anulación factura.
     * @param issuerNif NIF del emisor de la factura.
     * @param series Número de serie de la factura.
     * @param eventdate Fecha de la factura.
     * @param eventTime Hora de generación del registro.
     * @param timezone Huso horario.
     * @param previousSignature Huella del registro anterior, en binario, o null.
     * @return Huella.
     */
    public static byte[] hashCancellation (String issuerNif, String series,
        XDate eventdate, XTime eventTime, TimeZone timezone, byte[] previousSignature) {
        return sha256(buildCancellationString(issuerNif, series, eventdate, eventTime, timezone, previousSignature));

    }

    /** Construye la cadena de datos necesaria para generar la huella de los registros de tipo anulación.
     * @param issuerNif NIF quién emite la factura.
     * @param series Número de serie de la factura.
     * @param eventdate Fecha de la factura.
     * @param eventTime Hora de generación del registro.
     * @param timezone Huso horario.
     * @param previousSignature Huella del registro anterior, en binario, o null.
     * @return Cadena.
     */
    private static String buildCancellationString (String issuerNif, String series,
        XDate eventdate, XTime eventTime, TimeZone timezone, byte[] previousSignature) {
        // This uses the same scheme as registrations, with the cancellation field names and
        // without type or amounts.
        StringBuilder sb = new StringBuilder();
        appendField(sb, "IDEmisorFacturaAnulada", issuerNif);
        appendField(sb, "NumSerieFacturaAnulada", series);
        appendField(sb, "FechaExpedicionFacturaAnulada", eventdate.getDMY());
        appendField(sb, "Huella", previousSignature == null ? "" : TextUtil.toHex(previousSignature));
        appendField(sb, "FechaHoraHusoGenRegistro", formatTimestamp(eventdate, eventTime, timezone));
        return sb.toString();
    }

    /** Agrega al buffer los campos que componen el mensaje con el que se generará la huella.
     * @param sb El buffer.
     * @param field Nombre campo.
     * @param value Valor.
     */
    private static void appendField (StringBuilder sb, String field, String value) {
        // '&' goes only between fields. A null value yields "name=", the same as an empty string.
        if (sb.length() > 0)
            sb.append('&');
        sb.append(field).append('=');
        if (value != null)
            sb.append(value);
    }

    /** Genera el valor para el campo "RegistroAlta.FechaHoraHusoGenRegistro". Para reducir la complejidad
     * del método, se ignora los segundos intercalares, por lo que no será correcto en caso de aparecer
     * alguno de ellos.
     * @param eventdate Fecha del registro.
     * @param eventTime Hora del registro.
     * @param timezone El huso horario.
     * @return Marca de tiempo según el formato fijado para el registro. Ejemplo: 2007-01-18T16:14:23+01:00.
     */
    public static String formatTimestamp (XDate eventdate, XTime eventTime, TimeZone timezone) {
        StringBuilder sb = new StringBuilder();
        // The local text "yyyy-MM-ddTHH:mm:ss" is parsed back in the given zone, so the offset is
        // the one in force at that local moment, daylight saving included. XTime.toString must
        // match the HH:mm:ss pattern for the parse to succeed.
        sb.append(eventdate.getYMD()).append('T');
        sb.append(eventTime.toString());
        Calendar cal = Calendar.getInstance(timezone);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        localFormat.setTimeZone(timezone);
        try {
            cal.setTime(localFormat.parse(sb.toString()));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        // The offset is in minutes. For example, a zone at +1 h during daylight saving gives
        // (3600000 + 3600000) / 60000 = 120.
        int tmpOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        // A zero offset is written as 'Z', not "+00:00".
        if (tmpOffset == 0)
            sb.append('Z');
        else {
            if (tmpOffset < 0) {
                sb.append('-');
                tmpOffset = -tmpOffset;
            } else {
                assert tmpOffset > 0;
                sb.append('+');
            }
            // Adding 100 and dropping the first digit zero-pads to two digits: 120 minutes gives
            // "102" then "02", and the minutes part gives "00", so the result is "+02:00".
            sb.append(Integer.toString(100 + (tmpOffset / 60)).substring(1));
            sb.append(':');
            sb.append(Integer.toString(100 + (tmpOffset % 60)).substring(1));
        }
        return sb.toString();
    }

    /** Crea un objeto para formatear la fecha y hora de acuerdo al formato ISO 8601. Ejemplo: {@code
     * 2007-01-18T16:14:23+01:00}.
     * @return El nuevo objeto.
     */
    public static SimpleDateFormat createIsoFormat (){
        // A new instance is made on each call because SimpleDateFormat is not thread-safe. No zone
        // is set, so it uses the JVM default.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    }

}
