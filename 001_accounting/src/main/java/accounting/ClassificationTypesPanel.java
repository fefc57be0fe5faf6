/*
 * Lists the type rows that belong to the classification being edited, using a table named from the
 * party kind. Each row is keyed by TIPO plus the singular code column and shown read-only. A code
 * field and a name field below the table are linked through BankLookup.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClassificationTypesPanel extends Browser {

	private TextField codigo = new NumberField(6);
	private TextField nombre = new TextField(40);

	final ClassificationTypesWindow owner;

	ClassificationTypesPanel(ClassificationTypesWindow owner, String s) {
		// For s = CLIENTES the table is CLITIPOS, the reverse of the editor's TIPOSCLI.
		super(owner, ClassificationTypesWindow.suffixedTableName(s), null);
		this.owner = owner;

		initLayout(s);
		initColumns(s);
	}

	private void initLayout(String s) {
		String singular = ClassificationTypesWindow.singularName(s);

		Record rec = getRecord();
		// TIPO is added as a plain, unbound field. With the singular column it forms the key, for
		// example TIPO,CLIENTE.
		rec.addField("TIPO");
		rec.bind(singular, codigo);

		setKeyFields("TIPO," + singular);
		setEditable(false);

		// owner.clasificacion must already exist here, which holds because the window builds the
		// editor before this panel.
		setMaster(owner.clasificacion);

		// nombre is never bound to the record, so its column comes from this lookup setup and is
		// read back through columnName(nombre).
		BankLookup.attach(this, codigo, nombre, s, ClassificationTypesWindow.singularLowerName(s));
	}

	private void initColumns(String s) {
		String singular = ClassificationTypesWindow.singularName(s);

		ColumnSet columns = createColumns(9);
		columns.addHiddenColumn("TIPO");
		columns.addNumberColumn(singular, " Código ", 6, "TIPO," + singular);
		columns.addColumn(columnName(nombre), "Nombre del " + ClassificationTypesWindow.singularLowerName(s), 40);
	}

	JComponent createPanel(String s) {
		GridPanel grid = new GridPanel();
		grid.setBorder(new SectionBorder());
		grid.addRow("Código:", codigo);
		grid.addRowWithExtra("Nombre del " + ClassificationTypesWindow.singularLowerName(s) + ":", nombre,
				new JLabel(Icons.HINT));
		// Focus starts on the code field, since the name is filled by lookup.
		owner.setFocusComponents(new JComponent[] { codigo });

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.CENTER);
		panel.add(grid, BorderLayout.SOUTH);
		return panel;
	}

}
