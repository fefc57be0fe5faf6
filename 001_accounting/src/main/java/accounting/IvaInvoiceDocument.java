/*
 * Loads one issued invoice from IVAREP for printing. The key and format come from the request, and
 * the record's amounts are copied into fields, with any null amount stored as zero. A missing
 * record throws an SQLException naming the key. The constructor also computes invoiceTotal from
 * the bases, taxes and expenses. The client, line, page and layout fields start empty here and are
 * left for other code to fill. The VERI*FACTU and TicketBAI checks read the owner's tax settings.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import lib.util.XDate;

/**
 * Datos de una factura emitida para imprimirla: la clave y los importes del
 * registro de IVA (IVAREP) y, rellenados por InvoicePageBuilder, los del cliente,
 * sus líneas y vencimientos y los diseños de la primera página y las siguientes.
 */
class IvaInvoiceDocument {
	final IvaOutputReport owner;
	final Integer year;
	final String series;
	final Integer number;
	final Object formatCode;
	String contType;
	Integer clientCode;
	Integer payMethod;
	XDate regDate;
	String payDays1, payDays2;
	String freeText, rectificationReason;
	/**
	 * The arrays have six slots so that index i matches the column suffix 1 to 5. Slot 0 is never
	 * filled and stays null.
	 */
	final BigDecimal[] ivaBase = new BigDecimal[6], ivaRate = new BigDecimal[6], ivaAmount = new BigDecimal[6];
	final BigDecimal[] recRate = new BigDecimal[6], recAmount = new BigDecimal[6];
	BigDecimal exemptBase, earlyPaymentDiscount, expenses, suppliedAmount, invoiceTotal;
	BigDecimal retentionBase, retentionRate, retentionAmount;
	final int printCopies;
	final boolean withCopy;
	/**
	 * No line limit until other code sets one.
	 */
	int maxLines = Integer.MAX_VALUE;
	final BitSet skipRows = new BitSet(), firstPageRows = new BitSet();
	final Record labels = new Record("TEXTO", "UNIDADES", "PRECIO", "IMPORTE", "REFERENCIA", "IVAPOR", "NEGRITA", "TITULO", "VENCIMIENTO");
	final ArrayList<Record> lines = new ArrayList<>();
	IvaInvoiceLayout firstPage, nextPage;
	String clientName, recipientName, address, address2, postalCode, city, province, country, taxId;
	String currency, paymentForm, paymentNote, bank, rectifiedInvoices, tbaiCode;
	boolean draft;
	BigDecimal totalAmount;

	IvaInvoiceDocument(IvaOutputReport owner, Connection conn, Record request) throws SQLException {
		this.owner = owner;
		year = (Integer) request.get("ANYO");
		series = (String) request.get("SERIE");
		number = (Integer) request.get("NUMERO");
		formatCode = request.get("LENGUAJE");
		Object copies = request.get("COPIAS");
		// A missing COPIAS means zero copies, and withCopy is true only for one or more.
		printCopies = copies == null ? 0 : ((Number) copies).intValue();
		withCopy = printCopies > 0;
		StringBuilder sql = new StringBuilder("SELECT CONTIP,CONCOD,FORMAPAGO,FECHAREG,DFPAGO1,DFPAGO2,OBSERV,RECTIFM,"
				+ "BASEEX,PRONPAGO,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET");
		// Each of the five tax slots adds five columns: base, IVA rate, IVA amount, surcharge rate
		// and surcharge amount.
		for (int i = 1; i <= 5; i++)
			sql.append(",IVABIM" + i + ",IVAPOR" + i + ",IVAIMP" + i + ",RECPOR" + i + ",RECIMP" + i);
		sql.append(" FROM IVAREP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		try (PreparedStatement query = conn.prepareStatement(sql.toString())) {
			query.setObject(1, year);
			query.setObject(2, series);
			query.setObject(3, number);
			ResultSet rs = query.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe la factura " + year + "-" + series + "." + number + ".");
			contType = rs.getString("CONTIP");
			// These casts expect the driver to return Integer for CONCOD and FORMAPAGO.
			clientCode = (Integer) rs.getObject("CONCOD");
			payMethod = (Integer) rs.getObject("FORMAPAGO");
			regDate = XDate.get(rs.getObject("FECHAREG"));
			payDays1 = rs.getString("DFPAGO1");
			payDays2 = rs.getString("DFPAGO2");
			freeText = rs.getString("OBSERV");
			rectificationReason = rs.getString("RECTIFM");
			exemptBase = amount(rs, "BASEEX");
			earlyPaymentDiscount = amount(rs, "PRONPAGO");
			expenses = amount(rs, "GASTOSF");
			suppliedAmount = amount(rs, "SUPLIDOS");
			retentionBase = amount(rs, "BASERET");
			retentionRate = amount(rs, "PORRET");
			retentionAmount = amount(rs, "IMPRET");
			// The total is exempt base plus expenses plus, for each slot, base, IVA and surcharge.
			// Early payment discount, supplied amounts and retention are not included. Example:
			// expenses 10 with one slot at base 100, IVA 21 and surcharge 5.20 gives 136.20.
			invoiceTotal = exemptBase.add(expenses);
			for (int i = 1; i <= 5; i++) {
				ivaBase[i] = amount(rs, "IVABIM" + i);
				ivaRate[i] = amount(rs, "IVAPOR" + i);
				ivaAmount[i] = amount(rs, "IVAIMP" + i);
				recRate[i] = amount(rs, "RECPOR" + i);
				recAmount[i] = amount(rs, "RECIMP" + i);
				invoiceTotal = invoiceTotal.add(ivaBase[i]).add(ivaAmount[i]).add(recAmount[i]);
			}
		}
	}

	private static BigDecimal amount(ResultSet rs, String column) throws SQLException {
		// Nulls become zero, so the additions above never meet a null.
		BigDecimal value = rs.getBigDecimal(column);
		return value == null ? BigDecimal.ZERO : value;
	}

	/** La empresa registra sus facturas en VERI*FACTU (su código QR va en la primera página). */
	boolean isVeriFactu() {
		return owner.settings.getTaxParams().isVeriFactuMode();
	}

	/** La empresa envía sus facturas a TicketBAI (su código QR va sobre los totales). */
	boolean isTicketBai() {
		return owner.settings.getTaxParams().isTicketBaiEnabled();
	}
}
