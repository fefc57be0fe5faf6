/*
 * Edits company groups stored in GEMPRESAS: a four-digit numeric code and a name are bound to
 * CODIGO and NOMBRE, the list is sorted by code, and buildPanel stacks these fields above a panel
 * supplied by the parent window.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;

class CompanyGroupForm extends PanelBaseAlt {

	// Campos

	private TextField codeField;
	private TextField nameField;
	final CompanyGroupsWindow parent;

	// Construye el formulario.

	CompanyGroupForm(CompanyGroupsWindow parent) {
		super(parent, "GEMPRESAS", "Grupos de empresas");

		this.parent = parent;
		codeField = new NumberField(4);
		nameField = new TextField(30);
		buildForm();

	}

	// Inicializa el formulario.

	private void buildForm() {

		Record record = getRecord();
		record.bind("CODIGO", codeField);
		record.bind("NOMBRE", nameField);

		setSortField("CODIGO");
		setListFields("CODIGO,NOMBRE");

	}

	/** Construye el panel. */
	final void buildPanel() {

		FormPanel2 fld = new FormPanel2();
		fld.setBorder(new SectionBorder());
		fld.addRow("Código:", codeField);
		fld.addRow("  Nombre:", nameField);
		fld.setIcon(Icons.TITLE);
		parent.setFocusOrder(new JComponent[]{nameField});

		getMainPanel().add(fld, BorderLayout.NORTH);
		// The centre of the form is filled by a panel the parent window creates, so it sits below
		// the code and name rows.
		getMainPanel().add(parent.companiesPanel.createPanel(),
			BorderLayout.CENTER);

	}

}
