package accounting;

/** Ventana de los cobros: el cobro (CollectionsWindow) y la lista por la que se busca. */
public class CollectionsModule extends BaseFrame {
	final AccountingParams params;
	final CollectionsWindow browser;

	public CollectionsModule(AppContext app, AccountingParams params) {
		super(app);
		this.params = params;
		setResizable(true);
		browser = new CollectionsWindow(this);
		browser.buildLayout();
	}

	/** Lista de los cobros por vencimiento o por cliente, con su documento, importe y situación. */
	public static ListDefinition list(AppContext app, AccountingParams params) {
		ListDefinition list = new ListDefinition(app, "Cobros", "COBROS", "CODIGO");
		list.addNumberColumn("CODIGO", "Código", 6, "CODIGO");
		list.addNumberColumn("CLIENTE", "Cliente", params.getAdjustedLevel(), "CLIENTE,FECHAVEN,CODIGO");
		list.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
		list.addTextColumn("CONTACTOS.NOMBREF", "Nombre", 25);
		list.addDateColumn("FECHAVEN", "Vencimiento", "SITUACION,FECHAVEN,CLIENTE,CODIGO");
		list.addTextColumn("DOCUMENTO", "Documento", 12);
		list.getColumns().addNumberColumn("IMPORTE", "Importe", 9, 2);
		list.addTextColumn("SITUACION", "S", 1);
		return list;
	}
}
