/*
 * Turns an Invoice into a TicketBAI issue or cancellation XML document, has the configuration sign
 * it, sends it to the provincial endpoint, checks the reply and stores both documents in the
 * database. A subclass supplies the table and key columns, builds the XML with buildInvoiceXml or
 * buildCancellationXml, then passes it to storeInvoice or storeCancellation. bindConnection or
 * shareConnection must run first, because nearly every method reads the settings object it
 * installs. For Bizkaia the signed document is wrapped in a base64 LROE envelope with extra HTTP
 * headers; for the other provinces the signed bytes are posted as they are.
 */
package accounting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.TransformerException;

import bd4.jdbc.DbSession;
import lib.util.SystemInfo;
import lib.util.XDate;

import org.xml.sax.SAXException;

/**
 * Abstract only in that subclasses pick the target table and key columns through the constructor;
 * all building, sending, checking and storing is done here.
 */
public abstract class TicketBaiRecorder extends DbSession {

	/**
	 * Target table for invoice rows, used by insertRow when it first prepares its statement.
	 */
	private final String tableName;
	/**
	 * Key columns followed by TBAI, XMLENV and XMLRES; insertRow binds its parameters in exactly
	 * this order.
	 */
	private final String[] columnNames;
	/**
	 * Statements are prepared lazily on first use and reused for later rows until close resets
	 * them to null.
	 */
	private PreparedStatement insertStatement, auxStatement, nullStatement;
	/**
	 * Provides the NIF, company name, province, endpoints, signing and XML parsing; set by
	 * bindConnection.
	 */
	private TicketBaiConfig settings;

	/**
	 * Each path lists element names from the root down and is passed to XmlResponse.getText; the
	 * code treats a null result as "element absent".
	 */
	private static final String[] nifPath = { "TicketBai", "Sujetos", "Emisor", "NIF" };
	private static final String[] invoiceDatePath = { "TicketBai", "Factura", "CabeceraFactura", "FechaExpedicionFactura" };
	private static final String[] signaturePath = { "TicketBai", "Signature", "SignatureValue" };
	private static final String[] statePath = { "TicketBaiResponse", "Salida", "Estado" };
	private static final String[] tbaiIdPath = { "TicketBaiResponse", "Salida", "IdentificadorTBAI" };
	private static final String[] validationCodePath = { "TicketBaiResponse", "Salida", "ResultadosValidacion", "Codigo" };
	private static final String[] validationDescPath = { "TicketBaiResponse", "Salida", "ResultadosValidacion", "Descripcion" };
	/**
	 * The Ingresos paths match the model 140 (natural person) reply root and the Facturas paths
	 * the model 240 reply root, so only the pair for the active model can match.
	 */
	private static final String[] ingresosErrorCodePath = { "LROEPF140IngresosConFacturaConSGAltaRespuesta", "Registros", "Registro", "SituacionRegistro", "CodigoErrorRegistro" };
	private static final String[] facturasErrorCodePath = { "LROEPJ240FacturasEmitidasConSGAltaRespuesta", "Registros", "Registro", "SituacionRegistro", "CodigoErrorRegistro" };
	private static final String[] ingresosErrorDescPath = { "LROEPF140IngresosConFacturaConSGAltaRespuesta", "Registros", "Registro", "SituacionRegistro", "DescripcionErrorRegistroES" };
	private static final String[] facturasErrorDescPath = { "LROEPJ240FacturasEmitidasConSGAltaRespuesta", "Registros", "Registro", "SituacionRegistro", "DescripcionErrorRegistroES" };

	protected TicketBaiRecorder(String tableName, String... keyColumnNames) {
		this.tableName = tableName;
		// Three extra slots for the fixed columns; with four key columns the array has seven
		// entries.
		columnNames = new String[keyColumnNames.length + 3];
		int c = 0;
		for (String columnName: keyColumnNames) columnNames[c++] = columnName;
		columnNames[c++] = "TBAI";
		columnNames[c++] = "XMLENV";
		columnNames[c++] = "XMLRES";
		assert c == columnNames.length;
	}

	/** Comparte la conexión de otra sesión y crea a partir de ella la configuración TBAI. */
	@Override
	public void shareConnection(DbSession session) {
		// A new TicketBaiConfig is built from the other session on each call.
		bindConnection(session.getConnection(), new TicketBaiConfig(session));
	}

	public void bindConnection(Connection con, TicketBaiConfig config) {
		super.setConnection(con);
		settings = config;
		// The check runs after both assignments, so a null config still throws but only once the
		// connection is already set.
		if (settings == null) throw new NullPointerException();
	}

	/**
	 * Short-circuits, so the S.REQUIV column is read only when the configuration has equivalence
	 * enabled.
	 */
	protected boolean isRequivalent(ResultSet rs) throws SQLException {
		return settings.isEquivalence() && rs.getBoolean("S.REQUIV");
	}

	/**
	 * Emits header, subjects, invoice and fingerprint in that order inside the TicketBai root,
	 * whose default namespace is undone by the empty xmlns on each child section.
	 */
	protected XmlBuilder buildInvoiceXml(Invoice invoice) {
		XmlBuilder xml = new XmlBuilder();

		xml.appendRaw("<?xml version='1.0' encoding='UTF-8'?>");

		xml.openTag("TicketBai xmlns='urn:ticketbai:emision'");

		writeHeader(xml);
		writeSubjects(xml, invoice);
		writeInvoice(xml, invoice);
		writeFingerprint(xml, invoice);

		xml.closeTag("TicketBai");

		return xml;
	}

	private void writeHeader(XmlBuilder xml) {
		xml.openTag("Cabecera xmlns=''");
		xml.addElement("IDVersionTBAI", "1.2");
		xml.closeTag("Cabecera");
	}

	private void writeSubjects(XmlBuilder xml, Invoice invoice) {
		xml.openTag("Sujetos xmlns=''");
		writeIssuer(xml);
		writeRecipients(xml, invoice);
		xml.closeTag("Sujetos");
	}

	private void writeIssuer(XmlBuilder xml) {
		xml.openTag("Emisor");
		xml.addElement("NIF", settings.getNif());
		xml.addElement("ApellidosNombreRazonSocial", settings.getCompanyName());
		xml.closeTag("Emisor");
	}

	private void writeRecipients(XmlBuilder xml, Invoice invoice) {
		Recipient recipient = invoice.recipient;

		// With no recipient or no id number the whole Destinatarios block is left out.
		if (recipient == null || (recipient.idNumber == null)) return;

		xml.openTag("Destinatarios");
		xml.openTag("IDDestinatario");
		// Id type "02" is written as a plain NIF; any other type goes under IDOtro with its type,
		// id and an optional country code.
		if ("02".equals(recipient.idType)) {
			xml.addElement("NIF", recipient.idNumber);
		} else {
			xml.openTag("IDOtro");
			if (recipient.countryCode != null) xml.addElement("CodigoPais", recipient.countryCode);
			xml.addElement("IDType", recipient.idType);
			xml.addElement("ID", recipient.idNumber);
			xml.closeTag("IDOtro");
		}
		xml.addElement("ApellidosNombreRazonSocial", recipient.name);
		xml.addElement("CodigoPostal", recipient.postalCode);
		xml.addElement("Direccion", recipient.address);
		xml.closeTag("IDDestinatario");
		xml.closeTag("Destinatarios");
	}

	private void writeInvoice(XmlBuilder xml, Invoice invoice) {
		xml.openTag("Factura xmlns=''");
		writeInvoiceHeader(xml, invoice);
		writeInvoiceData(xml, invoice);
		writeBreakdown(xml, invoice);
		xml.closeTag("Factura");
	}

	private void writeInvoiceHeader(XmlBuilder xml, Invoice invoice) {
		xml.openTag("CabeceraFactura");
		xml.addElement("SerieFactura", invoice.series);
		xml.addElement("NumFactura", invoice.number);
		// Dates are written with getDMY; generateTbaiCode later parses this same element back into
		// an XDate.
		xml.addElement("FechaExpedicionFactura", invoice.date.getDMY());
		xml.addElement("HoraExpedicionFactura", invoice.time.toString());
		xml.addElement("FacturaSimplificada", invoice.simplified ? "S" : "N");

		// Rectifying invoices always get code R1 and type I, and their rectified list must be
		// non-null because isEmpty is called on it.
		if (invoice.rectifying) {
			writeRectification(xml, invoice);
			writeRectifiedInvoices(xml, invoice);
		}
		xml.closeTag("CabeceraFactura");
	}

	private void writeRectification(XmlBuilder xml, Invoice invoice) {
		xml.openTag("FacturaRectificativa");
		xml.addElement("Codigo", "R1");
		xml.addElement("Tipo", "I");
		xml.closeTag("FacturaRectificativa");
	}

	private void writeRectifiedInvoices(XmlBuilder xml, Invoice invoice) {
		if (invoice.rectifiedInvoices.isEmpty()) return;

		xml.openTag("FacturasRectificadasSustituidas");
		for (RectifiedInvoice rectifiedInvoice: (List<RectifiedInvoice>) invoice.rectifiedInvoices) {
			xml.openTag("IDFacturaRectificadaSustituida");
			xml.addElement("SerieFactura", rectifiedInvoice.series);
			xml.addElement("NumFactura", rectifiedInvoice.number);
			xml.addElement("FechaExpedicionFactura", rectifiedInvoice.date.getDMY());
			xml.closeTag("IDFacturaRectificadaSustituida");
		}
		xml.closeTag("FacturasRectificadasSustituidas");
	}

	/**
	 * lines and keyRegimes are iterated directly, so both must be non-null; an empty list still
	 * yields the empty wrapper element.
	 */
	private void writeInvoiceData(XmlBuilder xml, Invoice invoice) {
		xml.openTag("DatosFactura");
		xml.addElement("DescripcionFactura", invoice.description);

		xml.openTag("DetallesFactura");
		for (InvoiceLine line: (List<InvoiceLine>) invoice.lines) {
			xml.openTag("IDDetalleFactura");
			xml.addElement("DescripcionDetalle", line.description);
			// Quantity is rounded to two decimals half up, so 1.005 becomes 1.01 and 3 becomes
			// 3.00; other amounts are written as given.
			xml.addElement("Cantidad", line.quantity.setScale(2, RoundingMode.HALF_UP));
			xml.addElement("ImporteUnitario", line.unitPrice);
			// A discount is written only when present and non-zero, so 0.00 and null both omit the
			// element.
			if (line.discount != null && line.discount.signum() != 0) xml.addElement("Descuento", line.discount);
			xml.addElement("ImporteTotal", line.totalAmount);
			xml.closeTag("IDDetalleFactura");
		}
		xml.closeTag("DetallesFactura");

		xml.addElement("ImporteTotalFactura", invoice.totalAmount);
		if (invoice.retention != null) xml.addElement("RetencionSoportada", invoice.retention);

		xml.openTag("Claves");
		for (String keyRegime: (List<String>) invoice.keyRegimes) {
			xml.openTag("IDClave");
			xml.addElement("ClaveRegimenIvaOpTrascendencia", keyRegime);
			xml.closeTag("IDClave");
		}
		xml.closeTag("Claves");

		xml.closeTag("DatosFactura");
	}

	/**
	 * Open and close steps test the same two flags, so the nesting always matches: full breakdown
	 * gives DesgloseFactura, otherwise DesgloseTipoOperacion with PrestacionServicios or Entrega.
	 */
	private void writeBreakdown(XmlBuilder xml, Invoice invoice) {
		xml.openTag("TipoDesglose");

		if (invoice.fullBreakdown) {
			xml.openTag("DesgloseFactura");
		} else {
			xml.openTag("DesgloseTipoOperacion");
			if (invoice.serviceProvision) {
				xml.openTag("PrestacionServicios");
			} else {
				xml.openTag("Entrega");
			}
		}

		writeSubjectTaxed(xml, invoice);

		if (invoice.fullBreakdown) {
			xml.closeTag("DesgloseFactura");
		} else {
			if (invoice.serviceProvision) {
				xml.closeTag("PrestacionServicios");
			} else {
				xml.closeTag("Entrega");
			}
			xml.closeTag("DesgloseTipoOperacion");
		}

		xml.closeTag("TipoDesglose");
	}

	/**
	 * Both detail lists must be non-null; an empty list omits its Exenta or NoExenta block,
	 * leaving an empty Sujeta when both are empty.
	 */
	private void writeSubjectTaxed(XmlBuilder xml, Invoice invoice) {
		xml.openTag("Sujeta");

		if (!invoice.exemptDetails.isEmpty()) {
			xml.openTag("Exenta");
			writeExemptDetails(xml, invoice);
			xml.closeTag("Exenta");
		}

		if (!invoice.nonExemptDetails.isEmpty()) {
			xml.openTag("NoExenta");
			writeNonExemptDetails(xml, invoice);
			xml.closeTag("NoExenta");
		}

		xml.closeTag("Sujeta");
	}

	private void writeExemptDetails(XmlBuilder xml, Invoice invoice) {
		for (ExemptDetail exemptDetail: (List<ExemptDetail>) invoice.exemptDetails) {
			xml.openTag("DetalleExenta");
			xml.addElement("CausaExencion", exemptDetail.exemptionCause);
			xml.addElement("BaseImponible", exemptDetail.taxableBase);
			xml.closeTag("DetalleExenta");
		}
	}

	private void writeNonExemptDetails(XmlBuilder xml, Invoice invoice) {
		for (NonExemptDetail nonExemptDetail: (List<NonExemptDetail>) invoice.nonExemptDetails) {
			xml.openTag("DetalleNoExenta");
			xml.addElement("TipoNoExenta", nonExemptDetail.exemptType);
			xml.openTag("DesgloseIVA");

			for (VatDetail vatDetail: (List<VatDetail>) nonExemptDetail.vatDetails) {
				xml.openTag("DetalleIVA");
				xml.addElement("BaseImponible", vatDetail.taxableBase);
				xml.addElement("TipoImpositivo", vatDetail.taxRate);
				xml.addElement("CuotaImpuesto", vatDetail.taxQuota);
				// The surcharge quota is written only alongside a non-null surcharge rate.
				if (vatDetail.surchargeRate != null) {
					xml.addElement("TipoRecargoEquivalencia", vatDetail.surchargeRate);
					xml.addElement("CuotaRecargoEquivalencia", vatDetail.surchargeQuota);
				}
				// The flag comes from the configuration, not from the detail, so every VAT line
				// gets it when equivalence is on.
				if (settings.isEquivalence()) xml.addElement("OperacionEnRecargoDeEquivalenciaORegimenSimplificado", "S");
				xml.closeTag("DetalleIVA");
			}
			xml.closeTag("DesgloseIVA");
			xml.closeTag("DetalleNoExenta");
		}
	}

	private void writeFingerprint(XmlBuilder xml, Invoice invoice) {
		xml.openTag("HuellaTBAI xmlns=''");
		writePreviousChain(xml, invoice);
		writeSoftware(xml);
		xml.closeTag("HuellaTBAI");
	}

	private void writePreviousChain(XmlBuilder xml, Invoice invoice) {
		// El nodo de encadenamiento solo se incluye si hay factura anterior.
		PreviousInvoice previousInvoice = invoice.previousInvoice;
		if (previousInvoice != null) {
			xml.openTag("EncadenamientoFacturaAnterior");
			xml.addElement("SerieFacturaAnterior", previousInvoice.series);
			xml.addElement("NumFacturaAnterior", previousInvoice.number);
			xml.addElement("FechaExpedicionFacturaAnterior", previousInvoice.date.getDMY());
			xml.addElement("SignatureValueFirmaFacturaAnterior", previousInvoice.signature);
			xml.closeTag("EncadenamientoFacturaAnterior");
		}
	}

	/**
	 * Reuses the header, issuer and software writers; the fingerprint has no chaining block.
	 */
	protected XmlBuilder buildCancellationXml(Invoice invoice) {
		XmlBuilder xml = new XmlBuilder();

		xml.appendRaw("<?xml version='1.0' encoding='UTF-8'?>");

		xml.openTag("AnulaTicketBai xmlns='urn:ticketbai:anulacion'");

		writeHeader(xml);
		writeCancelledInvoice(xml, invoice);
		writeCancelFingerprint(xml);

		xml.closeTag("AnulaTicketBai");

		return xml;
	}

	private void writeCancelledInvoice(XmlBuilder xml, Invoice invoice) {
		xml.openTag("IDFactura xmlns=''");
		writeIssuer(xml);
		xml.openTag("CabeceraFactura");
		xml.addElement("SerieFactura", invoice.series);
		xml.addElement("NumFactura", invoice.number);
		xml.addElement("FechaExpedicionFactura", invoice.date.getDMY());
		xml.closeTag("CabeceraFactura");
		xml.closeTag("IDFactura");
	}

	private void writeCancelFingerprint(XmlBuilder xml) {
		xml.openTag("HuellaTBAI xmlns=''");
		writeSoftware(xml);
		xml.closeTag("HuellaTBAI");
	}

	private void writeSoftware(XmlBuilder xml) {
		// These defaults are replaced only for Bizkaia when the issue endpoint is on the test host
		// checked below.
		String nif = "B00000000";
		String name = "Cont4";
		String version = "8.4.8";

		if (settings.isBizkaia()) {
			String url = settings.getAltaUrl();
			if (url.startsWith("https://pruesarrerak.bizkaia.eus")) {
				nif = "A99800005";
				name = "SOFTWARE GARANTE TICKETBAI PRUEBA";
				version = "1.0";
			}
		}

		xml.openTag("Software");
		xml.addElement("LicenciaTBAI", licenseCode());
		xml.openTag("EntidadDesarrolladora");
		xml.addElement("NIF", nif);
		xml.closeTag("EntidadDesarrolladora");
		xml.addElement("Nombre", name);
		xml.addElement("Version", version);
		xml.closeTag("Software");
	}

	/**
	 * Provinces are tested in the order Gipuzkoa, Bizkaia, Araba; each returns its test license
	 * when the issue URL starts with that province's test host and the general license otherwise.
	 */
	private String licenseCode() {
		String url = settings.getAltaUrl();

		if (settings.isGipuzkoa())
			return url.startsWith("https://tbai-z.prep.gipuzkoa.eus") ? "TBAI_GIPUZKOA_TEST_LICENSE_PLACEHOLDER" : "TBAI_LICENSE_PLACEHOLDER";
		if (settings.isBizkaia())
			return url.startsWith("https://pruesarrerak.bizkaia.eus") ? "TBAIBI00000000PRUEBA" : "TBAI_LICENSE_PLACEHOLDER";
		if (settings.isAraba())
			return url.startsWith("https://pruebas-ticketbai.araba.eus") ? "TBAI_ARABA_TEST_LICENSE_PLACEHOLDER" : "TBAI_LICENSE_PLACEHOLDER";
		// Reached only when the configuration matches none of the three provinces.
		throw new AssertionError();
	}

	/**
	 * Prepara el XML y luego lo firma y lo envía a la atpv.
	 */
	protected String storeInvoice(XmlBuilder xml, Integer shipment, Integer yy, String series, Integer number) throws SQLException {
		// The signed bytes are gzipped for storage but sent uncompressed; send may still wrap them
		// in an envelope.
		byte[] rawContent = signXml(xml);
		byte[] xmlEnv = gzip(rawContent);
		byte[] xmlRes = send(rawContent, true);
		// The expected code is computed from the signed document and compared with the one in the
		// reply; any failure throws before a row is inserted.
		String tbai = validateResponse(generateTbaiCode(rawContent), xmlRes);

		insertRow(tbai, xmlEnv, xmlRes,
			shipment, yy, series, number
		);

		return tbai;
	}

	/**
	 * Prepara el XML y luego lo firma y lo envía a la atpv.
	 */
	protected void storeCancellation(XmlBuilder xml, Integer shipment, Integer yy, String series, Integer number) throws SQLException {
		byte[] rawContent = signXml(xml);
		byte[] xmlEnv = gzip(rawContent);
		byte[] xmlRes = send(rawContent, false);
		validateResponse(null, xmlRes);

		// Cancellations go to the TBAINUL table with their own fixed column list instead of the
		// subclass table.
		if (nullStatement == null) {
			nullStatement = prepareInsert("TBAINUL", "ENVIO", "ANYO", "SERIE", "NUMERO", "XMLENV", "XMLRES");
		}

		int i = 1;
		nullStatement.setObject(i++, shipment);
		nullStatement.setObject(i++, yy);
		nullStatement.setObject(i++, series);
		nullStatement.setObject(i++, number);
		nullStatement.setObject(i++, xmlEnv);
		nullStatement.setObject(i++, xmlRes);
		nullStatement.executeUpdate();
	}

	protected byte[] signXml(XmlBuilder xml) throws SQLException {
		return settings.sign(xml);
	}

	/**
	 * Key values are bound first, then the three fixed columns, matching the order built by the
	 * constructor; the key count must equal the number of key columns.
	 */
	protected void insertRow(String tbai, byte[] xmlEnv, byte[] xmlRes, Object... key) throws SQLException {
		if (insertStatement == null) insertStatement = prepareInsert(tableName, columnNames);
		int i = 1;
		for (Object k: key) insertStatement.setObject(i++, k);
		insertStatement.setObject(i++, tbai);
		insertStatement.setObject(i++, xmlEnv);
		insertStatement.setObject(i++, xmlRes);
		insertStatement.executeUpdate();
	}

	protected byte[] send(byte[] rawContent, boolean invoice) throws SQLException {
		// true selects the issue endpoint, false the cancellation endpoint.
		HttpExchange http = invoice ? settings.getAltaEndpoint() : settings.getBajaEndpoint();

		try {
			int year = parseYear(rawContent);
			byte[] envelope = buildEnvelope(year, rawContent, invoice);
			return http.send(buildHeaders(year, envelope.length), envelope);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			checkResponseErrors(http);
			throw SystemInfo.propagate(e);
		}
	}

	/**
	 * Turns a server error reported in response headers into an SQLException carrying its code and
	 * message; with no code header it returns and the caller propagates the original exception.
	 */
	private void checkResponseErrors(HttpExchange http) throws SQLException {
		String code = http.getHeader("eus-bizkaia-n3-codigo-respuesta");
		if (code != null) {
			String message = http.getHeader("eus-bizkaia-n3-mensaje-respuesta");
			throw new SQLException("Error " + code + ":\n" + message);
		}
	}

	private int parseYear(byte[] rawContent) throws SQLException {
		// Only Bizkaia needs the fiscal year, so other provinces get 0, which buildHeaders and
		// buildEnvelope ignore.
		if (!settings.isBizkaia()) return 0;

		XmlResponse xml = settings.parseDocument(rawContent);
		String id = TicketBaiConfig.getSeriesId(xml);
		// The year is the integer before the first hyphen of the series id; an id with no hyphen
		// gives index -1 and substring throws.
		return Integer.parseInt(id.substring(0, id.indexOf('-')));
	}

	private Map buildHeaders(int year, int contentLength) {
		// Non-Bizkaia requests carry no extra headers.
		if (!settings.isBizkaia()) return Collections.emptyMap();

		Map h = new HashMap();
		h.put("Accept-Encoding", "gzip");
		h.put("Content-Encoding", "gzip");
		// Length of the final envelope, after buildEnvelope has run.
		h.put("Content-Length", Integer.toString(contentLength));
		h.put("Content-Type", "application/octet-stream");
		h.put("eus-bizkaia-n3-version", "1.0");
		h.put("eus-bizkaia-n3-content-type", "application/xml");
		h.put("eus-bizkaia-n3-data", buildRequestBody(year));
		return h;
	}

	/**
	 * Builds the JSON header value by string concatenation, with company data inserted as they are
	 * and the model and year under drs.
	 */
	private String buildRequestBody(int year) {
		assert year != 0;

		StringBuilder sb = new StringBuilder();

		sb.append("{ ");
		sb.append('\"' + "con" + '\"' + ": " + '\"' + "LROE" + '\"' + ", ");
		sb.append('\"' + "apa" + '\"' + ": " + '\"' + "1.1" + '\"' + ", ");
		sb.append('\"' + "inte" + '\"' + ": { ");
		sb.append('\"' + "nif" + '\"' + ": " + '\"' + settings.getNif() + '\"' + ", ");
		sb.append('\"' + "nrs" + '\"' + ": " + '\"' + settings.getCompanyName() + '\"' + " ");
		sb.append("}, ");
		sb.append('\"' + "drs" + '\"' + ": { ");
		sb.append('\"' + "mode" + '\"' + ": " + '\"' + modelCode() + '\"' + ", ");
		sb.append('\"' + "ejer" + '\"' + ": " + '\"' + year + '\"' + " ");
		sb.append("} ");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Model 140 for natural persons, 240 for legal entities.
	 */
	private String modelCode() {
		return isNaturalPerson() ? "140" : "240";
	}

	/**
	 * Invoice type F means natural person and J legal entity; any other value throws
	 * AssertionError, and a null type makes the string switch throw NullPointerException.
	 */
	private boolean isNaturalPerson() {
		switch (settings.getInvoiceType()) {
		case "F": return true;
		case "J": return false;
		}
		throw new AssertionError();
	}

	private byte[] buildEnvelope(int year, byte[] content, boolean invoice) throws IOException, TransformerException, SAXException {
		// Other provinces post the signed document without wrapping.
		if (!settings.isBizkaia()) return content;

		// The signed document is embedded as base64 text inside the envelope.
		String encodedDocument = base64Encode(content);

		XmlBuilder xml = new XmlBuilder();

		String rootName;

		xml.appendRaw("<?xml version='1.0' encoding='UTF-8' standalone='no'?>");

		// The root element and its namespace depend on the model and on issue versus cancellation;
		// rootName keeps the prefixed name so the matching closing tag can be written at the end.
		if (isNaturalPerson()) { // LROE_PF_140_1_1_...V1_0_2.xsd -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

			if (invoice) {
				rootName = "lrpficfcsgap:LROEPF140IngresosConFacturaConSGAltaPeticion";
				xml.openTag(rootName + " xmlns:lrpficfcsgap='https://www.batuz.eus/fitxategiak/batuz/LROE/esquemas/LROE_PF_140_1_1_Ingresos_ConfacturaConSG_AltaPeticion_V1_0_2.xsd'");
			} else {
				rootName = "lrpficfcsgap:LROEPF140IngresosConFacturaConSGAnulacionPeticion";
				xml.openTag(rootName + " xmlns:lrpficfcsgap='https://www.batuz.eus/fitxategiak/batuz/LROE/esquemas/LROE_PF_140_1_1_Ingresos_ConfacturaConSG_AnulacionPeticion_V1_0_0.xsd'");
			}

		} else { // LROE_PJ_240_1_1_...V1_0_2.xsd --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

			if (invoice) {
				rootName = "lrpjfecsgap:LROEPJ240FacturasEmitidasConSGAltaPeticion";
				xml.openTag(rootName + " xmlns:lrpjfecsgap='https://www.batuz.eus/fitxategiak/batuz/LROE/esquemas/LROE_PJ_240_1_1_FacturasEmitidas_ConSG_AltaPeticion_V1_0_2.xsd'");
			} else {
				rootName = "lrpjfecsgap:LROEPJ240FacturasEmitidasConSGAnulacionPeticion";
				xml.openTag(rootName + " xmlns:lrpjfecsgap='https://www.batuz.eus/fitxategiak/batuz/LROE/esquemas/LROE_PJ_240_1_1_FacturasEmitidas_ConSG_AnulacionPeticion_V1_0_0.xsd'");
			}

		}

		xml.openTag("Cabecera");
		xml.addElement("Modelo", modelCode()); // 140 (personas naturales) o 240 (personas jurídicas)
		xml.addElement("Capitulo", 1);
		xml.addElement("Subcapitulo", "1.1");
		// A00 marks an issue and AN0 a cancellation.
		xml.addElement("Operacion", invoice ? "A00" : "AN0");
		xml.addElement("Version", "1.0");
		xml.addElement("Ejercicio", year);
		xml.openTag("ObligadoTributario");
		xml.addElement("NIF", settings.getNif());
		xml.addElement("ApellidosNombreRazonSocial", settings.getCompanyName());
		xml.closeTag("ObligadoTributario");
		xml.closeTag("Cabecera");

		if (isNaturalPerson()) { // LROE_PF_140_1_1_...V1_0_2.xsd -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

			xml.openTag("Ingresos");
			xml.openTag("Ingreso");
			// Natural-person issues also carry the configured LROE epigraph; cancellations and
			// legal-entity envelopes do not.
			xml.addElement(invoice ? "TicketBai" : "AnulacionTicketBai", encodedDocument);
			if (invoice) {
				xml.openTag("Renta");
				xml.openTag("DetalleRenta");
				xml.addElement("Epigrafe", settings.getLroeEpigraph());
				xml.closeTag("DetalleRenta");
				xml.closeTag("Renta");
			}
			xml.closeTag("Ingreso");
			xml.closeTag("Ingresos");

		} else { // LROE_PJ_240_1_1_...V1_0_2.xsd ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

			xml.openTag("FacturasEmitidas");
			xml.openTag("FacturaEmitida");
			xml.addElement(invoice ? "TicketBai" : "AnulacionTicketBai", encodedDocument);
			xml.closeTag("FacturaEmitida");
			xml.closeTag("FacturasEmitidas");

		}

		xml.closeTag(rootName);

		return settings.toXmlBytes(xml);
	}

	private String base64Encode(byte[] utf8Document) {
		return Base64.getEncoder().encodeToString(utf8Document);
	}

	/**
	 * Devuelve el código TicketBAI esperado si la respuesta no contiene errores; si los contiene, lanza una
	 * excepción con el mensaje de error recibido. Sin código esperado (una anulación) no se compara el recibido.
	 */
	protected String validateResponse(String expectedTbai, byte[] xmlRes) throws SQLException {
		// One parser handles both TicketBAI replies and LROE envelope replies; each check below
		// only fires when its path is present.
		XmlResponse document = settings.parseDocument(xmlRes);
		String tbai = document.getText(tbaiIdPath);

		// A returned code must equal the expected one when one is given, and must also pass the
		// length and CRC check.
		if (tbai != null) {
			if (expectedTbai != null && !tbai.equals(expectedTbai)) {
				throw new SQLException("Se ha recibido un código TicketBAI erróneo."
					+ "\nRecibido: " + tbai
					+ "\nEsperado: " + expectedTbai);
			}
			checkTbaiCode(tbai);
		}

		// When the state is not 00, only validation codes 001, 002, 006 and 007 raise an error;
		// any other code lets processing continue.
		if (!"00".equals(document.getText(statePath))) {
			String code = document.getText(validationCodePath);
			if ("001".equals(code) || "007".equals(code) || "002".equals(code) || "006".equals(code)) {
				throw new SQLException(document.getText(validationDescPath));
			}
		}

		// LROE registration errors are detected by the presence of the error code and reported
		// with the Spanish description.
		if (document.getText(ingresosErrorCodePath) != null) throw new SQLException(document.getText(ingresosErrorDescPath));
		if (document.getText(facturasErrorCodePath) != null) throw new SQLException(document.getText(facturasErrorDescPath));

		// Returns the locally computed code, not the received one; for a cancellation this is
		// null.
		return expectedTbai;
	}

	private void checkTbaiCode(String tbai) throws SQLException {
		if (tbai.length() != 39) throw new SQLException("El código TicketBAI no tiene 39 caracteres.");
		// The first 36 characters are the body and the last three the CRC, recomputed and compared
		// as strings.
		String sinCrc = tbai.substring(0, 36);
		String crc = tbai.substring(36);
		if (!crc.equals(CrcCalculator.calculate(sinCrc))) throw new SQLException("El CRC calculado no coincide con el del código TicketBAI.");
	}

	/**
	 * @return los primeros 100 caracteres del SignatureValue, sin saltos de línea
	 */
	protected String readSignatureValue(byte[] xmlRes) throws SQLException {
		// Returns null when the signed document has no SignatureValue.
		String str = settings.parseDocument(xmlRes).getText(signaturePath);
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(100);
		int c = 0;
		// Carriage returns and line feeds are skipped, so the result holds the first 100 other
		// characters.
		while (sb.length() < 100) {
			char ch = str.charAt(c++);
			if (ch == '\r' || ch == '\n') continue;
			sb.append(ch);
		}
		return sb.toString();
	}

	protected String generateTbaiCode(byte[] xmlEnv) throws SQLException {
		XmlResponse doc = settings.parseDocument(xmlEnv);
		String nif = doc.getText(nifPath);
		String fecha = new XDate(doc.getText(invoiceDatePath)).getDDMMYY();
		// Only the first 13 characters of the signature value go into the code.
		String firma = doc.getText(signaturePath).substring(0, 13);

		if (nif.length() != 9) throw new SQLException("El nif " + nif + " no tiene 9 caracteres.");

		// With a six-character date the body is 5+9+1+6+1+13+1 = 36 characters, so a
		// three-character CRC brings it to the 39 checked below and in checkTbaiCode.
		String tbaiSinCrc = "TBAI-" + nif + "-" + fecha + "-" + firma + "-";
		String tbai = tbaiSinCrc + CrcCalculator.calculate(tbaiSinCrc);

		if (tbai.length() != 39) throw new SQLException("El TBAI calculado no tiene 39 caracteres:\n" + tbai);
		return tbai;
	}

	protected byte[] gzip(byte[] content) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		// try-with-resources closes the GZIP stream, which writes its trailer before toByteArray
		// reads the buffer.
		try (OutputStream gzip = new GZIPOutputStream(bao)) {
			gzip.write(content);
		} catch (IOException e) {
			throw SystemInfo.unchecked(e);
		}

		return bao.toByteArray();
	}

	/**
	 * Each statement is set back to null after closing so a later call prepares it again.
	 */
	@Override
	public void close() {
		closeQuietly(insertStatement);
		insertStatement = null;

		closeQuietly(auxStatement);
		auxStatement = null;

		closeQuietly(nullStatement);
		nullStatement = null;
	}

}
