package accounting;

/** Fichas de bancos: CALL INF_FICHAS_BANCOS impreso por ContactsReport. */
public class BankCardsReport extends ContactsReport {

	public BankCardsReport(AppContext app, AccountingParams params) {
		super(app, params, "Fichas de bancos", "INF_FICHAS_BANCOS", true);
	}
}
