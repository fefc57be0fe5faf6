package accounting;

import lib.util.CurrentSupplier;

/** Enlaces y campos comunes de los formularios de registros. */
public final class Forms {

	private Forms() {
	}

	/** El nombre del código en su tabla: el de contacto para clientes, proveedores, acreedores y bancos. */
	public static void linkName(PanelBase editor, CurrentSupplier code, CurrentSupplier name, String table) {
		if (table.matches("CLIENTES|PROVEEDORES|ACREEDORES|BANCOS"))
			BankLookup.bind(editor, code, name, table);
		else
			editor.addLookup(code, name, table, null);
	}

	public static NifTypeField createNifTypeField() {
		return new NifTypeField();
	}
}
