/*
 * Manages e-mail mailings for collections: a resizable frame with a pending-mailings panel, a
 * history panel, a detail panel and two buttons. "Nuevo envío" opens the preparation form. "Enviar
 * pdte." reads the selected mailing code, asks for confirmation and sends that mailing. Both
 * buttons share one MailPreparationDialog, created on first use. A static factory builds a lookup
 * over the COBROSMAIL table.
 */
package accounting;

/**
 * Dialog to manage the e-mail mailings for collections
 */
public class CollectionMailDialog
	extends BaseFrame
{
	ActionButton newMailButton;
	ActionButton sendPendingButton;
	AccountingParams source;
	CollectionMailPanel pendingList;
	CollectionMailClientsPanel historyList;
	CollectionMailDetailPanel detailPanel;
	/**
	 * Created by whichever button is pressed first, then reused by both, so one preparation action
	 * and its form live as long as this dialog.
	 */
	private MailPreparationDialog preparationDialog;

//---Constructor ------------------------------------------------------------------------------------------------------------

	public CollectionMailDialog(AppContext app, AccountingParams source)
	{
		super(app);
		newMailButton = new ActionButton("Nuevo envío", Icons.SEND, false);
		sendPendingButton = new ActionButton("Enviar pdte.", Icons.SEND, false);
		setResizable(true);
		this.source = source;
		pendingList = new CollectionMailPanel(this);
		historyList = new CollectionMailClientsPanel(this);
		detailPanel = new CollectionMailDetailPanel(this);

		pendingList.buildPanel();
		newMailButton.addActionListener( ev -> openPreparation() );
		newMailButton.setFocusable(false);
		sendPendingButton.addActionListener( ev -> sendPending() );
		sendPendingButton.setFocusable(false);
	}

//---Other methods ----------------------------------------------------------------------------------------------------------

	public static LookupDialog createMailTable(AppContext app)
	{
		// The lookup reads the COBROSMAIL table, keyed on CODIGO, and lists each mailing's code
		// and date.
		var lookup = new LookupDialog(app, "Envíos de e-mail para cobros", "COBROSMAIL", "CODIGO");
		lookup.addCodeColumn("CODIGO", " Código del envío ", 6, "CODIGO");
		lookup.addDateColumn("FECHA", " Fecha del envío ", null);

		return lookup;
	}


	private void openPreparation()
	{
		if (preparationDialog == null)
			preparationDialog = new MailPreparationDialog(getApp(), source);

		try
		{
			// Any exception from opening the form is shown in this dialog instead of escaping the
			// button listener.
			preparationDialog.confirm();
		}
		catch (Exception e)
		{
			showError(e);
		}
	}


	private void sendPending()
	{
		// A null code means the pending panel has no mailing selected, so nothing is asked or
		// sent.
		var id = pendingList.codeField.getInteger();
		if (id == null)
			return;

		// Answering No returns before the preparation action is created or used.
		if ( ! Dialogs.ask(this, "Envíos de e-mail para cobros", "¿Desea enviar los mensajes pendientes?", "Sí", "No", Dialogs.QUESTION) )
			return;

		if (preparationDialog == null)
			preparationDialog = new MailPreparationDialog(getApp(), source);

		try
		{
			// The mailing code is passed on as read, and failures are reported through showError
			// as in openPreparation.
			preparationDialog.sendMailsFor(id);
		}
		catch (Exception e)
		{
			showError(e);
		}
	}
}
