/*
 * Builds a resizable dialog that lists amortization rows by type and code, and stores its grid on
 * the parent module. reload resets and refreshes that grid, and accept opens the module's factor
 * update dialog.
 */
package accounting;

class AmortizationListDialog extends ActionDialog {

	// Módulo principal

	final AmortizationFactorModule parent;

	// Constructor

	AmortizationListDialog(AmortizationFactorModule parent) {
		super(parent);
		this.parent = parent;
		setResizable(true);

		// The grid is also assigned to parent.grid, so reload and any other code that uses the
		// module reach this same list.
		ListConfig grid = parent.grid = new ListConfig(9, getConnection(), "AMORTIZ", "TIPO,CODIGO", true);
		grid.addField("TIPO", "T", 2, "TIPO,CODIGO");
		grid.addField("CODIGO", " Código ", parent.config.getAdjustedLevel(), "TIPO,CODIGO");
		grid.addColumn("NOMBRE", "Nombre", 40);
		grid.setJoin("AMORTIZ_SELECT (TIPO,CODIGO) A");
		grid.addDisplayField("A.FECHAPFIN", "Fecha fin");
		grid.addField("FACTOR", " Factor ", 3, 2);
		grid.finish();
		grid.setFilter("A.METODO=1 AND A.FECHAFIN=NULL");
		getContentPane().add(grid);

	}

	// Prepara el listado.

	@Override
	public void reload() {

		// Gives the grid a fresh key record holding only TIPO and CODIGO and sets mode 2 before
		// the base reload, then refreshes the list after it.
		Record rec = new Record("TIPO", "CODIGO");
		parent.grid.setKeyRecord(rec);
		parent.grid.setMode(2);
		super.reload();
		parent.grid.refreshList();

	}

	// Muestra el diálogo.

	@Override
	public void accept() {

		// The dialog is created on the first accept and kept on the parent, so later accepts
		// reopen the same instance.
		if (parent.factorDialog == null) {
			parent.factorDialog = new FactorUpdateDialog(parent, getApp());
		}

		parent.factorDialog.open();

	}

}
