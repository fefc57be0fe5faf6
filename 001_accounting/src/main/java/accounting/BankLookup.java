package accounting;

import lib.util.ConstantValue;
import lib.util.CurrentSupplier;

/**
 * Campos de código y nombre de un contacto (cliente, proveedor, acreedor o banco): el nombre es el
 * NOMBREF de CONTACTOS con el tipo de la tabla del contacto.
 */
public final class BankLookup {

	private BankLookup() {
	}

	/** Tipo de contacto de la tabla (CLIENTES, PROVEEDORES, ACREEDORES, BANCOS). */
	static String typeOf(String table) {
		switch (table) {
			case "CLIENTES": return "C";
			case "PROVEEDORES": return "P";
			case "ACREEDORES": return "A";
			case "BANCOS": return "B";
			default: throw new IllegalArgumentException(table);
		}
	}

	static Record contact(String table, CurrentSupplier code, CurrentSupplier name) {
		Record fields = new Record();
		fields.put("TIPO", new ConstantValue(typeOf(table)));
		fields.put("CODIGO", code);
		fields.put("NOMBREF", name);
		return fields;
	}

	public static void attach(PanelBase editor, CurrentSupplier code, CurrentSupplier name, String table, String label) {
		editor.addLookup("TIPO,CODIGO", contact(table, code, name), "CONTACTOS", label);
	}

	public static void bind(PanelBase editor, CurrentSupplier code, CurrentSupplier name, String table) {
		attach(editor, code, name, table, table.toLowerCase());
	}

	public static void addLookup(ActionDialog form, CurrentSupplier code, CurrentSupplier name, String table, String label) {
		form.addLookup("TIPO,CODIGO", contact(table, code, name), "CONTACTOS", label);
	}

	public static void addLookup(FilterPanel form, CurrentSupplier code, CurrentSupplier name, String table, String label) {
		form.addLookup("TIPO,CODIGO", contact(table, code, name), "CONTACTOS", label);
	}

	/** Lista de los contactos del tipo de la tabla (todos, por tipo y código, si la tabla es null). */
	public static ListDefinition list(AppContext app, AccountingParams params, String table) {
		ListDefinition list = new ListDefinition(app, table == null ? "Contactos" : "Contactos: " + table.toLowerCase(),
			"CONTACTOS", "TIPO,CODIGO", 1);
		if (table == null)
			list.addCharColumn("TIPO", "T", 1, "TIPO,CODIGO");
		else
			list.getColumns().setFilter("TIPO='" + typeOf(table) + "'");
		list.addNumberColumn("CODIGO", " Código ", params.getAdjustedLevel(), "TIPO,CODIGO");
		list.addTextColumn("NOMBREF", "Nombre", 40, "TIPO,NOMBREF,CODIGO");
		return list;
	}
}
