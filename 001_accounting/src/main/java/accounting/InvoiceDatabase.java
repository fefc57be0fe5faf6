package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

/**
 * TicketBAI invoice database records
 */
public class InvoiceDatabase extends TicketBaiRecorder {

	/**
	 * Statements are prepared on first use and reused across calls. close() resets them to null so
	 * they are prepared again on the next use.
	 */
	private PreparedStatement selectInvoiceStmt, clearPendingStmt, rectifiedStmt, lastSentStmt;

	/**
	 * Constructor
	 */
	public InvoiceDatabase() {
		super("TBAIFAC", "ENVIO", "ANYO", "SERIE", "NUMERO");
	}

	/**
	 * Transmit/cancel indicated invoice: 1-If transmital is enabled, transmit the
	 * invoice record, 2-If enabled and transmission did not fail, send its
	 * cancellation record
	 * 
	 * @param sendBy         Send id
	 * @param transmitOn     True to transmit invoice
	 * @param cancelOn       True to send its cancellation
	 * @param year           Accounting year
	 * @param series         Invoice series
	 * @param invoiceNumber  Invoice number
	 * @throws SQLException  Unexpected database error
	 */
	public void processInvoice(Integer sendBy, boolean transmitOn, boolean cancelOn, Integer year, String series, Integer invoiceNumber) throws SQLException {
		// At least one of the two actions must be requested. With assertions disabled, passing
		// both false still loads the record and commits without sending anything.
		assert transmitOn || cancelOn;
		Invoice invoice=loadRecord(year,series,invoiceNumber);
		boolean tbaiOn=true;
		if(transmitOn)
			tbaiOn=transmit(invoice,sendBy,year,series,invoiceNumber);
		// Cancellation is sent only when no transmission was requested or the transmission got a
		// response. A failed transmit leaves the pending flag set and sends no cancellation.
		if(tbaiOn&&cancelOn)
			sendCancellation(invoice,sendBy,year,series,invoiceNumber);
		commitLocal();
	}

	// Transmit invoice; true if a response was obtained
	private boolean transmit(Invoice invoice, Integer sendBy, Integer year, String series, Integer invoiceNumber) throws SQLException {
		XmlBuilder dom=buildInvoiceXml(invoice);
		String xml=storeInvoice(dom,sendBy,year,series,invoiceNumber);
		// The stored submission is committed before the pending flag is touched. The flag update
		// itself is committed later by processInvoice.
		commitLocal();
		// A null from storeInvoice means no response was obtained, so the pending flag stays set.
		if(xml!=null)
			clearTribPending(year,series,invoiceNumber);
		return xml!=null;
	}

	// Send invoice cancellation record
	private void sendCancellation(Invoice invoice,Integer sendBy, Integer year, String series, Integer invoiceNumber) throws SQLException {
		XmlBuilder xml=buildCancellationXml(invoice);
		storeCancellation(xml,sendBy,year,series,invoiceNumber);
		commitLocal();
		clearTribPending(year,series,invoiceNumber);
	}

	// Clear record pending-transmission flag
	private void clearTribPending(Integer year, String series, Integer invoiceNumber) throws SQLException {
		if(clearPendingStmt==null)
			clearPendingStmt=prepareStatement(
				"UPDATE IVAREP SET TRIBPDTENV=FALSE "+
				"WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		int ndx=1;
		clearPendingStmt.setObject(ndx++,year);
		clearPendingStmt.setObject(ndx++,series);
		clearPendingStmt.setObject(ndx++,invoiceNumber);
		// Zero updated rows means the invoice row is gone between load and clear. This is treated
		// as an internal inconsistency rather than a database error.
		if(clearPendingStmt.executeUpdate()==0)
			throw new AssertionError();
	}

	// Load indicated invoice record
	private Invoice loadRecord(Integer year, String series, Integer invoiceNumber) throws SQLException {

		// Select invoice record
		ResultSet rs=queryInvoice(year,series,invoiceNumber);

		// Check whether recipient NIF starts with N
		String nif=rs.getString("X.DNICIF");
		// A NIF starting with "N" marks the recipient as natural, which excludes the full
		// breakdown.
		boolean natural=nif!=null&&nif.startsWith("N");

		// Prefill invoice section
		Invoice invoice=new Invoice();
		invoice.series=invoiceId(year,series);
		invoice.number=invoiceNumber.toString();
		invoice.date=(XDate)rs.getObject("FECHAREG");
		invoice.time=(XTime)rs.getObject("HORAREG");

		// Load single aliquot info
		for(int a=1;a<=5;a++)
			invoice.setVatRate(a,rs.getBigDecimal("IVAPOR"+a));

		// Client data
		invoice.recipient=readClient(rs);

		// Total
		invoice.totalAmount=totalAmount(rs);

		// Simplified invoice flag
		invoice.simplified="T".equals(rs.getString("S.TIPOFAC"));

		// Operation type N and recipient NIF not starting with N
		invoice.fullBreakdown=
			"N".equals(rs.getString("S.TIPOPER"))&&
			!natural;

		// Operation description flag
		invoice.serviceProvision=rs.getBoolean("S.SERVICIOS");

		// Additional invoice description
		invoice.description=rs.getString("S.NOMBRE");

		// Load corrected invoice data
		invoice.rectifying="R".equals(rs.getString("S.TIPOFAC"));
		if(invoice.rectifying)
			invoice.rectifiedInvoices=readRectifiedBy(year,series,invoiceNumber);

		// Operation detail
		invoice.lines=buildLines(rs,invoice);

		// Operation codes
		invoice.keyRegimes=readOperationCodes(rs);

		// Exempt operations
		invoice.exemptDetails=readExemptions(rs);

		// Non-exempt operations
		invoice.nonExemptDetails=buildVatBreakdown(rs);

		// Find last successfully submitted invoice, if any
		invoice.previousInvoice=findLastSent(year,series);

		// Return filled invoice
		return invoice;

	}

	// Query database invoice data fields
	private ResultSet queryInvoice(Integer year, String series, Integer invoiceNumber) throws SQLException {

		// Create select statement the first time
		if(selectInvoiceStmt==null) {
			StringBuilder sql=new StringBuilder();
			sql.append("SELECT CONCOD,");

			// Invoice identification data
			sql.append("FECHAREG,HORAREG,");
			sql.append("S.NOMBRE,S.TIPOFAC,S.TIPOREG,S.TIPOPER,");

			// Invoice detail
			sql.append("S.INMUEBLE,S.ISP,S.REBU,S.SERVICIOS,S.REQUIV,");

			// Recipient data
			sql.append("C.REQUIV,X.NOMBREF,X.CPOSTAL,X.DOMICILIO,");
			// There is no trailing comma here because each later append starts with its own comma.
			sql.append("X.DOMICILIO2,X.CODPAIS,X.TIPONIF,X.DNICIF");

			// Single aliquot amount variables
			for(int a=1;a<=5;a++) {
				// Column names follow prefix + kind + aliquot (IVA/REC with POR/BIM/IMP, 1 to 5).
				// readAmount, readTaxAmount and readVatTotal build the same names.
				sql.append(",IVAPOR"+a);
				sql.append(",IVABIM"+a);
				sql.append(",IVAIMP"+a);
				sql.append(",RECPOR"+a);
				sql.append(",RECBIM"+a);
				sql.append(",RECIMP"+a);
			}

			// More amount variables
			sql.append(",BASEEX,GASTOSF,CAMBIO ");

			// Source tables and parameterized filters
			sql.append("FROM IVAREP,IVASREP S,CLIENTES C,CONTACTOS X ");
			// The series, client and contact rows are joined by SERIE and CONCOD. Only contacts of
			// type 'C' match.
			sql.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
			sql.append("AND SERIE=S.CODIGO AND CONCOD=C.CODIGO ");
			sql.append("AND 'C'=X.TIPO AND CONCOD=X.CODIGO");

			// Create statement
			selectInvoiceStmt=prepareStatement(sql.toString());
		}

		// Select invoice data
		int ndx=1;
		selectInvoiceStmt.setObject(ndx++,year);
		selectInvoiceStmt.setObject(ndx++,series);
		selectInvoiceStmt.setObject(ndx++,invoiceNumber);
		ResultSet rs=selectInvoiceStmt.executeQuery();
		// Callers read columns straight from this row, so the cursor must stay positioned on it.
		rs.next();

		return rs;
	}

	// Read and check client data for this record
	private Recipient readClient(ResultSet rs) throws SQLException {

		// Return empty data if client is absent in simplified invoices
		Integer clientNumber=(Integer)rs.getObject("CONCOD");
		// A missing NIF is accepted only for simplified invoices (TIPOFAC "T"), which then have no
		// recipient. Every other invoice type fails.
		if(rs.getString("X.DNICIF")==null) {
			if("T".equals(rs.getString("S.TIPOFAC")))
				return null;

			// The rest of cases are invalid
			throw new SQLException("Cliente sin NIF: "+clientNumber);
		}

		Recipient recipient=new Recipient();
		recipient.name=rs.getString("X.NOMBREF");
		recipient.postalCode=rs.getString("X.CPOSTAL");
		recipient.address=rs.getString("X.DOMICILIO");
		if(recipient.postalCode==null)
			throw new SQLException("Cliente sin código postal: "+clientNumber);
		if(recipient.address==null)
			throw new SQLException("Cliente sin domicilio: "+clientNumber);

		// Append second address line if available
		String address2=rs.getString("X.DOMICILIO2");
		// The second address line is joined with a single space.
		if(address2!=null)
			recipient.address+=' '+address2;

		// Country code
		recipient.countryCode=rs.getString("X.CODPAIS");

		// Id-document
		recipient.idNumber=rs.getString("X.DNICIF");

		// Recipient's id document type code
		switch(rs.getInt("X.TIPONIF")) {
		// TIPONIF values 1, 3, 4 and 5 map to their own codes. Every other value, including 0 from
		// a SQL NULL, becomes "06".
		case 1:
			recipient.idType="02";
			break;
		case 3:
			recipient.idType="03";
			break;
		case 4:
			recipient.idType="04";
			break;
		case 5:
			recipient.idType="05";
			break;
		default:
			recipient.idType="06"; // Any other id document
		}

		return recipient;
	}

	// Read total amount for current invoice
	private BigDecimal totalAmount(ResultSet rs) throws SQLException {
		BigDecimal total=readAmount(rs,"BASEEX").add(readAmount(rs,"GASTOSF"));
		for(int aliq=1;aliq<=5;aliq++) {
			BigDecimal nominal=readAmount(rs,"IVABIM"+aliq);
			// Aliquots with a zero base are skipped entirely, even if their tax columns hold
			// values.
			if(nominal.signum()!=0) {
				BigDecimal vatAmount=readTaxAmount(rs,"IVA",aliq);
				BigDecimal surchargeAmount=readTaxAmount(rs,"REC",aliq);
				total=total.add(nominal).add(vatAmount).add(surchargeAmount);
			}
		}
		return total;
	}

	// Read details of invoices corrected by this invoice
	private List readRectifiedBy(Integer year, String series, Integer invoiceNumber) throws SQLException {

		// Prepare select statement the first time
		List rectifiedInvoices=new ArrayList();
		if(rectifiedStmt==null) {
			StringBuilder sql=new StringBuilder();
			sql.append("SELECT RANYO,RSERIE,RNUMERO,I.FECHAREG ");
			sql.append("FROM IVAREPR,IVAREP I ");
			sql.append("WHERE RANYO=I.ANYO AND RSERIE=I.SERIE AND RNUMERO=I.NUMERO ");
			sql.append("ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO ");
			sql.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
			rectifiedStmt=prepareStatement(sql.toString());
		}

		// Run statement for this invoice keys
		int ndx=1;
		rectifiedStmt.setObject(ndx++,year);
		rectifiedStmt.setObject(ndx++,series);
		rectifiedStmt.setObject(ndx++,invoiceNumber);
		ResultSet rs=rectifiedStmt.executeQuery();

		// Load data for each corrected invoice
		while(rs.next()) {
			RectifiedInvoice corrected=new RectifiedInvoice();
			corrected.series=rs.getObject("RANYO")+"-"+rs.getObject("RSERIE");
			corrected.number=rs.getObject("RNUMERO").toString();
			corrected.date=(XDate)rs.getObject("I.FECHAREG");
			rectifiedInvoices.add(corrected);
		}

		return rectifiedInvoices;
	}

	// Read invoice lines for this invoice
	private List buildLines(ResultSet rs, Invoice invoice) throws SQLException {
		List invoiceLines=new ArrayList();

		// Create exempt operation line, if any
		BigDecimal base=baseAmount(rs);
		// The exempt line always has quantity 1, with unit price and total both equal to the
		// converted exempt base at 0% VAT.
		if(base.signum()!=0) {
			InvoiceLine line=new InvoiceLine();
			line.description="EXENTO";
			line.quantity=Constants.ONE;
			line.totalAmount=base;
			line.unitPrice=base;
			line.vatRate=Constants.ZERO;
			invoiceLines.add(line);
		}

		// Create as many invoice lines as there are non-zero aliquots
		for(int a=1;a<=5;a++) {
			BigDecimal nominal=readAmount(rs,"IVABIM"+a);
			if(nominal.signum()!=0) {
				InvoiceLine line=new InvoiceLine();
				line.description="IVA "+a;
				line.quantity=Constants.ONE;
				line.unitPrice=nominal;
				line.vatRate=invoice.getVatRate(a);
				line.totalAmount=readVatTotal(rs,a);
				invoiceLines.add(line);
			}
		}

		// Create null line if everything else is zero
		if(invoiceLines.isEmpty()) {
			InvoiceLine line=new InvoiceLine();
			line.description="Factura a 0\u20ac";
			line.quantity=Constants.ONE;
			line.unitPrice=Constants.ZERO;
			line.vatRate=invoice.getVatRate(1);
			line.totalAmount=Constants.ZERO;
			invoiceLines.add(line);
		}

		return invoiceLines;
	}

	// Read relevant operation codes for this invoice
	private List readOperationCodes(ResultSet rs) throws SQLException {
		// Several codes can be added together. "01" is added only when none of the others applies.
		ArrayList codes=new ArrayList();

		// Operation type X
		if("X".equals(rs.getString("S.TIPOPER")))
			codes.add("02");

		// REBU series
		if(rs.getBoolean("S.REBU"))
			codes.add("03");

		// Real estate type A
		if("A".equals(rs.getString("S.INMUEBLE")))
			codes.add("13");

		// Invoice debtor is an RE client
		if(isRequivalent(rs))
			codes.add("51");

		// All other cases
		if(codes.isEmpty())
			codes.add("01");

		return codes;
	}

	// Read exemption codes, if applicable
	private List readExemptions(ResultSet rs) throws SQLException {

		// No exemption detail for non-exempt lines
		BigDecimal base=baseAmount(rs);
		// A zero exempt base yields an immutable empty list.
		if(base.signum()==0)
			return Collections.emptyList();
		List exemptions=new ArrayList();

		// Create single exemption detail item
		ExemptDetail deets=new ExemptDetail();
		deets.taxableBase=base;

		// Exemption code by operation type
		switch(rs.getString("S.TIPOPER")) {

		case "X":
			deets.exemptionCause="E2";
			break;

		case "I":
			deets.exemptionCause="E5";
			break;

		default:
			// All other cases
			deets.exemptionCause="E6";

		}

		exemptions.add(deets);

		return exemptions;
	}

	// Read non-exempt VAT breakdown for this invoice
	private List buildVatBreakdown(ResultSet rs) throws SQLException {
		List taxableDetails=new ArrayList();

		// Surcharge data is only included for RE clients
		boolean recRequiv=rs.getBoolean("C.REQUIV");

		// Non-exempt subject to VAT details
		for(int a=1;a<=5;a++) {
			BigDecimal nominal=readAmount(rs,"IVABIM"+a);

			// Create taxable operation details for non-zero aliquots
			if(nominal.signum()!=0) {
				VatDetail deets=new VatDetail();
				deets.taxableBase=nominal;
				deets.taxRate=rs.getBigDecimal("IVAPOR"+a);
				deets.taxQuota=readTaxAmount(rs,"IVA",a);
				// Surcharge fields stay unset unless the client has C.REQUIV.
				if(recRequiv) {
					deets.surchargeRate=rs.getBigDecimal("RECPOR"+a);
					deets.surchargeQuota=readTaxAmount(rs,"REC",a);
				}
				taxableDetails.add(deets);
			}
		}

		// No taxable aliquots
		if(taxableDetails.isEmpty()) {

			// We provide no detail at all for exempt operations
			if(baseAmount(rs).signum()!=0)
				return Collections.emptyList();

			// Add zero-detail taxable line
			VatDetail deets=new VatDetail();
			deets.taxableBase=Constants.ZERO;
			deets.taxRate=rs.getBigDecimal("IVAPOR1");
			deets.taxQuota=Constants.ZERO;
			taxableDetails.add(deets);
		}

		// Wrap everyone into a single non-exempt object
		List details=new ArrayList();
		NonExemptDetail deets=new NonExemptDetail();

		// Code depends on the ISP flag
		deets.exemptType=rs.getBoolean("S.ISP")?"S2":"S1";
		deets.vatDetails=taxableDetails;
		details.add(deets);

		return details;
	}

	// Read exempt-operation amount for current record
	private BigDecimal baseAmount(ResultSet rs) throws SQLException {

		// Compute BASEEX + GASTOSF
		BigDecimal exchangeRate=rs.getBigDecimal("CAMBIO");
		BigDecimal base=rs.getBigDecimal("BASEEX").add(rs.getBigDecimal("GASTOSF"));
		// A rate of exactly 1 means local currency and the amounts are left untouched. Otherwise
		// the sum is converted and then rounded once, e.g. (10.00 + 0.50) × 1.1 = 11.55.
		if(exchangeRate.compareTo(Constants.ONE)!=0)
			base=base.multiply(exchangeRate).setScale(2,RoundingMode.HALF_UP);

		return base;
	}

	// Read monetary value field from foreign/local currency invoices
	private BigDecimal readAmount(ResultSet rs, String fieldId) throws SQLException {
		BigDecimal exchangeRate=rs.getBigDecimal("CAMBIO");
		if(exchangeRate.compareTo(Constants.ONE)==0)
			return rs.getBigDecimal(fieldId);
		else
			return rs.getBigDecimal(fieldId).multiply(exchangeRate).setScale(2,RoundingMode.HALF_UP);
	}

	// Read foreign-currency or original tax amount
	private BigDecimal readTaxAmount(ResultSet rs, String prefix, int aliquot) throws SQLException {
		// In local currency the stored tax amount is used. In foreign currency it is recomputed
		// from the converted base, e.g. base 100.00 at rate 1.5 gives 150.00, and at 21% that
		// gives 31.50.
		if(rs.getBigDecimal("CAMBIO").compareTo(Constants.ONE)==0)
			return rs.getBigDecimal(prefix+"IMP"+aliquot);
		else
			return readAmount(rs,prefix+"BIM"+aliquot)
				.multiply(rs.getBigDecimal(prefix+"POR"+aliquot))
				.divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
	}

	// Calculate tax-inclusive total for current record
	private BigDecimal readVatTotal(ResultSet rs, int aliquot) throws SQLException {
		BigDecimal nominal=readAmount(rs,"IVABIM"+aliquot);
		if(rs.getBigDecimal("CAMBIO").compareTo(Constants.ONE)==0)
			return nominal.add(rs.getBigDecimal("IVAIMP"+aliquot));
		BigDecimal vatRate=rs.getBigDecimal("IVAPOR"+aliquot);
		// In foreign currency this is base × (100 + rate) / 100, e.g. 150.00 at 21% gives 181.50.
		// It never includes the surcharge.
		return nominal
			.multiply(Constants.HUNDRED.add(vatRate))
			.divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
	}

	// Load previous invoice submission/TBAI id, if any
	private PreviousInvoice findLastSent(Integer year, String series) throws SQLException {

		// Prepare select statement the first time
		if(lastSentStmt==null) {
			StringBuilder sql=new StringBuilder();
			sql.append("SELECT ANYO,SERIE,NUMERO,");
			sql.append("XMLENV,F.FECHAREG ");
			sql.append("FROM TBAIFAC,IVAREP F ");
			sql.append("WHERE ANYO=F.ANYO AND SERIE=F.SERIE AND NUMERO=F.NUMERO ");
			// Only invoices with a TBAI value count as sent. Descending key order makes the first
			// row the latest sent invoice of the series.
			sql.append("AND TBAI<>NULL ");
			sql.append("AND SERIE=?");	
			sql.append("ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC ");
			sql.append("INDEX ANYO>?,SERIE>?");
			lastSentStmt=prepareStatement(sql.toString());

			// Only the first row is needed
			lastSentStmt.setFetchSize(1);
		}

		// Read earlier sent invoice details if available
		int ndx=1;
		// Placeholders are bound in text order: the SERIE filter first, then the INDEX bounds for
		// year and series.
		lastSentStmt.setObject(ndx++,series);
		lastSentStmt.setObject(ndx++,year);
		lastSentStmt.setObject(ndx++,series);
		ResultSet rs=lastSentStmt.executeQuery();
		if(!rs.next())
			return null;
		PreviousInvoice precedingInvoice=new PreviousInvoice();
		precedingInvoice.series=invoiceId((Integer)rs.getObject("ANYO"),series);
		precedingInvoice.number=rs.getObject("NUMERO").toString();
		precedingInvoice.date=(XDate)rs.getObject("F.FECHAREG");
		// The chaining signature is taken from the stored sent XML of that previous invoice.
		precedingInvoice.signature=readSignatureValue(rs.getBytes("XMLENV"));

		return precedingInvoice;
	}

	// Build invoice id from accounting year and invoice series
	private String invoiceId(Integer year, String series) {
		// Year 1 and series "A" give "1-A.".
		return year+"-"+series+'.';
	}

	/**
	 * Release resources and close database
	 */
	@Override
	public void close() {
		// Each statement is closed and set to null, so the null checks prepare it again if the
		// object is used after close.
		super.close();
		closeQuietly(selectInvoiceStmt);
		selectInvoiceStmt=null;
		closeQuietly(clearPendingStmt);
		clearPendingStmt=null;
		closeQuietly(rectifiedStmt);
		rectifiedStmt=null;
		closeQuietly(lastSentStmt);
		lastSentStmt=null;
	}

}

// eof
