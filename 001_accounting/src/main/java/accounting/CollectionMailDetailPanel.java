package accounting;

/** Los cobros de un cliente en un envío de e-mail para cobros (pestaña "Cobros" del cliente elegido). */
class CollectionMailDetailPanel extends Browser {

	CollectionMailDetailPanel(CollectionMailDialog owner) {
		super(owner, "COBROSMAILVTO", null);
		setInsertAllowed(false);
		Record rec = getRecord();
		rec.addColumn("CODIGO");
		rec.addColumn("CLIENTE");
		rec.addColumn("COBRO");
		setKeyColumns("CODIGO,CLIENTE,COBRO");
		linkTo(owner.historyList);

		ColumnSet cols = getTable();
		cols.addJoin("COBRO", "CODIGO", "COBROS");
		cols.addDateColumn("COBROS.FECHAVEN", "Vencimiento");
		cols.addTextColumn("COBROS.DOCUMENTO", "Documento", 20);
		cols.addDateColumn("COBROS.FECHADOC", "Fecha");
		cols.addNumberColumn("COBROS.IMPORTE", "Importe", 10, 2);
	}
}
