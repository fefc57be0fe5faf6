/*
 * Loads the company's TicketBAI settings from the database and offers helpers to sign, serialize
 * and parse XML with them. The constructor's steps depend on each other: initEndpoints sets
 * altaUrl, and the region checks, the choice of signing policy and loadCompany all read it. Most
 * failures reach the caller as SQLException, thrown through @SneakyThrows without a throws clause.
 * The static helpers build the QR check URL and read the series and invoice number from a parsed
 * document.
 */
package accounting;

import bd4.jdbc.DbSession;
import bd4.jdbc.SQLRow;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import lib.util.SystemInfo;
import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 *  Configuración TicketBAI
 */
public class TicketBaiConfig {

  /** Firma electrónica. */
  private XmlSigner  signer;

  /** URLs para el alta y baja de TicketBAI. */
  private String altaUrl, bajaUrl;

  /** Canales de conexión HTTP para el alta y la baja. */
  private HttpExchange altaEndpoint, bajaEndpoint;

  /** Generador del documento XML. */
  private DocumentBuilder docBuilder;

  /** Datos de la empresa para TicketBAI */
  private String nif, companyName, invoiceType, lroeEpigraph;

  /**
   * Read by loadEquivalence from the PARIVA row with CODIGO=1 and returned by isEquivalence.
   */
  private boolean requiresEquivalence;

  /**
   * Element names walked from the root by XmlResponse.valueAt. The first pair serves issue
   * documents and the second serves cancellation documents, whose header sits under IDFactura.
   */
  private static final String[] ticketSeriesPath= {"TicketBai", "Factura", "CabeceraFactura", "SerieFactura"};
  private static final String[] ticketNumberPath= {"TicketBai", "Factura", "CabeceraFactura", "NumFactura"};
  private static final String[] cancelSeriesPath= {"AnulaTicketBai", "IDFactura", "CabeceraFactura", "SerieFactura"};
  private static final String[] cancelNumberPath= {"AnulaTicketBai", "IDFactura", "CabeceraFactura", "NumFactura"};

  @SneakyThrows
  public TicketBaiConfig(DbSession con) {
    final SQLRow rowEmp= readCompanyRow(con);
    var certificate= loadCertificate(con);
    docBuilder= XmlResponse.newDocumentBuilder();
    // Must come before the region checks below, because isGipuzkoa, isBizkaia and isAraba read the
    // altaUrl set here.
    initEndpoints(rowEmp, certificate);
    loadEquivalence(con);
    String signUrl, signPolicyHash;
    // The regions are tested in this order, so an alta URL containing more than one of the names
    // gets the first match; one containing none ends construction with an exception.
    if (isGipuzkoa()) {
      signUrl= "https://www.gipuzkoa.eus/ticketbai/sinadura";
      signPolicyHash= "6NrKAm60o7u62FUQwzZew24ra2ve9PRQYwC21AM6In0=";
    }
    else if (isBizkaia()) {
      signUrl= "https://www.batuz.eus/fitxategiak/batuz/ticketbai/sinadura_elektronikoaren_zehaztapenak_especificaciones_de_la_firma_electronica_v1_0.pdf";
      signPolicyHash= "Quzn98x3PMbSHwbUzaj5f5KOpiH0u8bvmwbbbNkO9Es=";
    }
    else if (isAraba()) {
      signUrl= "https://ticketbai.araba.eus/tbai/sinadura/";
      signPolicyHash= "4Vk3uExj7tGn9DyUCPDsV9HRmK6KZfYdRiW3StOjcQA=";
    }
    else {
      throw new SQLException("URL de TicketBAI no reconocido.");
    }
    signer= new XmlSigner(certificate, signUrl, signPolicyHash, "SHA256", docBuilder);
    // Runs last because the Bizkaia test-host check inside it needs altaUrl.
    loadCompany(rowEmp);
  }

  /**
   * The row is returned from inside try-with-resources, so the CompanyInfo is closed before the
   * caller reads the row.
   */
  private SQLRow readCompanyRow(DbSession con) {
    try (final CompanyInfo company= new CompanyInfo()) {
      company.shareConnection(con);
      return company.loadCompany();
    }
  }

  /** Indica si el URL es el de Gipuzkoa. */
  public boolean isGipuzkoa() {
    // A case-sensitive substring test on the whole alta URL; the baja URL plays no part.
    return altaUrl.contains("gipuzkoa");
  }

  /** Indica si el URL es el de Bizkaia. */
  public boolean isBizkaia() {
    return altaUrl.contains("bizkaia");
  }

  /** Indica si el URL es el de Araba. */
  public boolean isAraba() {
    return altaUrl.contains("araba");
  }

  /**
   * Carga el keystore con el certificado digital que tiene la tabla PARKEYSTORE.
   */
  @SneakyThrows
  protected static ClientIdentity loadCertificate(DbSession con) {
    // Only the row with CODIGO=1 is read. A missing row or a null password is raised as
    // SQLException, and every exception or AssertionError, including those, passes through
    // SystemInfo.toSQLException.
    try (var st= con.createStatement()) {
      var rset= st.executeQuery("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
      if (rset.next()) {
        byte[] keystore= rset.getBytes("KEYSTORE");
        byte[] passwd  = rset.getBytes("PASSWD");
        if (passwd == null) {
          throw new SQLException("No se ha indicado la contraseña del certificado.");
        }
        return new ClientIdentity(keystore, passwd);
      }
      else {
        throw new SQLException("No se ha configurado el certificado digital.");
      }
    }
    catch (AssertionError | Exception ex) {
      throw SystemInfo.toSQLException(ex);
    }
  }

  @SneakyThrows
  private void initEndpoints(SQLRow rowEmp, ClientIdentity certif) {
    try {
      altaUrl= rowEmp.getString("TBAIALTA");
      bajaUrl= rowEmp.getString("TBAIBAJA");
      lroeEpigraph= rowEmp.getString("TBAIEPILROE");
      // Both URLs are checked for null before openUrl is called on either one.
      if (altaUrl == null) {
        throw new SQLException("TicketBAI: no se ha configurado el URL de alta.");
      }
      if (bajaUrl == null) {
        throw new SQLException("TicketBAI: no se ha configurado el URL de anulación.");
      }
      altaEndpoint= new HttpExchange(certif.openUrl(altaUrl));
      bajaEndpoint= new HttpExchange(certif.openUrl(bajaUrl));
      // The epigraph is required only for Bizkaia. Because this check comes after the endpoints
      // are built, both endpoints already exist when it throws.
      if (isBizkaia() && lroeEpigraph == null) {
        throw new SQLException("TicketBAI: no se ha definido: epígrafe LROE.");
      }
    }
    catch (AssertionError | Exception ex) {
      throw SystemInfo.toSQLException(ex);
    }
  }

  @SneakyThrows
  private void loadEquivalence(DbSession con) {
    try (var st= con.createStatement()) {
      var rset= st.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
      rset.next();
      requiresEquivalence= rset.getBoolean("REQUIV");
    }
  }

  public boolean isEquivalence() {
    return requiresEquivalence;
  }

  @SneakyThrows
  private void loadCompany(SQLRow rowEmp) {
    String emsg;
    // Valores fijos para el entorno de pruebas de Bizkaia.
    if (isBizkaia() && altaUrl.startsWith("https://pruesarrerak.bizkaia.eus")) {
      nif= "A99805004";
      companyName= "kSTPqATSXw5pirg676yXJWHzYUHAtg";
      invoiceType= "J";
    }
    else {
      nif= rowEmp.getString("DNICIF");
      companyName= rowEmp.getString("NOMBRE");
      // Only nif and companyName must be present; invoiceType may stay null.
      invoiceType= rowEmp.getString("FACETIPO");
      emsg= "No se ha definido: ";
      if (nif == null) {
        throw new SQLException(emsg + "NIF de la empresa.");
      }
      if (companyName == null) {
        throw new SQLException(emsg + "nombre de la empresa.");
      }
    }
  }

  public String getNif() {
    return nif;
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getInvoiceType() {
    return invoiceType;
  }

  public String getLroeEpigraph() {
    return lroeEpigraph;
  }

  /** Devuelve el URL de alta de TicketBAI. */
  public String getAltaUrl() {
    return altaUrl;
  }

  public HttpExchange getAltaEndpoint() {
    return altaEndpoint;
  }

  public HttpExchange getBajaEndpoint() {
    return bajaEndpoint;
  }

  public XmlResponse parseDocument(byte[] content) throws SQLException {
    try {
      return new XmlResponse(docBuilder, content);
    }
    catch (Exception ex) {
      throw SystemInfo.toSQLException(ex);
    }
  }

  public byte[] sign(XmlBuilder dom) throws SQLException {
    try {
      // The signature takes the current time at each call.
      return signer.signDocument(dom, new Date());
    }
    catch (Exception ex) {
      throw SystemInfo.toSQLException(ex);
    }
  }

  public byte[] toXmlBytes(XmlBuilder dom) throws IOException, TransformerException, SAXException {
    // Unlike parseDocument and sign, checked exceptions pass through here without being converted
    // to SQLException.
    return dom.toBytes(docBuilder);
  }

  public static boolean isTicketBaiMode(DbSession con) {
    return TaxParams.isTicketBaiMode(TaxParams.readTaxConfig(con));
  }

  /**
   * Example: prefix "P", id "a+b/c", series "A 1", invoiceNum 7 and amount 12.50 give
   * "P?id=a%2Bb%2Fc&s=A+1&nf=7&i=12.50", followed by "&cr=" and a CRC of that text. A null prefix
   * is replaced by "BORRADOR".
   */
  public static String buildQrUrl(String prefix, String id, String series, Integer invoiceNum, BigDecimal amount) {
    if (prefix == null) {
      prefix= "BORRADOR";
    }
    String idenc= id.replace("+", "%2B").replace("/", "%2F"); // Codificar para el URL algunos caracteres de base 64
    StringBuilder buf= new StringBuilder();
    buf.append(prefix);
    buf.append("?id=").append(idenc);
    buf.append("&s=").append(URLEncoder.encode(series, StandardCharsets.UTF_8));
    buf.append("&nf=").append(invoiceNum);
    buf.append("&i=").append(amount);
    // The CRC covers everything built up to this point, so "&cr=" must be appended last.
    String codCr= CrcCalculator.calculate(buf.toString());
    buf.append("&cr=").append(codCr);
    return buf.toString();
  }

  public static String getSeriesId(XmlResponse xres) {
    // Issue documents are tried first; if that path yields null, the cancellation path is used.
    String seriesId= xres.valueAt(ticketSeriesPath);
    if (seriesId == null) {
      seriesId= xres.valueAt(cancelSeriesPath);
    }
    return seriesId;
  }

  /**
   * The series and number paths switch together, so both come from the same kind of document.
   * Example: series "A" and number "15" give "A.15"; series "A." gives the same "A.15", because a
   * dot is added only when missing.
   */
  public static String getInvoiceId(XmlResponse xres) {
    String seriesId= xres.valueAt(ticketSeriesPath);
    String[] numberPath= ticketNumberPath;
    if (seriesId == null) {
      seriesId= xres.valueAt(cancelSeriesPath);
      numberPath= cancelNumberPath;
    }
    if (!seriesId.endsWith(".")) {
      seriesId += ".";
    }
    return seriesId + xres.valueAt(numberPath);
  }

}
