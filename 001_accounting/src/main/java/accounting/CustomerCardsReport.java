package accounting;

/** Fichas de clientes: CALL INF_FICHAS_CLIENTES impreso por ContactsReport. */
public class CustomerCardsReport extends ContactsReport {

	public CustomerCardsReport(AppContext app, AccountingParams params) {
		// Title and procedure INF_FICHAS_CLIENTES, whose rows ContactsReport prints.
		super(app, params, "Fichas de clientes", "INF_FICHAS_CLIENTES", true);
	}
}
