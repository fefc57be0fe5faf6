/*
 * Edits one classification record, a code and a name, in a table chosen by the party kind string.
 * It also lays out the master form above the owner's detail list of types.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;

class ClassificationEditor extends PanelBaseAlt {

	private TextField codigo = new TextField(10);
	private TextField nombre = new TextField(40);

	final ClassificationTypesWindow owner;

	ClassificationEditor(ClassificationTypesWindow owner, String s) {
		// The table name takes the first three letters of s, so CLIENTES gives TIPOSCLI. The title
		// for the same value is "Tipos de clasificación de clientes".
		super(owner, ClassificationTypesWindow.tiposTableName(s), ClassificationTypesWindow.titleFor(s));
		this.owner = owner;
		setBrowseEnabled(true);

		initLayout();
	}

	private void initLayout() {
		Record rec = getRecord();
		rec.bind("CODIGO", codigo);
		rec.bind("NOMBRE", nombre);

		setKeyFields("CODIGO");
		addSearchFields("CODIGO,NOMBRE");

		setLookupField(nombre, "Nombre");
	}

	/**
	 * Must run after the owner has created tipoDetalle, because this panel embeds that list in its
	 * center. The window constructor calls it last.
	 */
	void createPanel(String s) {
		GridPanel grid = new GridPanel();
		grid.setBorder(new SectionBorder());
		grid.addRow("Código:", codigo);
		grid.addRowWithExtra("Nombre de la clasificación:", nombre, new JLabel(Icons.HINT));
		// Focus starts on the name field because the code is the key.
		owner.setFocusComponents(new JComponent[] { nombre });

		Container container = getPanel();
		container.add(grid, BorderLayout.NORTH);
		container.add(owner.tipoDetalle.createPanel(s), BorderLayout.CENTER);
	}

}
