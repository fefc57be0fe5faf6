/*
 * Action that, on confirm, opens a mail preparation form, building the form on first use and
 * reusing it afterwards. sendMailsFor starts sending for one mailing code by constructing a
 * MailSendTask.
 */
package accounting;

class MailPreparationDialog
	extends BaseAction
{
	AccountingParams source;
	MailPreparationPanel formPanel;

//---Constructor ------------------------------------------------------------------------------------------------------------

	MailPreparationDialog(AppContext app, AccountingParams source)
	{
		super(app, "Preparación del envío de e-mail para cobros");
		this.source = source;
	}

//---Overridden methods -----------------------------------------------------------------------------------------------------

	@Override
	public void confirm()
	{
		// The panel gets this action and the app context, and is kept so later confirms reopen the
		// same form.
		if (formPanel == null)
			formPanel = new MailPreparationPanel(this, getApp() );
		formPanel.open();
	}

//---Other methods ----------------------------------------------------------------------------------------------------------

	public void sendMailsFor(Integer id)
	{
		// The task receives this action and the mailing id, and no reference to it is kept here.
		new MailSendTask(this, id);
	}
}
