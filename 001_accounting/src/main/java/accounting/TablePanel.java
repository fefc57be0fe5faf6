package accounting;

import java.awt.BorderLayout;

/** Lista de las bases de datos de empresas y ejercicios (BDDATOS) de la ventana de accesos. */
class TablePanel extends Browser {
	final NumberField companyField = new NumberField(4);
	final NumberField yearField = new NumberField(4);
	private final DatabaseFrame owner;
	private boolean laidOut;

	TablePanel(DatabaseFrame owner) {
		super(owner, "BDDATOS", "Bases de datos");
		this.owner = owner;
		Record record = getRecord();
		record.bind("EMPRESA", companyField);
		record.bind("ANYO", yearField);
		setKeyFields("EMPRESA,ANYO");
		setInsertAllowed(false);
		setEditable(false);
		ColumnSet columns = createColumns(8);
		columns.addNumberColumn("EMPRESA", "", 4, "EMPRESA,ANYO");
		columns.addJoin("EMPRESA", "CODIGO", "EMPRESAS E");
		columns.addColumn("E.NOMBRE", "Empresa", 40);
		columns.addNumberColumn("ANYO", "Año", 4, "ANYO,EMPRESA");
	}

	/** Lee las bases de datos y muestra los accesos de la primera. */
	void refresh() {
		if (!laidOut)
			getPanel().add(owner.actionPanel.buildPanel(), BorderLayout.SOUTH);
		laidOut = true;
		reloadList();
	}
}
