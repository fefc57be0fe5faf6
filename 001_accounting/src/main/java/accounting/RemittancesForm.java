/*
 * Builds a window for browsing remittances. A PanelBaseAlt editor binds the header fields to
 * REMESAS columns and joins the bank name from CONTACTOS. Below it, a view-only Browser over
 * COBROSREM is linked to the editor as its master and shows columns joined from COBROS for each
 * bill. The editor's overrides send deletion to a stored procedure, open the action menu and run
 * the print report. chooseAction applies the chosen menu item to the selected bill and reloads the
 * editor; list builds the search list for the same table.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ConstantValue;
import lib.util.XArray;

/**
 * Remesas de cobros (REMESAS), que hace la realización de remesas: su banco, tipo, total y asiento, con la lista de
 * sus efectos (COBROSREM). Se borran con CALL REMESAS_DELETE; el menú da por cobrado o por impagado el efecto
 * elegido en la fecha indicada (o en su vencimiento) con REMESAS_EF_ALCOBRO y REMESAS_EF_IMPREC, y escribe el
 * archivo SEPA (RemesasDisco); se imprime con el informe REMESAS.
 */
public class RemittancesForm extends BaseFrame {

	/**
	 * These labels are also the action keys: chooseAction compares the menu's choice with these
	 * same constants.
	 */
	static final String COLLECTED = "Efecto cobrado", UNPAID = "Efecto impagado", FILE = "Remesa a disco (SEPA)";
	final PanelBaseAlt editor;
	final Browser bills;
	/**
	 * Optional date for the bill actions; when it is empty, chooseAction uses the selected bill's
	 * due date.
	 */
	final DateField billDate = new DateField();

	public RemittancesForm(AppContext app, AccountingParams params) {
		super(app);
		setResizable(true);
		editor = new PanelBaseAlt(this, "REMESAS", "Remesas") {
			@Override
			public void deleteRecord() throws SQLException {
				// The key is read from the original record, and the deletion runs through the
				// procedure rather than as a plain row delete.
				CollectionsRunAction.call(getConnection(), "CALL REMESAS_DELETE (?)", getOriginal().get("CODIGO"));
			}

			@Override
			public void extraAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
					SocketException {
				PopupMenu menu = new PopupMenu(RemittancesForm.this, "Remesas - Menú");
				for (String item : new String[] {COLLECTED, UNPAID, FILE})
					menu.addItem(item);
				// The choice is passed on as returned; a value that matches none of the three
				// constants does nothing in chooseAction.
				chooseAction(menu.choose());
			}

			@Override
			public void print() {
				getApp().runReport("REMESAS", getRecord());
			}
		};
		NumberField code = new NumberField(6, false), entry = new NumberField(6), bank = new NumberField(params.getAdjustedLevel());
		TextField bankName = new TextField(35);
		DateField date = new DateField();
		ComboField type = new ComboField(false);
		type.addItem("Al cobro", "C");
		type.addItem("Al descuento", "D");
		AmountField total = new AmountField(11, 2);
		CheckBox posted = new CheckBox("Contabilizada");
		Record record = editor.getRecord();
		record.bind("CODIGO", code);
		record.bind("FECHA", date);
		record.bind("BANCO", bank);
		record.bind("TIPO", type);
		record.bind("TOTALC", total);
		record.bind("ASIENTO", entry);
		record.bind("CONTABLE", posted);
		editor.setKeyFields("CODIGO");
		editor.addSearchFields("CODIGO,FECHA");
		// Rows can't be inserted or edited in this form; the only changes it makes go through the
		// procedure calls in this class.
		editor.setInsertable(false);
		editor.setEditable(false);
		editor.setPrintEnabled(true);
		Record contact = new Record();
		// The constant "B" fixes TIPO, so the join on TIPO,CODIGO looks up the contact whose code
		// is the BANCO value.
		contact.put("TIPO", new ConstantValue("B"));
		contact.put("CODIGO", bank);
		contact.put("NOMBREF", bankName);
		editor.addJoin("TIPO,CODIGO", contact, "CONTACTOS");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Remesa:", code, " Fecha:", date, " Tipo:", type);
		form.addRow("Banco:", bank, bankName);
		form.addRow("Total:", total, " Asiento:", entry, posted);
		editor.getPanel().add(form, java.awt.BorderLayout.NORTH);

		bills = new Browser(this, "COBROSREM", null);
		bills.getRecord().addColumn("REMESA");
		bills.getRecord().addColumn("COBRO");
		bills.getRecord().addColumn("FECHAVEN");
		bills.setKeyFields("REMESA,COBRO");
		bills.setMaster(editor);
		bills.setViewOnly(true);
		ColumnSet columns = bills.createColumns(8);
		columns.addNumberColumn("COBRO", "Cobro", 6);
		columns.addDateColumn("FECHAVEN", "Vencimiento");
		// Joins COBRO to COBROS.CODIGO, so the COBROS.* columns below show data of the collection
		// behind each bill.
		columns.addJoin("COBRO", "CODIGO", "COBROS");
		columns.addNumberColumn("COBROS.CLIENTE", "Cliente", params.getAdjustedLevel());
		columns.addTextColumn("COBROS.DOCUMENTO", "Documento", 15);
		columns.addDecimalColumn("COBROS.IMPORTE", "Importe", 9, 2);
		columns.addTextColumn("COBROS.SITUACION", "S", 1);
		FormPanel2 dates = new FormPanel2();
		dates.addRow("Fecha del cobro o del impagado (si no, el vencimiento):", billDate);
		bills.getPanel().add(dates, java.awt.BorderLayout.SOUTH);
		editor.getPanel().add(bills.getPanel(), java.awt.BorderLayout.CENTER);
	}

	/** Realiza la acción del menú elegida sobre el efecto elegido de la lista. */
	void chooseAction(Object action) {
		try {
			if (FILE.equals(action))
				getApp().getProcess("RemesasDisco").configure(editor.getRecord());
			else if (COLLECTED.equals(action) || UNPAID.equals(action)) {
				// A new (unsaved) row in the bill list means that no existing bill is selected.
				if (bills.isNew())
					throw new ValidationException("No se ha elegido ningún efecto de la remesa.");
				Record bill = bills.getRecord();
				// Both procedures take the remittance, a date and an array of bills; here the
				// array holds only the selected bill. For example, with billDate empty, a bill due
				// on its FECHAVEN date is marked on that date.
				CollectionsRunAction.call(getConnection(), COLLECTED.equals(action) ? "CALL REMESAS_EF_ALCOBRO (?,?,?)" : "CALL REMESAS_EF_IMPREC (?,?,?)",
						bill.get("REMESA"), billDate.getValue() != null ? billDate.getValue() : bill.get("FECHAVEN"), XArray.valueOf(bill.get("COBRO")));
				// Reloads the editor so the list shows the bill's new situation.
				editor.load();
			}
		}
		catch (Exception e) {
			// Any failure, checked or not, is rethrown unchanged without being declared.
			throw lombok.Lombok.sneakyThrow(e);
		}
	}

	public static ListDefinition list(AppContext app, AccountingParams params) {
		ListDefinition list = new ListDefinition(app, "Remesas", "REMESAS", "CODIGO");
		list.addNumberColumn("CODIGO", "Remesa", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		list.addNumberColumn("BANCO", "Banco", params.getAdjustedLevel(), null);
		// The literal 'B' is paired with TIPO, as in the form's own contact join.
		list.addJoin("'B',BANCO", "TIPO,CODIGO", "CONTACTOS");
		list.addTextColumn("CONTACTOS.NOMBREF", "Nombre", 25);
		list.addTextColumn("TIPO", "T", 1);
		list.getColumns().addNumberColumn("TOTALC", "Total", 11, 2);
		return list;
	}
}
