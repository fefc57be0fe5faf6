/*
 * Lists, read-only, the invoices in the send selected on the owner's send panel. Each row is keyed
 * by send, year, series and number. When the sales module is present, a join to VENFACTURAS reads
 * the invoice date into fechaEnvio. refreshData uses that date to open the row either as a sales
 * invoice or as an IVAREP document.
 */
package accounting;

import lib.util.ValueHolder;

class InvoiceSendList extends Browser implements ReportContext {

	private ValueHolder fechaEnvio = new ValueHolder();

	final TicketBaiSubmissionWindow owner;

	InvoiceSendList(TicketBaiSubmissionWindow owner, String code, String title) {
		super(owner, code, title);
		this.owner = owner;

		setInsertEnabled(false);
		setUpdateEnabled(false);
		setDeleteEnabled(false);
		setViewOnly(true);

		initTableLayout();
		buildColumns();
	}

	private void initTableLayout() {
		Record rec = getRecord();
		rec.addField("ENVIO");
		rec.addField("ANYO");
		rec.addField("SERIE");
		rec.addField("NUMERO");
		setKeyFields("ENVIO,ANYO,SERIE,NUMERO");
		// Tying the list to the owner's send panel makes the rows follow whichever send is
		// selected there.
		setMaster(owner.sendPanel);

		if (AccountingParams.hasSalesModule()) {
			Record facturaRec = new Record();
			facturaRec.bind("ANYO", getRecord().getField("ANYO"));
			facturaRec.bind("SERIE", getRecord().getField("SERIE"));
			facturaRec.bind("NUMERO", getRecord().getField("NUMERO"));
			// fechaEnvio stays null when the sales module is absent or no VENFACTURAS row matches.
			facturaRec.bind("FECHA", fechaEnvio);
			addJoin("ANYO,SERIE,NUMERO", facturaRec, "VENFACTURAS");
		}
	}

	protected ColumnSet buildColumns() {
		String key = "ENVIO,ANYO,SERIE,NUMERO";
		ColumnSet columns = createColumns(9);
		columns.addNumberColumn("ANYO", "Año", 4, key);
		columns.addTextColumn("SERIE", "S", 2, key);
		columns.addNumberColumn("NUMERO", "Nº", 6, key);
		return columns;
	}

	@Override
	public void refreshData() {
		// If the join found a date, for example invoice 2024-A-15, the row opens as VENFACTURAS;
		// with no date it opens as IVAREP.
		String tipo = fechaEnvio.getObject() == null ? "IVAREP" : "VENFACTURAS";
		Record rec = new Record("ANYO", "SERIE", "NUMERO");
		// Only the year, series and number are copied, since those are the three fields of the new
		// record.
		rec.copyFrom(getRecord());
		getMainFrame().openDocument(tipo, rec);
	}

}
