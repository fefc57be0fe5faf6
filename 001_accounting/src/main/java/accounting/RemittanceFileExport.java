/*
 * Builds an XML direct-debit file for one remittance and saves it where the user chooses.
 * configure asks for the file and hands the remittance code to write, which first reads the IBAN
 * and BIC of the remittance's bank, then loads every bill with its client's bank account and
 * groups the bills by due date. It writes a group header with the total count and amount, then one
 * payment block per due date with its own count and sum, and one transaction per bill. account and
 * agent write the repeated account and bank elements, and creditorId builds the creditor
 * identifier from the company tax ID held in params.
 */
package accounting;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import lib.util.XDate;

/**
 * Remesa a disco: el archivo SEPA de adeudos directos (ISO 20022 pain.008.001.02, XmlWriter) de la remesa indicada
 * en el registro (CODIGO), con un bloque de pago por fecha de cobro. El acreedor es la empresa, con su identificador
 * SEPA formado con su NIF, y la cuenta la del banco de la remesa; cada efecto se adeuda en la cuenta de
 * domiciliación del cliente (CLIENTES.CUEBAN en CLICUBAN, con la referencia del mandato en CLAVE).
 */
public class RemittanceFileExport extends BaseAction {

	/**
	 * Supplies the company name for the initiating party and the creditor, and the tax ID for the
	 * creditor identifier.
	 */
	final AccountingParams params;

	public RemittanceFileExport(AppContext app, AccountingParams params) {
		super(app, "Remesa a disco");
		this.params = params;
	}

	@Override
	public void configure(Record record) {
		Integer code = (Integer) record.get("CODIGO");
		FileSaveDialog export = new FileSaveDialog();
		export.setTitle(getTitle());
		export.setFileName("Remesa-" + code + ".xml");
		export.setExtension("xml");
		// The file is written only if the user confirms the dialog; any failure while writing is
		// shown by the application rather than passed on.
		if (export.showSaveDialog(getApp()))
			try {
				write(code, export.getFile());
			}
			catch (Exception e) {
				getApp().showError(e);
			}
	}

	/** Escribe el archivo de la remesa. */
	public void write(Integer code, File file) throws SQLException, IOException {
		String iban, bic;
		try (PreparedStatement st = getConnection().prepareStatement("SELECT B.IBAN,B.BIC FROM REMESAS,BANCOS B WHERE BANCO=B.CODIGO AND CODIGO=?")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la remesa " + code + ".");
			iban = rs.getString(1);
			bic = rs.getString(2);
		}
		// account() strips spaces from this value, so the bank's IBAN must be present before any
		// bill is read.
		if (iban == null)
			throw new SQLException("El banco de la remesa no tiene IBAN.");
		// Insertion order is kept, and the query sorts by FECHAVEN, so payment blocks come out in
		// ascending due-date order.
		LinkedHashMap<XDate, List<Object[]>> byDate = new LinkedHashMap<>();
		BigDecimal total = Constants.ZERO;
		// The outer joins keep clients with no bank-account row, so the loop can reject them by
		// name instead of leaving their bills out.
		try (PreparedStatement st = getConnection().prepareStatement("SELECT COBRO,FECHAVEN,C.IMPORTE,C.DOCUMENTO,C.CLIENTE,N.NOMBREF,CC.IBAN,CC.BIC,"
				+ "CC.CLAVE,C.FECHADOC FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN CC WHERE COBRO=C.CODIGO AND C.CLIENTE=L.CODIGO"
				+ " AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO AND L.CODIGO*=CC.CLIENTE AND L.CUEBAN*=CC.CODIGO AND REMESA=? ORDER BY REMESA,FECHAVEN,COBRO")) {
			st.setObject(1, code);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				if (rs.getString("CC.IBAN") == null)
					throw new SQLException("El cliente " + rs.getObject("C.CLIENTE") + " no tiene cuenta de domiciliación (IBAN).");
				// The indices follow the SELECT list: 0 bill code, 1 due date, 2 amount, 3
				// document, 4 client, 5 name, 6 IBAN, 7 BIC, 8 mandate key, 9 document date.
				Object[] bill = new Object[10];
				for (int i = 0; i < bill.length; i++)
					bill[i] = rs.getObject(i + 1);
				byDate.computeIfAbsent((XDate) bill[1], d -> new ArrayList<>()).add(bill);
				total = total.add((BigDecimal) bill[2]);
			}
		}
		// The header count and total cover all the bills, so they equal the sums of the NbOfTxs
		// and CtrlSum values in the blocks below.
		int count = byDate.values().stream().mapToInt(List::size).sum();
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
		try (XmlWriter xml = XmlWriter.openDirectDebitFile(file)) {
			xml.openTag("CstmrDrctDbtInitn");
			xml.openTag("GrpHdr");
			xml.writeElement("MsgId", "REMESA-" + code);
			xml.writeElement("CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
			xml.writeElement("NbOfTxs", String.valueOf(count));
			xml.writeElement("CtrlSum", total.toPlainString());
			xml.openTag("InitgPty");
			xml.writeElement("Nm", params.getCompanyName());
			xml.closeTag("InitgPty");
			xml.closeTag("GrpHdr");
			for (List<Object[]> bills : byDate.values()) {
				XDate date = (XDate) bills.get(0)[1];
				xml.openTag("PmtInf");
				// The due date makes each block ID unique within the remittance.
				xml.writeElement("PmtInfId", "REMESA-" + code + "-" + date.getYMD());
				xml.writeElement("PmtMtd", "DD");
				xml.writeElement("NbOfTxs", String.valueOf(bills.size()));
				xml.writeElement("CtrlSum", bills.stream().map(b -> (BigDecimal) b[2]).reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
				xml.openTag("PmtTpInf");
				xml.openTag("SvcLvl");
				xml.writeElement("Cd", "SEPA");
				xml.closeTag("SvcLvl");
				xml.openTag("LclInstrm");
				xml.writeElement("Cd", "CORE");
				xml.closeTag("LclInstrm");
				// Every transaction is sent as a recurring collection.
				xml.writeElement("SeqTp", "RCUR");
				xml.closeTag("PmtTpInf");
				xml.writeElement("ReqdColltnDt", iso.format(date));
				xml.openTag("Cdtr");
				xml.writeElement("Nm", params.getCompanyName());
				xml.closeTag("Cdtr");
				account(xml, "CdtrAcct", iban);
				agent(xml, "CdtrAgt", bic);
				xml.openTag("CdtrSchmeId");
				xml.openTag("Id");
				xml.openTag("PrvtId");
				xml.openTag("Othr");
				xml.writeElement("Id", creditorId(params.getTaxId()));
				xml.openTag("SchmeNm");
				xml.writeElement("Prtry", "SEPA");
				xml.closeTag("SchmeNm");
				xml.closeTag("Othr");
				xml.closeTag("PrvtId");
				xml.closeTag("Id");
				xml.closeTag("CdtrSchmeId");
				for (Object[] bill : bills) {
					xml.openTag("DrctDbtTxInf");
					xml.openTag("PmtId");
					xml.writeElement("EndToEndId", String.valueOf(bill[0]));
					xml.closeTag("PmtId");
					xml.writeElement("InstdAmt Ccy=\"EUR\"", ((BigDecimal) bill[2]).toPlainString());
					xml.openTag("DrctDbtTx");
					xml.openTag("MndtRltdInf");
					// Without a mandate key, the client code is used as the mandate ID, and the
					// bill's document date is used as the signature date.
					xml.writeElement("MndtId", bill[8] != null ? bill[8].toString() : String.valueOf(bill[4]));
					xml.writeElement("DtOfSgntr", iso.format((Date) bill[9]));
					xml.closeTag("MndtRltdInf");
					xml.closeTag("DrctDbtTx");
					agent(xml, "DbtrAgt", (String) bill[7]);
					xml.openTag("Dbtr");
					xml.writeElement("Nm", (String) bill[5]);
					xml.closeTag("Dbtr");
					account(xml, "DbtrAcct", (String) bill[6]);
					xml.openTag("RmtInf");
					// Bills with no document number get "Efecto" plus the bill code as their
					// remittance text.
					xml.writeElement("Ustrd", bill[3] == null ? "Efecto " + bill[0] : bill[3].toString());
					xml.closeTag("RmtInf");
					xml.closeTag("DrctDbtTxInf");
				}
				xml.closeTag("PmtInf");
			}
			xml.closeTag("CstmrDrctDbtInitn");
		}
	}

	private static void account(XmlWriter xml, String tag, String iban) throws IOException {
		xml.openTag(tag);
		xml.openTag("Id");
		xml.writeElement("IBAN", iban.replace(" ", ""));
		xml.closeTag("Id");
		xml.closeTag(tag);
	}

	private static void agent(XmlWriter xml, String tag, String bic) throws IOException {
		xml.openTag(tag);
		xml.openTag("FinInstnId");
		// When the BIC is missing, the agent is written as an Othr/Id of NOTPROVIDED.
		if (bic != null)
			xml.writeElement("BIC", bic);
		else {
			xml.openTag("Othr");
			xml.writeElement("Id", "NOTPROVIDED");
			xml.closeTag("Othr");
		}
		xml.closeTag("FinInstnId");
		xml.closeTag(tag);
	}

	/** Identificador SEPA del acreedor: ES, los dígitos de control (ISO 7064, módulo 97-10), 000 y el NIF. */
	static String creditorId(String taxId) {
		// Non-alphanumeric characters are dropped and letters uppercased; a null tax ID gives an
		// empty NIF. For example, 12345678Z with ES00 appended maps letters A=10…Z=35 to give
		// 1234567835142800, which is 40 mod 97, so the check is 98−40=58 and the result is ES58000
		// followed by 12345678Z.
		String nif = taxId == null ? "" : taxId.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
		StringBuilder digits = new StringBuilder();
		for (char c : (nif + "ES00").toCharArray())
			digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
		int check = 98 - new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
		// A check below 10 is padded to two digits.
		return "ES" + (check < 10 ? "0" : "") + check + "000" + nif;
	}
}
