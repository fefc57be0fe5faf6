/*
 * Writes one payment order to disk as a SEPA credit-transfer XML file. configure asks for a target
 * file, proposing OrdenPago-<order>.xml, then runs write inside a DatabaseTask and publishes how
 * many transfers were written. write reads the order header and its payments and checks them
 * before opening the file. It then converts every amount and streams a group header, one payment
 * block for the debtor bank, and one transaction per payment. party, agent and account emit the
 * sub-elements that repeat for debtor and creditor.
 */
package accounting;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lib.util.SystemInfo;
import lib.util.XDate;

/**
 * Archivo de transferencias de una orden de pago: el fichero SEPA (ISO 20022 pain.001.001.03, XmlWriter) con un pago
 * por cada pago de la orden, al IBAN del proveedor o acreedor, desde la cuenta del banco de la orden y en su fecha de
 * cargo.
 */
public class PaymentOrdersFileExport extends BaseAction {

	/**
	 * Supplies the company name and tax id written in the party blocks.
	 */
	private final AccountingParams session;

	public PaymentOrdersFileExport(AppContext app, AccountingParams session) {
		super(app, "Órdenes de pago a disco");
		this.session = session;
	}

	@Override
	public void configure(Record record) {
		// The order code is read from the record passed in; it names the file and keys both
		// queries in write.
		Object order = record.get("CODIGO");
		FileSaveDialog export = new FileSaveDialog();
		export.setTitle(getTitle());
		export.setFileName("OrdenPago-" + order + ".xml");
		if (export.showSaveDialog(getApp())) {
			File file = export.getFile();
			// The write runs inside the task; if the user cancels the dialog, nothing is read or
			// written.
			new DatabaseTask(this) {
				@Override
				public void execute() throws SQLException {
					publish("Transferencias escritas en " + file.getName() + ": " + write(order, file));
				}
			};
		}
	}

	/** Escribe el archivo de la orden; devuelve el número de transferencias. */
	int write(Object order, File file) throws SQLException {
		// Only the first row is used: charge date, bank IBAN and bank BIC at indices 0, 1 and 2.
		List<Object[]> header = PaymentsReport.rows(getConnection(), "SELECT FCARGO,B.IBAN,B.BIC FROM ORDENESPAGO,BANCOS B WHERE BANCO=B.CODIGO AND CODIGO=?", order);
		// The *= outer joins keep payments whose contact has no PROVEEDORES or ACREEDORES row.
		// Columns 5 and 6 hold the supplier IBAN and BIC, and 7 and 8 the creditor ones. Rows are
		// ordered by due date, then by payment.
		List<Object[]> payments = PaymentsReport.rows(getConnection(), "SELECT PAGO,P.IMPORTE,P.CAMBIO,P.DOCUMENTO,C.NOMBREF,R.CTAIBAN,R.CTABIC,"
			+ "A.CTAIBAN,A.CTABIC FROM PAGOSORDEN,PAGOS P,CONTACTOS C,PROVEEDORES R,ACREEDORES A WHERE PAGO=P.CODIGO AND CONTIP=C.TIPO"
			+ " AND CONCOD=C.CODIGO AND CONTIP*=R.TIPO AND CONCOD*=R.CODIGO AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND ORDEN=? ORDER BY FECHAVEN,PAGO", order);
		// Every check runs before the file is opened, so a missing IBAN fails without starting the
		// XML.
		if (header.isEmpty() || payments.isEmpty())
			throw new SQLException("La orden de pago " + order + " no existe o no tiene pagos.");
		if (header.get(0)[1] == null)
			throw new SQLException("Falta el IBAN del banco de la orden de pago.");
		BigDecimal total = BigDecimal.ZERO;
		for (Object[] p : payments) {
			// Replaces IMPORTE with IMPORTE × CAMBIO, rounded half-up to cents; for example,
			// 100.005 × 1 gives 100.01. The total is summed from these rounded values, so CtrlSum
			// equals the sum of the written amounts.
			p[1] = ((BigDecimal) p[1]).multiply((BigDecimal) p[2]).setScale(2, RoundingMode.HALF_UP);
			total = total.add((BigDecimal) p[1]);
			// The supplier account wins; the creditor IBAN and BIC are copied in only when the
			// supplier IBAN is null.
			if (p[5] == null) {
				p[5] = p[7];
				p[6] = p[8];
			}
			if (p[5] == null)
				throw new SQLException("Falta el IBAN de " + p[4].toString().trim() + ".");
		}
		// The same id, count and sum go into both the group header and the payment block; order 12
		// gives ORDEN-12.
		String id = "ORDEN-" + order, count = String.valueOf(payments.size()), sum = total.toPlainString();
		try (XmlWriter xml = XmlWriter.openTransferFile(file)) {
			xml.openTag("CstmrCdtTrfInitn");
			xml.openTag("GrpHdr");
			xml.writeElement("MsgId", id);
			xml.writeElement("CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
			xml.writeElement("NbOfTxs", count);
			xml.writeElement("CtrlSum", sum);
			// The initiating party carries the tax id; the debtor party written below does not.
			party(xml, "InitgPty", true);
			xml.closeTag("GrpHdr");
			xml.openTag("PmtInf");
			xml.writeElement("PmtInfId", id);
			xml.writeElement("PmtMtd", "TRF");
			xml.writeElement("NbOfTxs", count);
			xml.writeElement("CtrlSum", sum);
			// The order's charge date becomes the requested execution date.
			xml.writeElement("ReqdExctnDt", ((XDate) header.get(0)[0]).getYMD());
			party(xml, "Dbtr", false);
			account(xml, "Dbtr", header.get(0)[1]);
			agent(xml, "Dbtr", header.get(0)[2]);
			xml.writeElement("ChrgBr", "SLEV");
			for (Object[] p : payments) {
				xml.openTag("CdtTrfTxInf");
				xml.openTag("PmtId");
				// Each transaction is traced back to its PAGOS row as PAGO-<code>.
				xml.writeElement("EndToEndId", "PAGO-" + p[0]);
				xml.closeTag("PmtId");
				xml.openTag("Amt");
				// The attribute is passed as part of the element name. The amount already has two
				// decimals, so it prints as, for example, 100.01.
				xml.writeElement("InstdAmt Ccy=\"EUR\"", p[1].toString());
				xml.closeTag("Amt");
				agent(xml, "Cdtr", p[6]);
				xml.openTag("Cdtr");
				xml.writeElement("Nm", p[4].toString().trim());
				xml.closeTag("Cdtr");
				account(xml, "Cdtr", p[5]);
				// Remittance information is written only when the payment has a document.
				if (p[3] != null) {
					xml.openTag("RmtInf");
					xml.writeElement("Ustrd", p[3].toString().trim());
					xml.closeTag("RmtInf");
				}
				xml.closeTag("CdtTrfTxInf");
			}
			xml.closeTag("PmtInf");
			xml.closeTag("CstmrCdtTrfInitn");
		}
		catch (IOException ex) {
			// Turns I/O failures into SQLException, so write keeps a single checked exception
			// type.
			throw SystemInfo.toSQLException(ex);
		}
		// Equals the number of CdtTrfTxInf blocks written.
		return payments.size();
	}

	/** La empresa como parte del pago: su nombre y, si se pide, su NIF. */
	private void party(XmlWriter xml, String tag, boolean withId) throws IOException {
		xml.openTag(tag);
		xml.writeElement("Nm", session.getCompanyName());
		// The Id block appears only when it is requested and the session has a tax id.
		if (withId && session.getTaxId() != null) {
			xml.openTag("Id");
			xml.openTag("OrgId");
			xml.openTag("Othr");
			xml.writeElement("Id", session.getTaxId());
			xml.closeTag("Othr");
			xml.closeTag("OrgId");
			xml.closeTag("Id");
		}
		xml.closeTag(tag);
	}

	/** Entidad (BIC) del deudor o del acreedor, si la hay. */
	private static void agent(XmlWriter xml, String party, Object bic) throws IOException {
		// A null BIC omits the whole agent block.
		if (bic == null)
			return;
		xml.openTag(party + "Agt");
		xml.openTag("FinInstnId");
		xml.writeElement("BIC", bic.toString().trim());
		xml.closeTag("FinInstnId");
		xml.closeTag(party + "Agt");
	}

	/** Cuenta (IBAN) del deudor o del acreedor. */
	private static void account(XmlWriter xml, String party, Object iban) throws IOException {
		// iban must not be null: the debtor IBAN is checked in write before this call, and so is
		// each creditor IBAN.
		xml.openTag(party + "Acct");
		xml.openTag("Id");
		xml.writeElement("IBAN", iban.toString().trim());
		xml.closeTag("Id");
		xml.closeTag(party + "Acct");
	}
}
