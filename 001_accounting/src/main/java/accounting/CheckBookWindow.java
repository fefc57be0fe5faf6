/*
 * Builds the cheque and promissory note window: a TALONARIO form, plus a client-collections
 * browser (COBROSTAL) keyed by the talon's four key columns and a collection code, with the form
 * as its master. It also builds the supplier-payments browser, then lays out the form once both
 * browsers exist. The static list defines the search list over the same key.
 */
package accounting;

/**
 * Ventana de cheques y pagarés (TALONARIO): el cheque o pagaré y lo que paga según su sujeto: cobros de un
 * cliente (COBROSTAL) o pagos a un proveedor o acreedor (PAGOSTAL).
 */
public class CheckBookWindow extends BaseFrame {
	final AccountingParams config;
	final CheckBookForm mainForm;
	final Browser clientPayments;
	final PaymentsBrowser supplierPayments;

	public CheckBookWindow(AppContext app, AccountingParams config) {
		super(app);
		this.config = config;
		setResizable(true);
		mainForm = new CheckBookForm(this);
		clientPayments = new Browser(this, "COBROSTAL", null);
		Record link = clientPayments.getRecord();
		// The record gets the same five columns named in setKeyFields below.
		for (String column : new String[] {"TIPO", "BANCO", "SERIE", "NUMERO", "COBRO"})
			link.addColumn(column);
		clientPayments.setKeyFields("TIPO,BANCO,SERIE,NUMERO,COBRO");
		clientPayments.setMaster(mainForm);
		// Insert, edit and delete are all off, so the browser only shows links.
		clientPayments.setInsertAllowed(false);
		clientPayments.setEditable(false);
		clientPayments.setDeletable(false);
		ColumnSet columns = clientPayments.createColumns(5);
		// The COBRO code joins COBROS.CODIGO, which supplies the three COBROS columns below.
		columns.addJoin("COBRO", "CODIGO", "COBROS");
		columns.addDateColumn("COBROS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,COBRO");
		columns.addTextColumn("COBROS.DOCUMENTO", "Documento", 20);
		columns.addNumberColumn("COBROS.IMPORTE", "Importe", 9, 2);
		supplierPayments = new PaymentsBrowser(this);
		mainForm.buildLayout();
	}

	public static ListDefinition list(AppContext app, AccountingParams config) {
		ListDefinition list = new ListDefinition(app, "Cheques y pagarés", "TALONARIO", "TIPO,BANCO,SERIE,NUMERO");
		list.addCharColumn("TIPO", "T", 1, "TIPO,BANCO,SERIE,NUMERO");
		list.addNumberColumn("BANCO", "Banco", config.getAdjustedLevel(), "TIPO,BANCO,SERIE,NUMERO");
		list.addCharColumn("SERIE", "Serie", 4, "TIPO,BANCO,SERIE,NUMERO");
		list.addNumberColumn("NUMERO", "Número", 8, "TIPO,BANCO,SERIE,NUMERO");
		list.addDateColumn("FECHAVEN", "Vencimiento", "TIPO,BANCO,FECHAVEN");
		list.getColumns().addNumberColumn("IMPORTE", "Importe", 9, 2);
		return list;
	}
}
