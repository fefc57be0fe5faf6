/*
 * Window for sending invoices to VeriFactu or TicketBAI, chosen from the company's tax parameters.
 * The title and the procedure name follow the same choice, and assertions check that only one mode
 * is active. The send panel is built last, after config is set, because it receives this window.
 */
package accounting;

import java.util.concurrent.atomic.AtomicBoolean;

public class InvoiceSendWindow extends BaseAction
{
	AccountingParams config;
	InvoiceSendPanel panel;
	AtomicBoolean sending= new AtomicBoolean();


	/**
	 * Invoice send window for VeriFactu and TicketBAI.
	 * @param cman: Database connection.
	 * @param config: Company configuration.
	 */
	public InvoiceSendWindow( ConnectionManager cman, AccountingParams config)
	{
		super( cman, buildTitle( config));
		this.config= config;
		panel= new InvoiceSendPanel( this);
	} // InvoiceSendWindow


	/**
	 * This method is static because it runs inside the super call, before config is assigned.
	 */
	private static String buildTitle( AccountingParams params)
	{
		TaxParams taxParams= params.getTaxParams();
		boolean verifactu= taxParams.isVeriFactuMode();
		boolean ticketbai= taxParams.isTicketBaiEnabled();
		if( verifactu)
		{
			assert ! ticketbai;
			return "VERI*FACTU - Envío de facturas";
		}	// if
		else
		{
			// Whenever VeriFactu mode is off this branch is taken, so without assertions the
			// TicketBAI title is used even when neither mode is enabled.
			assert ticketbai && ! verifactu;
			return "TicketBAI - Envío de facturas";
		}	// else
	}	// buildTitle


	/**
	 * Returns VRFT_ENVIAR in VeriFactu mode and TBAI_ENVIAR otherwise, read from the current
	 * config on every call.
	 */
	final String procedureName()
	{
		boolean verifactu= isVerifactu();
		boolean ticketbai= isTicketBai();
		if( verifactu)
		{
			assert ! ticketbai;
			return "VRFT_ENVIAR";
		}	// if
		else
		{
			assert ticketbai && ! verifactu;
			return "TBAI_ENVIAR";
		}	// else
	}	// procedureName


	final boolean isVerifactu()
	{
		return config.getTaxParams().isVeriFactuMode();
	}	// isVerifactu


	private boolean isTicketBai()
	{
		return config.getTaxParams().isTicketBaiEnabled();
	}	// isTicketBai

}	// class InvoiceSendWindow
