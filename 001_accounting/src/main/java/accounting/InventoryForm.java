/*
 * Master-detail editor for inventories. The INVENCAB panel holds the code, the name and an account
 * looked up in CUENTAS, whose name is shown read-only. The INVENLIN browser holds the inventory's
 * numbered lines, is tied to the panel through setMaster, and sits inside the panel's form with
 * its own fields at the bottom. list builds the pick list of inventories with their account.
 */
package accounting;

import java.awt.BorderLayout;

/**
 * Inventarios (INVENCAB: código, nombre y la cuenta cuyo saldo valoran) con sus líneas (INVENLIN: descripción,
 * cantidad y precio). Los imprimen el inventario contable y su comprobación con el saldo de la cuenta.
 */
public class InventoryForm extends BaseFrame {

	public InventoryForm(AppContext context, AccountingParams config) {
		super(context);
		setResizable(true);
		PanelBaseAlt inventory = new PanelBaseAlt(this, "INVENCAB", "Inventarios");
		Browser lines = new Browser(this, "INVENLIN", "Líneas del inventario");
		// The account field's width follows the configured account length, as does the account
		// column in list.
		TextField account = new TextField(config.getAccountLength()), accountName = new TextField(30);
		FormPanel2 form = inventory.addCodeAndName(new NumberField(4, false), new TextField(40), lines.getPanel());
		inventory.getRecord().bind("CUENTA", account);
		inventory.addCodeLookup(account, accountName, "CUENTAS", "Cuenta");
		accountName.setEnabled(false);
		form.addCodeRow("Cuenta:", account, accountName);
		NumberField line = new NumberField(4, false);
		TextField name = new TextField(40);
		DecimalField quantity = new DecimalField(9, 3), price = new DecimalField(11, 4);
		// CODIGO is a record column with no visible field. Together with LINEA it forms the line
		// key set below.
		lines.getRecord().addColumn("CODIGO");
		lines.getRecord().bind("LINEA", line);
		lines.getRecord().bind("NOMBRE", name);
		lines.getRecord().bind("CANTIDAD", quantity);
		lines.getRecord().bind("PRECIO", price);
		lines.setKeyFields("CODIGO,LINEA");
		lines.setMaster(inventory);
		lines.setRequired(name, "Descripción");
		// Quantity defaults to one, the same value InventoryImport stores for an empty quantity.
		// Description and price must be filled in.
		lines.setDefault(quantity, Numbers.ONE);
		lines.setRequired(price, "Precio");
		ColumnSet list = lines.createColumns(8);
		list.addNumberColumn("LINEA", "Línea", 4);
		list.addTextColumn("NOMBRE", "Descripción", 40);
		list.addNumberColumn("CANTIDAD", "Cantidad", 10, 3);
		list.addNumberColumn("PRECIO", "Precio", 12, 4);
		FormPanel2 fields = new FormPanel2();
		fields.addRow("Línea:", line, "Descripción:", name);
		fields.addRow("Cantidad:", quantity, "Precio:", price);
		lines.getPanel().add(fields, BorderLayout.SOUTH);
		lines.getPanel().setBorder(new SectionBorder("Líneas"));
		setTitle("Inventarios");
	}

	/**
	 * The code width 4 and name width 40 match the editor's code and name fields.
	 */
	public static ListDefinition list(AppContext context, AccountingParams config) {
		ListDefinition list = new ListDefinition(context, "Inventarios", "INVENCAB", 4, 40);
		list.addColumn("CUENTA", "Cuenta", config.getAccountLength());
		return list;
	}
}
