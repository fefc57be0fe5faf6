/*
 * Turns one format row into the geometry of an invoice page. The printable area is the page size
 * minus the format's margins, and every position below is relative to it. The page is stacked in
 * bands from top to bottom: letterhead and logo, the address frame (first page only), the info
 * table, the line table, the totals and payment band, and the footer. The constructor builds the
 * tables and templates once. newPage creates a fresh PageBox holding only the fixed parts on each
 * call, and other code uses the package fields to place each invoice's values.
 */
package accounting;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Diseño de las páginas de una factura según su formato de impresión (las
 * columnas F.* de la primera fila de INF_IVAREP_FACTURAS): márgenes, logotipo y
 * membrete, dirección del cliente (primera página), datos de la factura, tabla
 * de líneas con sus notas (columna FMT_OBSERV), desglose de impuestos, total,
 * retenciones, forma de pago y pie. La página es la del PDF sin márgenes propios.
 */
class IvaInvoiceLayout {
	/**
	 * Band heights counted up from the bottom: the footer takes 16, payment 44 above it, and
	 * totals 100 above that. The totals band therefore starts at h - 160.
	 */
	private static final int FOOTER = 16, TOTALS = 100, PAYMENT = 44;

	/** Plantilla de un bloque de texto o de un formulario de títulos y valores. */
	static final class Template {
		final Rectangle bounds;
		final FontStyle font;
		final LinkedHashMap<String, String> titles = new LinkedHashMap<>();

		Template(Rectangle bounds, FontStyle font) {
			this.bounds = bounds;
			this.font = font;
		}

		TextBlock newBlock() {
			return new TextBlock(bounds, font, Alignment.LEFT);
		}

		FormTable newForm() {
			FormTable form = new FormTable(bounds.x, bounds.y, bounds.width, bounds.height, FontStyle.BOLD, font);
			titles.forEach(form::setTitle);
			form.build();
			return form;
		}
	}

	private final Rectangle area;
	private final boolean first;
	private final Picture logo;
	private final String letterName, letterText, footer1, footer2, documentTitle;
	final HeaderedTable infoTemplate, table, totalsTable, retentionBaseTable, retentionRateTable, retentionAmountTable;
	final Template addressTemplate, paymentTemplate;
	final String rectifiedInvoicesLabel, rectificationReasonLabel, notes, totalLabel, earlyPaymentLabel, expensesLabel, invoiceLabel, headerText;
	final boolean withPaymentNote, showReference, showUnits, showPrice, showTaxRate;
	final FontStyle notesFont;
	final MoneyFormat rateFormat = new MoneyFormat(5, 2), amountFormat = new MoneyFormat(13, 2);
	final Rectangle verifactuRect, noTaxAmountBox, taxBaseBox, totalBox;
	final Graphic noTaxBox, taxBox, totalsBox;
	final PageBox blankPage;

	IvaInvoiceLayout(IvaInvoiceDocument invoice, ResultSet format, boolean first) throws SQLException {
		this.first = first;
		Dimension page = PageMetrics.getPageSize();
		int top = mm(format, "F.PAGMARSUP"), left = mm(format, "F.PAGMARIZQ");
		// Margins are read as integers and converted by PageMetrics.toPoints. Width and height are
		// what remains between opposite margins.
		area = new Rectangle(left, top, page.width - left - mm(format, "F.PAGMARDER"), page.height - top - mm(format, "F.PAGMARINF"));
		int w = area.width, h = area.height;
		boolean comma = format.getBoolean("F.COMADECIMAL");
		rateFormat.setDecimalComma(comma);
		amountFormat.setDecimalComma(comma);
		byte[] image = format.getBytes("L.IMAGEN");
		// A null or empty image means no logo, and newPage then leaves the 170 by 70 logo corner
		// blank.
		logo = image == null || image.length == 0 ? null : new Picture(image);
		letterName = format.getString("M.MEMBRETN");
		letterText = format.getString("M.MEMBRETR");
		footer1 = format.getString("F.PIE1");
		footer2 = format.getString("F.PIE2");
		// A title is kept only when XTITULO is set. A null title makes newPage skip it.
		documentTitle = format.getBoolean("F.XTITULO") ? format.getString("F.TITULO") : null;
		rectifiedInvoicesLabel = format.getString("F.RECTIFD");
		rectificationReasonLabel = format.getString("F.RECTIFM");
		notes = format.getString("F.OBSERV");
		totalLabel = format.getString("F.BRUTO");
		earlyPaymentLabel = format.getString("F.DTOPPAG");
		expensesLabel = format.getString("F.GASTOSF");
		invoiceLabel = format.getString("F.FACTURA");
		headerText = format.getString("F.COPIA");
		withPaymentNote = format.getBoolean("F.XFORMAPAGO");
		showReference = format.getBoolean("F.XREFERENCIA");
		showUnits = format.getBoolean("F.XUNIDADES");
		showPrice = format.getBoolean("F.XPRECIO");
		showTaxRate = format.getBoolean("F.XIVAPOR");
		notesFont = fontOf(format.getString("F.FONTOBSERV"));
		// On the first page with VERI*FACTU, a 106-wide QR rectangle sits at the top-right corner.
		// newPage narrows the letterhead by 112 to leave it room.
		verifactuRect = first && invoice.isVeriFactu() ? new Rectangle(w - 106, 0, 106, IvaOutputReport.QR_LABEL_HEIGHT) : null;
		// The address sits in the right half, from y 84 to 160. newPage draws its frame 4 units
		// outside these bounds.
		addressTemplate = new Template(new Rectangle(w / 2 + 4, 84, w / 2 - 8, 76), FontStyle.BODY);

		// The info table starts at 170 on the first page, below the address frame, and at 80 on
		// later pages, below the letterhead.
		int y = first ? 170 : 80;
		infoTemplate = new HeaderedTable(0, y, w, 32, FontStyle.DEFAULT, FontStyle.BOLD);
		infoTemplate.addColumn("FACTURA", format.getString("F.FACTURA"), -1, Alignment.CENTER, VerticalAlign.CENTER);
		infoTemplate.addColumn("FECHA", format.getString("F.FECHA"), -1, Alignment.CENTER, VerticalAlign.CENTER);
		infoTemplate.addColumn("PAGINA", format.getString("F.PAGINA"), -1, Alignment.CENTER, VerticalAlign.CENTER);
		// Without XDNICIF, the DNICIF column is still added but without a title, so the info table
		// always has four columns.
		if (format.getBoolean("F.XDNICIF"))
			infoTemplate.addColumn("DNICIF", format.getString("F.DNICIF"), -1, Alignment.CENTER, VerticalAlign.CENTER);
		else
			infoTemplate.addColumn("DNICIF", FontStyle.DEFAULT);
		infoTemplate.setColumnFormat("FECHA", new DateFormat(format.getString("F.FFECHA"), format.getString("F.LENGUAJE")));
		infoTemplate.layout();

		// The line table starts 42 below the info table, which is 32 high plus a 10 gap, and ends
		// 6 above the totals band. Example: with h 800 on the first page, y is 212 and the height
		// is 800 - 16 - 100 - 44 - 6 - 212 = 422.
		y += 42;
		table = new HeaderedTable(0, y, w, h - FOOTER - TOTALS - PAYMENT - 6 - y, FontStyle.DEFAULT, FontStyle.BOLD);
		if (showReference)
			table.addColumn("REFERENCIA", format.getString("F.REFERENCIA"), "XXXXXXXXXXXX", Alignment.LEFT, VerticalAlign.TOP);
		table.addColumn("TEXTO", format.getString("F.CONCEPTO"), -1, Alignment.LEFT, VerticalAlign.TOP);
		if (showUnits)
			table.addColumn("UNIDADES", format.getString("F.UNIDADES"), new MoneyFormat(9, 2));
		if (showPrice)
			table.addColumn("PRECIO", format.getString("F.PRECIO"), new MoneyFormat(11, 2));
		if (showTaxRate)
			table.addColumn("IVAPOR", format.getString("F.IVAPOR"), rateFormat);
		table.addColumn("IMPORTE", format.getString("F.IMPORTE"), amountFormat);
		// The hidden notes column carries the notes font for the FMT_OBSERV values.
		table.addColumn("FMT_OBSERV", notesFont);
		table.setVisible("FMT_OBSERV", false);
		table.layout();

		int totalsTop = h - FOOTER - TOTALS - PAYMENT;
		// Taxes take 62% of the width. Example: w 500 gives taxWidth 310 and a totals table 302
		// wide at x 4.
		int taxWidth = w * 62 / 100;
		totalsTable = new HeaderedTable(4, totalsTop + 4, taxWidth - 8, TOTALS - 8, FontStyle.DEFAULT, FontStyle.BOLD);
		totalsTable.addColumn("BASE", format.getString("F.BASE"), amountFormat);
		totalsTable.addColumn("IVAPOR", format.getString("F.IVAPOR"), rateFormat);
		totalsTable.addColumn("IVAIMP", format.getString("F.IVAIMP"), amountFormat);
		totalsTable.addColumn("RECPOR", format.getString("F.RECPOR"), rateFormat);
		totalsTable.addColumn("RECIMP", format.getString("F.RECIMP"), amountFormat);
		totalsTable.layout();
		Box totals = new Box(new Rectangle(0, 0, w, h));
		totals.add(new RoundedBox(0, totalsTop, w, TOTALS + PAYMENT, null, PageMetrics.getMidGray()));
		totals.add(totalsTable.createGraphic());
		totalsBox = totals;

		// The right-hand box keeps the rest of the width. With w 500 it starts at x 314 and is 182
		// wide.
		Rectangle right = new Rectangle(taxWidth + 4, totalsTop + 4, w - taxWidth - 8, TOTALS - 8);
		noTaxBox = labelBox(right, format.getString("F.TOTALF"));
		noTaxAmountBox = new Rectangle(right.x, right.y + 24, right.width, right.height - 24);
		Box box = new Box(right);
		// Three retention tables share the right-hand box. The last one takes the remainder of the
		// division, so the widths add up exactly: 182 becomes 60, 60 and 62.
		int third = right.width / 3;
		retentionBaseTable = smallTable(right.x, right.y, third, "RETBASE", format.getString("F.RETBASE"), amountFormat);
		retentionRateTable = smallTable(right.x + third, right.y, third, "RETPOR", format.getString("F.RETPOR"), rateFormat);
		retentionAmountTable = smallTable(right.x + 2 * third, right.y, right.width - 2 * third, "RETIMP", format.getString("F.RETIMP"), amountFormat);
		// Inside the box, the TOTALF and TOTPAG labels sit at offset 40 and split the width in
		// half. taxBaseBox and totalBox use the same halves 56 below the top.
		box.add(new TextBlock2(0, 40, right.width / 2, 14, format.getString("F.TOTALF"), FontStyle.LABEL));
		box.add(new TextBlock2(right.width / 2, 40, right.width - right.width / 2, 14, format.getString("F.TOTPAG"), FontStyle.LABEL));
		taxBox = box;
		taxBaseBox = new Rectangle(right.x, right.y + 56, right.width / 2, right.height - 56);
		totalBox = new Rectangle(right.x + right.width / 2, right.y + 56, right.width - right.width / 2, right.height - 56);

		// The payment form sits below the totals table, in the left 62% of the payment band. Its
		// titles appear only for the enabled flags, in the order they are added.
		paymentTemplate = new Template(new Rectangle(4, totalsTop + TOTALS, taxWidth - 8, PAYMENT - 4), FontStyle.DEFAULT);
		if (format.getBoolean("F.XFORMAPAGO"))
			paymentTemplate.titles.put("FORMAPAGO", format.getString("F.FORMAPAGO"));
		if (format.getBoolean("F.XDFPAGO"))
			paymentTemplate.titles.put("DFPAGO", format.getString("F.DFPAGO"));
		if (format.getBoolean("F.XBANCO"))
			paymentTemplate.titles.put("BANCO", format.getString("F.BANCO"));
		// Duplex formats get an empty page of the printable area.
		blankPage = format.getBoolean("F.DUPLEX") ? new PageBox(area) : null;
	}

	private static int mm(ResultSet format, String column) throws SQLException {
		return PageMetrics.toPoints(format.getInt(column));
	}

	/** El estilo de las observaciones: su tamaño en puntos, o el pequeño. */
	private static FontStyle fontOf(String size) {
		// A null or non-numeric size falls back to the small style. Surrounding spaces are
		// trimmed, so " 9 " gives a 9-point plain font.
		try {
			return FontStyle.latin(Font.PLAIN, Integer.parseInt(size.trim()));
		} catch (NullPointerException | NumberFormatException ex) {
			return FontStyle.SMALL;
		}
	}

	private static Graphic labelBox(Rectangle bounds, String label) {
		Box box = new Box(bounds);
		box.add(new RoundedBox(0, 0, bounds.width, bounds.height, null, PageMetrics.getMidGray()));
		box.add(new TextBlock2(0, 4, bounds.width, 16, label, FontStyle.BOLD));
		return box;
	}

	private static HeaderedTable smallTable(int x, int y, int width, String name, String label, ValueFormat format) {
		// Each retention table is 36 high and holds a single right-aligned column with its label.
		HeaderedTable t = new HeaderedTable(x, y, width, 36, FontStyle.DEFAULT, FontStyle.LABEL);
		t.addColumn(name, label, -1, Alignment.RIGHT, VerticalAlign.CENTER);
		t.setColumnFormat(name, format);
		t.layout();
		return t;
	}

	/** Página con lo fijo del diseño: membrete, marcos de la dirección, los datos y las líneas, y el pie. */
	PageBox newPage() {
		PageBox page = new PageBox(area);
		// The letterhead starts at x 180, past the logo, and loses 112 when there is a QR
		// rectangle. Example: w 500 with a QR gives 500 - 180 - 112 = 208.
		int w = area.width, letterWidth = w - 180 - (verifactuRect != null ? 112 : 0);
		if (logo != null)
			page.add(new AlignedImage(new Rectangle(0, 0, 170, 70), logo));
		TextBlock letter = new TextBlock(new Rectangle(180, 0, letterWidth, 70), FontStyle.BOLD, Alignment.LEFT);
		letter.add(letterName == null ? "" : letterName);
		page.add(letter);
		// The letterhead text lines start 14 below the bold name, inside the same 70-high band.
		TextBlock letterLines = new TextBlock(new Rectangle(180, 14, letterWidth, 56), FontStyle.SMALL, Alignment.LEFT);
		letterLines.add(letterText == null ? "" : letterText);
		page.add(letterLines);
		// Only the first page draws the address frame.
		if (first) {
			Rectangle r = addressTemplate.bounds;
			page.add(new RoundedBox(r.x - 4, r.y - 4, r.width + 8, r.height + 8, null, PageMetrics.getMidGray(), 6, 6));
		}
		if (documentTitle != null)
			page.add(new TextBlock2(0, first ? 110 : 40, w / 2, 30, documentTitle, FontStyle.TITLE));
		page.add(infoTemplate.createGraphic());
		page.add(table.createGraphic());
		// The two footer texts are centred in the bottom FOOTER band. Null footers become empty
		// strings.
		TextBlock foot = new TextBlock(new Rectangle(0, area.height - FOOTER, w, FOOTER), FontStyle.FOOTER, Alignment.CENTER);
		foot.add(footer1 == null ? "" : footer1);
		foot.add(footer2 == null ? "" : footer2);
		page.add(foot);
		return page;
	}
}
