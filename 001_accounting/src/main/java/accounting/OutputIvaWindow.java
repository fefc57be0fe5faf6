package accounting;

/** Ventana de la configuración de IVA repercutido (OutputIvaConfigPanel). */
public class OutputIvaWindow extends BaseFrame {
	final AccountingParams settings;

	public OutputIvaWindow(AppContext app, AccountingParams settings) {
		super(app);
		this.settings = settings;
		new OutputIvaConfigPanel(this);
	}
}
