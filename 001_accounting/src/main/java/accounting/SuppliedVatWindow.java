package accounting;

/**
 * Ventana del registro de IVA soportado (IVASOP): el formulario del registro (IvaSupportedForm), sus pagos
 * (PAGOSIVA) y sus documentos adjuntos (DOCIVASOP).
 */
public class SuppliedVatWindow extends IvaFormBase {
	final IvaSupportedForm ivaForm;
	final PaymentsIvaPanel payments;
	final DetailForm attachments;

	public SuppliedVatWindow(AppContext app, AccountingParams config) {
		super(app, config);
		summary = new SummaryPanel();
		ivaForm = new IvaSupportedForm(this);
		payments = new PaymentsIvaPanel(this);
		attachments = addDocuments(new DetailForm(this, "DOCIVASOP", "Documentos"), ivaForm);
		ivaForm.buildLayout();
	}

	/** Lista de los registros de IVA soportado con el total de cada factura. */
	public static ListDefinition list(AppContext app, AccountingParams config) {
		// Each column's last argument is the sort it applies. It ends in ANYO,SERIE,NUMERO so
		// equal values keep a fixed order.
		ListDefinition list = new ListDefinition(app, "Registro de IVA soportado", "IVASOP", "ANYO,SERIE,NUMERO");
		list.addNumberColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
		list.addCharColumn("SERIE", "Serie", 2, "SERIE,FECHAREG,ANYO,NUMERO");
		list.addNumberColumn("NUMERO", "Número", 6, "ANYO,SERIE,NUMERO");
		list.addDateColumn("FECHAREG", "Fecha", "FECHAREG,ANYO,SERIE,NUMERO");
		list.addCharColumn("CONTIP", "T", 1, "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// The width of the subject code follows the adjusted account level of the configuration.
		list.addNumberColumn("CONCOD", "Sujeto", config.getAdjustedLevel(), "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// The join on CONTIP,CONCOD against TIPO,CODIGO supplies CONTACTOS.NOMBREF.
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		list.addTextColumn("CONTACTOS.NOMBREF", "Nombre", 30);
		list.addTextColumn("DOCUMENTO", "Documento", 20);
		// The flag is true when the equivalence surcharge is not required.
		addTotalColumn(list, !config.getTaxParams().isRequiresEquivalence());
		return list;
	}

	/** Lista de los DUA de importación registrados, por su fecha de registro. */
	public static ListDefinition duaList(AppContext app, AccountingParams config) {
		ListDefinition list = new ListDefinition(app, "DUA de importación", "IVASOP", "DUAFECHAREG,ANYO,SERIE,NUMERO");
		// Only records with a DUA number are listed.
		list.getColumns().setFilter("DUANUMERO IS NOT NULL");
		list.addDateColumn("DUAFECHAREG", "Fecha registro", "DUAFECHAREG,ANYO,SERIE,NUMERO");
		list.addNumberColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
		list.addCharColumn("SERIE", "Serie", 2, "ANYO,SERIE,NUMERO");
		list.addNumberColumn("NUMERO", "Número", 6, "ANYO,SERIE,NUMERO");
		list.addTextColumn("DUANUMERO", "Número DUA", 25);
		return list;
	}
}
