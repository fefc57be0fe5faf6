/*
 * Action that takes a selected record, asks where to save a direct-debit file named after its
 * CODIGO, and starts DirectDebitFile on the chosen file.
 */
package accounting;

public class DirectDebitFileExport extends BaseAction {

	AccountingParams accounting;

	public DirectDebitFileExport(AppContext app, AccountingParams accounting) {
		super(app, "Pagos Domiciliados a Disco");
		this.accounting = accounting;
	}

	@Override
	public void configure(Record record) {
		Integer code = (Integer)record.get("CODIGO");
		FileSaveDialog export = new FileSaveDialog();
		export.setTitle("Pagos Domiciliados a Disco");
		// For example, code 15 suggests "Pagos-15.c68".
		export.setFileName("Pagos-"+code+".c68");
		if (export.showSaveDialog(getApp())) {
			new DirectDebitFile(this, code, export.getFile());
		}
	}

}
