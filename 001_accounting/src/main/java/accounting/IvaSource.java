/*
 * Reads a Facturae invoice file into fields exposed through getters, and can print what it read as
 * a one-page report. The calls must run in the order choose, load, then the getters or the report;
 * execute runs all three from the menu. load parses the XML, checks the root and invoice elements,
 * and fills the tax lines, retention, totals, correction and additional data. It then calls
 * findSeller, which matches the seller's tax number to a supplier or creditor in CONTACTOS and
 * falls back to a choice by the user.
 */
package accounting;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.TextUtil;
import lib.util.XDate;
import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Factura recibida en formato Facturae (.xml o .xsig firmado) para el registro de IVA soportado: el
 * vendedor (proveedor o acreedor por su NIF), documento, fecha, impuestos, retención, gastos
 * financieros, suplidos, rectificación y datos adicionales. Como informe muestra los datos leídos.
 */
public class IvaSource extends ReportJob {

	/**
	 * Column layouts, all DECIMAL. Tax rows hold base, VAT rate, VAT amount, surcharge rate and
	 * surcharge amount. The retention row holds base, rate and amount.
	 */
	private static final SQLRowType TAX_TYPE = new SQLRowType(), RETENTION_TYPE = new SQLRowType();
	static {
		for (String name : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP"})
			TAX_TYPE.add(name, Types.DECIMAL);
		for (String name : new String[] {"BASERET", "PORRET", "IMPRET"})
			RETENTION_TYPE.add(name, Types.DECIMAL);
	}

	/**
	 * Set by choose; null means no file has been chosen.
	 */
	File file;
	private String sellerId;
	private String contactType;
	private Integer contactCode;
	private String document;
	private XDate documentDate;
	/**
	 * One row per Tax element under TaxesOutputs, in document order.
	 */
	private final List<SQLRow> taxLines = new ArrayList<>();
	private BigDecimal financialExpenses;
	private BigDecimal suplidos;
	private SQLRow retention;
	private String rectifiedInvoices;
	private String rectificationReason;
	/**
	 * Insertion order is kept so the report lists the entries as read. A repeated element name
	 * keeps its first position but takes the last value.
	 */
	private final Map<String, String> additionalData = new LinkedHashMap<>();

	public IvaSource(AppContext owner) {
		super(owner, "Factura Facturae");
	}

	/** Proveedores y acreedores, para elegir el vendedor de la factura. */
	public static ListDefinition list(AppContext app, AccountingParams params) {
		// The filter allows only types P and A, the same types findSeller searches.
		ListDefinition list = new ListDefinition(app, "Vendedor de la factura Facturae", "CONTACTOS", "TIPO,CODIGO");
		list.getColumns().setFilter("TIPO='P' OR TIPO='A'");
		list.addCharColumn("TIPO", "T", 1, "TIPO,CODIGO");
		list.addNumberColumn("CODIGO", " Código ", params.getAdjustedLevel(), "TIPO,CODIGO");
		list.addTextColumn("NOMBREF", "Nombre", 40, "TIPO,NOMBREF,CODIGO");
		list.addTextColumn("DNICIF", "NIF", 15);
		return list;
	}

	/** Pide el fichero de la factura; si se cancela no queda ninguno. */
	public void choose() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Factura Facturae");
		chooser.setFileFilter(new FileNameExtensionFilter("Facturae (*.xml, *.xsig)", "xml", "xsig"));
		// Cancelling sets the file to null, so an earlier choice is not reused.
		file = chooser.showOpenDialog(getParentWindow()) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Lee la factura del fichero elegido y busca su vendedor; sin fichero o sin vendedor no hay contacto. */
	public void load() throws IOException, SQLException {
		// These fields are reset before the file check. When the file is null, the other fields
		// keep the previous invoice's values.
		contactType = null;
		contactCode = null;
		taxLines.clear();
		additionalData.clear();
		if (file == null)
			return;
		Element root;
		try {
			// A parse failure is rethrown as IOException with a message saying the file is not
			// Facturae.
			root = XmlResponse.newDocumentBuilder().parse(file).getDocumentElement();
		}
		catch (SAXException e) {
			throw new IOException("El fichero no es una factura Facturae: " + e.getMessage(), e);
		}
		Element invoice = XmlResponse.child(root, "Invoices", "Invoice");
		// Both the Facturae root name and the invoice element are required; otherwise the file is
		// rejected with its name.
		if (!"Facturae".equals(root.getLocalName()) || invoice == null)
			throw new IOException("El fichero no es una factura Facturae: " + file.getName());
		sellerId = text(root, "Parties", "SellerParty", "TaxIdentification", "TaxIdentificationNumber");
		document = invoiceNumber(XmlResponse.child(invoice, "InvoiceHeader"));
		documentDate = new XDate(text(invoice, "InvoiceIssueData", "IssueDate"));
		for (Element tax : XmlResponse.children(XmlResponse.child(invoice, "TaxesOutputs"), "Tax")) {
			SQLRow row = new SQLRow(TAX_TYPE);
			// Missing or empty amounts become zero, so a Tax without surcharge gets RECPOR and
			// RECIMP of 0.
			row.set("IVABIM", amount(tax, "TaxableBase", "TotalAmount"));
			row.set("IVAPOR", amount(tax, "TaxRate"));
			row.set("IVAIMP", amount(tax, "TaxAmount", "TotalAmount"));
			row.set("RECPOR", amount(tax, "EquivalenceSurcharge"));
			row.set("RECIMP", amount(tax, "EquivalenceSurchargeAmount", "TotalAmount"));
			taxLines.add(row);
		}
		// A retention row is always created, and its amounts come from the Tax element under
		// TaxesWithheld.
		Element withheld = XmlResponse.child(invoice, "TaxesWithheld", "Tax");
		retention = new SQLRow(RETENTION_TYPE);
		retention.set("BASERET", amount(withheld, "TaxableBase", "TotalAmount"));
		retention.set("PORRET", amount(withheld, "TaxRate"));
		retention.set("IMPRET", amount(withheld, "TaxAmount", "TotalAmount"));
		financialExpenses = amount(invoice, "InvoiceTotals", "TotalFinancialExpenses");
		suplidos = amount(invoice, "InvoiceTotals", "TotalReimbursableExpenses");
		// Without a Corrective element, both the rectified list and the reason stay null.
		loadCorrective(XmlResponse.child(invoice, "InvoiceHeader", "Corrective"));
		// Each child of AdditionalData is stored under its local name with its text trimmed.
		for (Element data : XmlResponse.children(XmlResponse.child(invoice, "AdditionalData"), null))
			additionalData.put(data.getLocalName(), data.getTextContent().trim());
		// The seller is looked up last because the lookup may open a chooser.
		findSeller();
	}

	/** Facturas rectificadas (una por línea) y motivo; la lista de las demás es la que escribe FacturaeInvoiceBuilder. */
	private void loadCorrective(Element corrective) {
		rectifiedInvoices = null;
		rectificationReason = null;
		if (corrective == null)
			return;
		// The first rectified invoice is the Corrective element's own series and number.
		StringBuilder sb = new StringBuilder(invoiceNumber(corrective));
		String more = text(corrective, "AdditionalReasonDescription"), prefix = "También se han rectificado las facturas: ";
		// Example: "También se han rectificado las facturas: A1, A2, ..." adds the lines A1 and
		// A2; blank parts and "..." are dropped. A description with any other start is ignored.
		if (more != null && more.startsWith(prefix))
			for (String doc : more.substring(prefix.length()).split(","))
				if (!doc.isBlank() && !doc.trim().equals("..."))
					sb.append('\n').append(doc.trim());
		rectifiedInvoices = sb.toString();
		rectificationReason = text(corrective, "ReasonDescription");
	}

	/** El proveedor o acreedor con el NIF del vendedor (con o sin el prefijo del país); si no hay uno solo, lo elige el usuario. */
	private void findSeller() throws SQLException {
		String nif = sellerId == null ? "" : sellerId.trim();
		// Example: "ESB12345678" gives the plain form "B12345678". "B12345678" stays as it is,
		// because its second character is a digit. Querying both forms finds the contact whichever
		// way it was stored.
		String plain = nif.length() > 2 && Character.isLetter(nif.charAt(0)) && Character.isLetter(nif.charAt(1)) ? nif.substring(2) : nif;
		Connection conn = getParentWindow().getConnection();
		int found = 0;
		try (PreparedStatement ps = conn.prepareStatement(
			"SELECT TIPO,CODIGO FROM CONTACTOS WHERE (TIPO='P' OR TIPO='A') AND (DNICIF=? OR DNICIF=?)")) {
			ps.setString(1, nif);
			ps.setString(2, plain);
			ResultSet rs = ps.executeQuery();
			// The loop counts the matches. With several matches, the last one's values remain
			// until they are overwritten below.
			for (; rs.next(); found++) {
				contactType = rs.getString(1);
				contactCode = rs.getInt(2);
			}
		}
		// Zero or several matches open the FacturaeVendedor chooser. Cancelling it leaves both
		// contact fields null.
		if (found != 1) {
			Record chosen = getParentWindow().getTable("FacturaeVendedor").choose();
			contactType = chosen == null ? null : chosen.getString("TIPO");
			contactCode = chosen == null ? null : chosen.getInteger("CODIGO");
		}
	}

	private static String invoiceNumber(Element parent) {
		String series = text(parent, "InvoiceSeriesCode");
		// A missing series adds nothing, and the number follows the series directly, for example
		// "A" and "15" give "A15".
		return (series == null ? "" : series) + text(parent, "InvoiceNumber");
	}

	private static String text(Element parent, String... path) {
		Element e = XmlResponse.child(parent, path);
		return e == null ? null : e.getTextContent().trim();
	}

	private static BigDecimal amount(Element parent, String... path) {
		String s = text(parent, path);
		// Missing or empty text gives Decimals.ZERO. Text that is not a number throws
		// NumberFormatException.
		return s == null || s.isEmpty() ? Decimals.ZERO : new BigDecimal(s);
	}

	/** Desde el menú: elige la factura y muestra lo leído. */
	@Override
	@SneakyThrows
	public void execute() {
		// @SneakyThrows lets load's IOException and SQLException leave execute without being
		// declared.
		choose();
		if (file != null) {
			load();
			super.execute();
		}
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) {
		return new PageSource(bounds) {
			@Override
			public PageBox createPage(int number) {
				// Only page number 1 is built; any later number gets null.
				if (number > 1)
					return null;
				PageBox page = newPage();
				TextBlock block = new TextBlock(page.getBodyBounds(), FontStyle.NORMAL, Alignment.LEFT);
				block.add("Fichero: " + file.getName());
				// The contact type and code are shown only when a seller was found or chosen.
				block.add("Vendedor: " + sellerId + (contactCode == null ? "" : " (" + contactType + " " + contactCode + ")"));
				block.add("Documento: " + document + "    Fecha: " + documentDate.getDMY());
				for (SQLRow row : taxLines)
					block.add("Base, % IVA, cuota, % recargo, recargo: " + amounts(row, "IVABIM", "IVAPOR", "IVAIMP", "RECPOR", "RECIMP"));
				block.add("Retención (base, %, importe): " + amounts(retention, "BASERET", "PORRET", "IMPRET"));
				block.add("Gastos financieros: " + TextUtil.toText(financialExpenses) + "    Suplidos: " + TextUtil.toText(suplidos));
				if (rectifiedInvoices != null)
					block.add("Rectifica: " + rectifiedInvoices.replace('\n', ' ') + "    Motivo: " + rectificationReason);
				additionalData.forEach((key, value) -> block.add(key + ": " + value));
				block.fitHeight();
				page.add(block);
				return page;
			}
		};
	}

	/** Importes de las columnas de la fila, separados por espacios. */
	private static String amounts(SQLRow row, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names)
			sb.append(sb.length() == 0 ? "" : "  ").append(TextUtil.toText(row.getBigDecimal(name)));
		return sb.toString();
	}

	public String getContactType() {
		return contactType;
	}

	public Integer getContactCode() {
		return contactCode;
	}

	public String getDocument() {
		return document;
	}

	public XDate getDocumentDate() {
		return documentDate;
	}

	/**
	 * The list itself is returned, so the next load clears what the caller holds.
	 */
	public Collection<SQLRow> getTaxLines() {
		return taxLines;
	}

	public BigDecimal getFinancialExpenses() {
		return financialExpenses;
	}

	public BigDecimal getSuplidos() {
		return suplidos;
	}

	public SQLRow getRetention() {
		return retention;
	}

	public String getRectifiedInvoices() {
		return rectifiedInvoices;
	}

	public String getRectificationReason() {
		return rectificationReason;
	}

	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public File getFile() {
		return file;
	}
}
