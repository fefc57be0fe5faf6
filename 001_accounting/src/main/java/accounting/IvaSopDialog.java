package accounting;

/**
 * Diálogo base de los registros de IVA.
 */
@SuppressWarnings("serial")
public class IvaSopDialog extends BaseFrame {
	
	String code;
	String title;
	AccountingParams table;
	IvaSendMarkDialog sendDialog;
	
	public IvaSopDialog(ConnectionManager context, AccountingParams session, String code, String title) {
		this(context, session, code, title, true);
	}
	
	/**
	 * @param init si es cierto, inicializa el diálogo al crearlo
	 */
	public IvaSopDialog(ConnectionManager context, AccountingParams table, String code, String title, boolean init) {
		super(context);
		setResizable("IVASREP".equals(code));
		this.table = table;
		this.code = code;
		this.title = title;
		if (init) {
			initialize();
		}
	}

	/**
	 * Inicializa el diálogo
	 */
	protected void initialize() {
		IvaDialogPanel dp = createContent();
		dp.setupFields();
		dp.buildLayout();
	}

	/**
	 * Crea un selector de código y nombre sobre la tabla indicada.
	 */
	public static LookupDialog list(ConnectionManager context, String tableName, String title) {
		LookupDialog dialog = new LookupDialog(context, title, tableName, "CODIGO", 0, true);
		dialog.addCodeColumn("CODIGO", " S ", 2, "CODIGO");
		dialog.addTextColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return dialog;
	}

	protected IvaDialogPanel createContent() {
		return new IvaDialogPanel(this);
	}
}
