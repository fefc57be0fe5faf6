/*
 * Prints one document per receipt whose number lies in the requested range, in number order. A
 * single query joins each receipt to its collection, client contact, client, format, letterhead
 * and direct-debit account. Collection, contact and client are inner joins, so a receipt missing
 * one of them is not printed. Format, letterhead and account are outer joins (*=), so a receipt
 * still prints without them, with nulls in those columns.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Impresión de los recibos entre dos números, cada uno en su página con el membrete y la localidad de su formato
 * (FORRECIBOS), la fecha de expedición, el vencimiento, el importe y el documento del cobro, el cliente con su
 * dirección y la cuenta de domiciliación, y el texto del formato.
 */
public class ReceiptsReport extends ReportJob {

	/**
	 * The range fields are bound to CODIGOINI and CODIGOFIN, which createPage reads from the
	 * request.
	 */
	final NumberField first = new NumberField(6), last = new NumberField(6);

	public ReceiptsReport(AppContext app, AccountingParams params) {
		super(app, "Impresión de recibos");
		JobFrame options = new JobFrame(this);
		options.getParameters().bind("CODIGOINI", first);
		options.getParameters().bind("CODIGOFIN", last);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Recibos desde:", first, " hasta:", last);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		DocumentPages pages = new DocumentPages(bounds);
		DateFormat dates = new DateFormat();
		MoneyFormat amounts = new MoneyFormat(11, 2);
		try (PreparedStatement st = conn.prepareStatement("SELECT CODIGO,FECHA,C.FECHAVEN,C.IMPORTE,C.DOCUMENTO,N.NOMBREF,N.DOMICILIO,N.CPOSTAL,"
				+ "N.POBLACION,F.LOCALIDAD,F.TEXTO,M.MEMBRETN,CC.IBAN FROM RECIBOS,COBROS C,CONTACTOS N,CLIENTES L,FORRECIBOS F,MEMBRETES M,CLICUBAN CC"
				+ " WHERE COBRO=C.CODIGO AND N.TIPO='C' AND C.CLIENTE=N.CODIGO AND C.CLIENTE=L.CODIGO AND FORMATO*=F.CODIGO AND F.MEMBRETE*=M.CODIGO"
				+ " AND L.CODIGO*=CC.CLIENTE AND L.CUEBAN*=CC.CODIGO AND CODIGO>=? AND CODIGO<=? ORDER BY CODIGO")) {
			// An empty bound becomes 0 or Integer.MAX_VALUE, leaving that end open; only "hasta
			// 10" selects receipts 0 to 10.
			st.setObject(1, request.isNull("CODIGOINI") ? Integer.valueOf(0) : request.get("CODIGOINI"));
			st.setObject(2, request.isNull("CODIGOFIN") ? Integer.valueOf(Integer.MAX_VALUE) : request.get("CODIGOFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// Each receipt starts its own document, so receipts never share a page.
				pages.addDocument();
				pages.addText(rs.getString("M.MEMBRETN"));
				pages.addText("");
				pages.addText("RECIBO Nº " + rs.getObject("CODIGO"));
				// Objects.toString prints an empty locality instead of "null" when the receipt has
				// no matching format.
				pages.addText("Localidad de expedición: " + Objects.toString(rs.getObject("F.LOCALIDAD"), "") + "     Fecha de expedición: "
						+ dates.format(rs.getObject("FECHA")));
				pages.addText("Vencimiento: " + dates.format(rs.getObject("C.FECHAVEN")) + "     Importe: " + amounts.format(rs.getObject("C.IMPORTE")));
				pages.addText("Documento: " + Objects.toString(rs.getObject("C.DOCUMENTO"), ""));
				pages.addText("");
				pages.addText("Cliente: " + rs.getString("N.NOMBREF"));
				pages.addText(rs.getString("N.DOMICILIO"));
				pages.addText(Objects.toString(rs.getObject("N.CPOSTAL"), "") + " " + Objects.toString(rs.getObject("N.POBLACION"), ""));
				// The direct-debit line appears only when the client's CUEBAN matches one of its
				// CLICUBAN accounts.
				if (rs.getString("CC.IBAN") != null)
					pages.addText("Domiciliación: " + rs.getString("CC.IBAN"));
				pages.addText("");
				// The format's text closes the receipt.
				pages.addText(rs.getString("F.TEXTO"));
			}
		}
		return pages;
	}
}
