package accounting;

/** Fichas de proveedores: CALL INF_FICHAS_PROVEEDORES impreso por ContactsReport. */
public class SupplierCardsReport extends ContactsReport {

	public SupplierCardsReport(AppContext app, AccountingParams params) {
		super(app, params, "Fichas de proveedores", "INF_FICHAS_PROVEEDORES", true);
	}
}
