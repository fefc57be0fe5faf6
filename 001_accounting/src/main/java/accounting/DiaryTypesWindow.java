/*
 * Hosts a single diary type editor and defines the TDIARIOS list used to pick diary types.
 */
package accounting;

public class DiaryTypesWindow extends BaseFrame {

	public DiaryTypesWindow(AppContext context) {
		super(context);

		new DiaryTypeEditor(this);
	}

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Tipos de diario", "TDIARIOS", 2, 30);
	}

}
