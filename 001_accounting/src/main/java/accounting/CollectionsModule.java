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
}
