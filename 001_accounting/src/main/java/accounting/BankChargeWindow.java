/*
 * Action window for cheque and note charges; it keeps the config and the selection panel that
 * ChargeDateDialog reads.
 */
package accounting;

public
class BankChargeWindow extends BaseAction
{
	AccountingParams config;
	ChargeSelectionPanel selectionPanel;


	public BankChargeWindow( ConnectionManager app, AccountingParams config)
	{
		super( app, "Cargos de cheques y pagarés");
		this.config= config;
		selectionPanel= new ChargeSelectionPanel( this);
	}	// BankChargeWindow

}	// class BankChargeWindow
