/*
 * Edits classification types for one party kind: ACREEDORES, CLIENTES or PROVEEDORES. Table names,
 * singular names and titles are all derived from that string. The editor is built first, then the
 * detail panel that uses it as master, then the layout joining them.
 */
package accounting;

public class ClassificationTypesWindow extends BaseFrame {

	ClassificationEditor clasificacion;
	ClassificationTypesPanel tipoDetalle;

	public ClassificationTypesWindow(AppContext context, String s, AccountingParams table) {
		super(context);
		setResizable(true);

		clasificacion = new ClassificationEditor(this, s);
		tipoDetalle = new ClassificationTypesPanel(this, s);

		// Layout is built only after both parts exist, since the editor's panel embeds
		// tipoDetalle.
		clasificacion.createPanel(s);
	}

	public static ListDefinition list(AppContext context, String s, AccountingParams table) {
		return new ListDefinition(context, titleFor(s), tiposTableName(s), -10, 40);
	}

	static String tiposTableName(String s) {
		// For example, PROVEEDORES gives TIPOSPRO. Any string shorter than three characters fails
		// in substring.
		return "TIPOS" + s.substring(0, 3);
	}

	static String suffixedTableName(String s) {
		return s.substring(0, 3) + "TIPOS";
	}

	static String singularName(String s) {
		if (s.equals("ACREEDORES")) {
			return "ACREEDOR";
		} else if (s.equals("CLIENTES")) {
			return "CLIENTE";
		} else if (s.equals("PROVEEDORES")) {
			return "PROVEEDOR";
		}
		// Any other value, including different casing, raises AssertionError, so the detail panel
		// cannot be built for it.
		throw new AssertionError();
	}

	static String singularLowerName(String s) {
		return singularName(s).toLowerCase();
	}

	static String titleFor(String s) {
		return "Tipos de clasificación de " + s.toLowerCase();
	}

}
