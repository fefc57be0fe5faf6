/*
 * Edits RECIBOS rows, of which only the number, collection, issue date and format are stored. The
 * client, due date, document and amount are read-only: the collection number is looked up in
 * COBROS, and that lookup's client is joined to CONTACTOS, limited to type 'C', for the name. A
 * new receipt's number defaults to one above the highest stored number, and list builds the browse
 * list through a join to COBROS.
 */
package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.ConstantValue;
import lib.util.CurrentSupplier;
import lib.util.XDate;

/**
 * Recibos (RECIBOS): el número, el cobro que documenta (con su cliente, vencimiento, documento e importe), la fecha
 * de expedición y el formato de impresión. Un recibo nuevo toma el número siguiente al último.
 */
public class ReceiptsForm extends BaseFrame {

	public ReceiptsForm(AppContext app, AccountingParams params) {
		super(app);
		setResizable(true);
		PanelBaseAlt editor = new PanelBaseAlt(this, "RECIBOS", "Recibos");
		NumberField code = new NumberField(6, false), collection = new NumberField(6, false), format = new NumberField(2);
		// The client field's width comes from the accounting params, the same width used for the
		// client column in list.
		TextField client = new NumberField(params.getAdjustedLevel()), clientName = new TextField(35), document = new TextField(20),
				formatName = new TextField(30);
		DateField date = new DateField(), dueDate = new DateField();
		AmountField amount = new AmountField(9, 2);
		Record record = editor.getRecord();
		record.bind("CODIGO", code);
		record.bind("COBRO", collection);
		record.bind("FECHA", date);
		record.bind("FORMATO", format);
		editor.setKeyFields("CODIGO");
		// Receipts can be searched by their own number or by the collection they document.
		editor.addSearchFields("CODIGO,COBRO");
		editor.setRequired(collection, "Cobro");
		editor.setRequired(date, "Fecha de expedición");
		editor.setDefault(date, XDate.CURRENT);
		// The cast passes nextNumber as a CurrentSupplier rather than as a fixed value computed
		// here.
		editor.setDefault(code, (CurrentSupplier) () -> nextNumber());
		// The lookup on the collection fills these fields from COBROS, with COBROS.CODIGO matched
		// to the collection field.
		Record bill = new Record();
		bill.put("CODIGO", collection);
		bill.put("CLIENTE", client);
		bill.put("FECHAVEN", dueDate);
		bill.put("DOCUMENTO", document);
		bill.put("IMPORTE", amount);
		editor.addLookup("CODIGO", bill, "COBROS", "Cobro");
		Record contact = new Record();
		// The constant type 'C' together with the client filled by the collection lookup forms the
		// CONTACTOS key, so only client contacts supply the name.
		contact.put("TIPO", new ConstantValue("C"));
		contact.put("CODIGO", client);
		contact.put("NOMBREF", clientName);
		editor.addJoin("TIPO,CODIGO", contact, "CONTACTOS");
		editor.addCodeLookup(format, formatName, "FORRECIBOS", "Formato");
		// These fields show looked-up data and are not stored in RECIBOS, so they cannot be
		// edited.
		for (TextField shown : new TextField[] {client, clientName, document, formatName, dueDate, amount})
			shown.setEnabled(false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Número:", code);
		form.addRow("Cobro:", collection, " Vencimiento:", dueDate, " Importe:", amount);
		form.addRow("Cliente:", client, clientName);
		form.addRow("Documento:", document);
		form.addRow("Fecha de expedición:", date);
		form.addRow("Formato:", format, formatName);
		editor.getPanel().add(form);
	}

	/** Número del recibo siguiente al último. */
	private Integer nextNumber() {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(CODIGO) FROM RECIBOS")) {
			rs.next();
			// MAX over an empty table yields NULL, giving 1; with 57 as the highest number the
			// next is 58.
			return rs.getObject(1) == null ? 1 : rs.getInt(1) + 1;
		}
		catch (SQLException e) {
			// Rethrows the SQLException unchecked, since the supplier's method cannot declare it.
			throw lombok.Lombok.sneakyThrow(e);
		}
	}

	public static ListDefinition list(AppContext app, AccountingParams params) {
		ListDefinition list = new ListDefinition(app, "Recibos", "RECIBOS", "CODIGO");
		list.addNumberColumn("CODIGO", "Número", 6, "CODIGO");
		list.addDateColumn("FECHA", "Expedición", null);
		list.addNumberColumn("COBRO", "Cobro", 6, "COBRO,CODIGO");
		// Joins COBRO to COBROS.CODIGO so the COBROS columns below can be listed.
		list.addJoin("COBRO", "CODIGO", "COBROS");
		list.addNumberColumn("COBROS.CLIENTE", "Cliente", params.getAdjustedLevel(), null);
		list.addDateColumn("COBROS.FECHAVEN", "Vencimiento", null);
		list.getColumns().addNumberColumn("COBROS.IMPORTE", "Importe", 9, 2);
		return list;
	}
}
