/*
 * Edits the PARINVEN configuration record: the level of the accounts in the accounting inventory
 * (NIVEL), which is required and shown in its own "Inventario contable" section.
 */
package accounting;

import java.awt.BorderLayout;

/** Configuración del inventario (PARINVEN, la fila 1): el nivel de las cuentas del inventario contable. */
public class InventoryConfigForm extends BaseFrame {

	public InventoryConfigForm(AppContext context) {
		super(context);
		ConfigPanelBase editor = new ConfigPanelBase(this, "PARINVEN", "Configuración del inventario");
		NumberField level = new NumberField(2, false);
		editor.addCodeField("CODIGO");
		editor.getRecord().bind("NIVEL", level);
		editor.setRequired(level, "Nivel");
		// A new record starts at level 3.
		editor.setDefault(level, 3);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder("Inventario contable"));
		form.addRow("Nivel de las cuentas:", level);
		setFocusComponents(level);
		editor.getPanel().add(form, BorderLayout.NORTH);
	}
}
