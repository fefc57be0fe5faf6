/*
 * Read-only browser over the VRFTCAD chains of the VERI*FACTU send selected on the owner's send
 * panel. Each chain row is joined to holders for an invoice (VRFTFAC), a cancellation (VRFTNUL)
 * and, with the sales module, a POS ticket (VRFTTPV then TICKETS) plus the invoice dates from
 * VENFACTURAS. A computed column describes the row from whichever holders are filled. refreshData
 * uses the same order of checks to open the matching document. createPanel pairs the table with
 * the description text area.
 */
package accounting;

import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.CurrentSupplier;
import lib.util.ValueHolder;

class VerifactuInvoicesPanel extends Browser {

	private TextArea descripcion = new TextArea(2, 2);

	/**
	 * These holders receive the joined invoice columns; they stay null when a join finds no match.
	 */
	private ValueHolder anyo = new ValueHolder();
	private ValueHolder serie = new ValueHolder();
	private ValueHolder numero = new ValueHolder();
	private ValueHolder fecha = new ValueHolder();
	/**
	 * These hold the same data for a cancelled invoice taken from VRFTNUL.
	 */
	private ValueHolder anyoAnulada = new ValueHolder();
	private ValueHolder serieAnulada = new ValueHolder();
	private ValueHolder numeroAnulada = new ValueHolder();
	private ValueHolder fechaAnulada = new ValueHolder();
	/**
	 * These are filled only with the sales module, from VRFTTPV and then TICKETS.
	 */
	private ValueHolder codigoTicket = new ValueHolder();
	private ValueHolder anyoTicket = new ValueHolder();
	private ValueHolder almacen = new ValueHolder();
	private ValueHolder caja = new ValueHolder();
	private ValueHolder numeroTicket = new ValueHolder();

	final VerifactuSubmissionWindow owner;

	VerifactuInvoicesPanel(VerifactuSubmissionWindow owner) {
		super(owner, "VRFTCAD", "Facturas");
		this.owner = owner;

		setInsertEnabled(false);
		setUpdateEnabled(false);
		setDeleteEnabled(false);
		setViewOnly(true);

		buildQueries();
		initTable();
	}

	private void buildQueries() {
		Record rec = getRecord();
		rec.addField("ENVIO");
		rec.addField("CADENA");
		rec.addField("ESTADO");
		rec.bind("DESCRIP", descripcion);

		setKeyFields("ENVIO,CADENA");
		// The chains follow the send selected on the owner's send panel.
		setMaster(owner.sendPanel);

		// The CADENA field is the shared key of the VRFTFAC, VRFTNUL and VRFTTPV joins.
		CurrentSupplier cadena = rec.getField("CADENA");

		Record facturaRec = new Record();
		facturaRec.bind("CADENA", cadena);
		facturaRec.bind("ANYO", anyo);
		facturaRec.bind("SERIE", serie);
		facturaRec.bind("NUMERO", numero);
		addJoin("CADENA", facturaRec, "VRFTFAC");

		if (AccountingParams.hasSalesModule()) {
			Record fechaRec = new Record();
			fechaRec.bind("ANYO", anyo);
			fechaRec.bind("SERIE", serie);
			fechaRec.bind("NUMERO", numero);
			fechaRec.bind("FECHA", fecha);
			// This join is keyed on the holders the VRFTFAC join fills, so it is added after that
			// join.
			addJoin("ANYO,SERIE,NUMERO", fechaRec, "VENFACTURAS");
		}

		Record nulRec = new Record();
		nulRec.bind("CADENA", cadena);
		nulRec.bind("ANYO", anyoAnulada);
		nulRec.bind("SERIE", serieAnulada);
		nulRec.bind("NUMERO", numeroAnulada);
		addJoin("CADENA", nulRec, "VRFTNUL");

		if (AccountingParams.hasSalesModule()) {
			Record nulFechaRec = new Record();
			nulFechaRec.bind("ANYO", anyoAnulada);
			nulFechaRec.bind("SERIE", serieAnulada);
			nulFechaRec.bind("NUMERO", numeroAnulada);
			nulFechaRec.bind("FECHA", fechaAnulada);
			// This date decides in openInvoice whether a cancellation opens as VENFACTURAS or
			// IVAREP.
			addJoin("ANYO,SERIE,NUMERO", nulFechaRec, "VENFACTURAS");
		}

		if (AccountingParams.hasSalesModule()) {
			Record tpvRec = new Record();
			tpvRec.bind("CADENA", cadena);
			tpvRec.bind("CODIGO", codigoTicket);
			addJoin("CADENA", tpvRec, "VRFTTPV");

			Record ticketRec = new Record();
			ticketRec.bind("CODIGO", codigoTicket);
			ticketRec.bind("ANYO", anyoTicket);
			ticketRec.bind("ALMACEN", almacen);
			ticketRec.bind("CAJA", caja);
			ticketRec.bind("NUMERO", numeroTicket);
			// The TICKETS join is keyed on codigoTicket, which the VRFTTPV join above fills.
			addJoin("CODIGO", ticketRec, "TICKETS");
		}
	}

	private void initTable() {
		// disabled holds hasSalesModule(), so the ticket column names are resolved only when the
		// ticket joins were added.
		boolean disabled = AccountingParams.hasSalesModule();
		String anyoTxt = columnName(anyo);
		String serieTxt = columnName(serie);
		String numeroTxt = columnName(numero);
		String anyoAnulTxt = columnName(anyoAnulada);
		String serieAnulTxt = columnName(serieAnulada);
		String numeroAnulTxt = columnName(numeroAnulada);
		// When disabled is false these names are null, and the lambda checks disabled before it
		// uses them.
		String anyoTicketTxt = disabled ? columnName(anyoTicket) : null;
		String almacenTxt = disabled ? columnName(almacen) : null;
		String cajaTxt = disabled ? columnName(caja) : null;
		String numeroTicketTxt = disabled ? columnName(numeroTicket) : null;

		ColumnSet columns = createColumns(9);
		columns.addSortColumn("CADENA", "", "ENVIO,CADENA");
		// The invoice test comes first, then the cancellation, then the ticket; for example year
		// 2024, series A, number 15 gives "Factura 2024-A.15". A ticket of 2024, store 1, till 2,
		// number 30 gives "Ticket 2024-1.2.30". A row with none of these gives "???".
		columns.addComputedColumn("Documento", 25, (Function<Record, Object>) row -> {
			if (!row.isNull(anyoTxt))
				return "Factura " + row.get(anyoTxt) + "-" + row.get(serieTxt) + "." + row.get(numeroTxt);
			else if (!row.isNull(anyoAnulTxt))
				return "Anul. " + row.get(anyoAnulTxt) + "-" + row.get(serieAnulTxt) + "." + row.get(numeroAnulTxt);
			else if (disabled && !row.isNull(anyoTicketTxt))
				return "Ticket " + row.get(anyoTicketTxt) + "-" + row.get(almacenTxt) + "." + row.get(cajaTxt) + "."
						+ row.get(numeroTicketTxt);
			else
				return "???";
		});
		columns.addColumn("ESTADO", "Estado", 20);
	}

	final JComponent createPanel() {
		SplitPane split = new SplitPane(true, getTable(), descripcion);
		// A resize weight of 1 gives all extra height to the table and none to the description.
		split.setResizeWeight(1);
		return split;
	}

	@Override
	public void refreshData() {
		// The checks run in the same order as in the Documento column, so the document opened
		// matches the text shown.
		if (anyo.getObject() != null)
			openInvoice(anyo, serie, numero, fecha);
		else if (anyoAnulada.getObject() != null)
			openInvoice(anyoAnulada, serieAnulada, numeroAnulada, fechaAnulada);
		else if (codigoTicket.getObject() != null)
			openTicket();
	}

	private void openInvoice(CurrentSupplier anyoSrc, CurrentSupplier serieSrc, CurrentSupplier numeroSrc,
			CurrentSupplier fechaSrc) {
		// With no date from VENFACTURAS, which is always the case without the sales module, the
		// invoice opens as IVAREP.
		String tipo = fechaSrc.getObject() == null ? "IVAREP" : "VENFACTURAS";
		Record rec = new Record("ANYO", "SERIE", "NUMERO");
		rec.set("ANYO", anyoSrc.getObject());
		rec.set("SERIE", serieSrc.getObject());
		rec.set("NUMERO", numeroSrc.getObject());
		getMainFrame().openDocument(tipo, rec);
	}

	private void openTicket() {
		Record rec = new Record("CODIGO");
		rec.set("CODIGO", codigoTicket.getObject());
		getMainFrame().openDocument("TICKETS", rec);
	}

}
