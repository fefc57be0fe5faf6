/*
 * Runs the COBROS_MAIL stored procedure with one array argument. The array is either the
 * preparation panel's filters, in a fixed order, or an existing group code. Each row's first
 * column is added as a message while the task stays active. With filters, the procedure is then
 * called again with a null argument to get a group code from column CODIGO. Finally, the task
 * finishes and opens the COBROSMAIL form on that code.
 */
package accounting;

import java.sql.SQLException;

import lib.util.XArray;

class MailSendTask
	extends DatabaseTask
{
	/**
	 * Null means a new run built from the dialog's filters. A value reruns that existing group.
	 */
	private final Integer groupCode;
	final MailPreparationDialog owner;

//---Constructor ------------------------------------------------------------------------------------------------------------

	MailSendTask(MailPreparationDialog owner, Integer groupCode)
	{
		super(owner);
		this.owner = owner;
		this.groupCode = groupCode;
	}

//---Overridden methods -----------------------------------------------------------------------------------------------------

	@Override
	public void execute()
		throws SQLException
	{
		try (var sql = getConnection().prepareStatement("CALL COBROS_MAIL (?)") )
		{
			var gc = groupCode;
			// The array is positional, so the order of these adds is the contract with the
			// procedure. For example, the fourth entry is always the due-date end.
			var args = new XArray();
			if (gc == null)
			{
				args.add(owner.formPanel.formatCode.getObject() );
				args.add(owner.formPanel.clientCode.getObject() );
				args.add(owner.formPanel.dueDateFrom.getObject() );
				args.add(owner.formPanel.dueDateTo.getObject() );
				args.add(owner.formPanel.documentDateFrom.getObject() );
				args.add(owner.formPanel.documentDateTo.getObject() );
				args.add(owner.formPanel.pendingFlag.getObject() );
				args.add(owner.formPanel.unpaidFlag.getObject() );
				args.add(owner.formPanel.settledFlag.getObject() );
				args.add(owner.formPanel.paymentForm.getObject() );
				args.add(owner.formPanel.giroFlag.getObject() );
				args.add(owner.formPanel.receiptFlag.getObject() );
				args.add(owner.formPanel.reposicionFlag.getObject() );
				args.add(owner.formPanel.pagareFlag.getObject() );
				args.add(owner.formPanel.contadoFlag.getObject() );
				args.add(owner.formPanel.managementType.getObject() );
				args.add(owner.formPanel.managementCode.getObject() );
				args.add(owner.formPanel.clientClassPanel.isExcluding() );
				args.add(owner.formPanel.clientClassPanel.getMarkedTypes() );
			}
			else
				args.add(gc);

			// The whole array is bound as the single parameter of the call.
			sql.setObject(1, args);
			var rs = sql.executeQuery();
			while ( isActive() && rs.next() )
				addMessage(rs.getString(1) );
			// If the task was stopped, it returns before finish and without opening any form.
			if ( ! isActive() )
				return;

			if (gc == null)
			{
				// With filters, the same statement is run with a null argument, and the group code
				// is read from the first row's CODIGO.
				sql.setObject(1, null);
				var rs2 = sql.executeQuery();
				rs2.next();
				gc = (Integer) rs2.getObject("CODIGO");
			}
			finish();

			final var r = new Record("CODIGO");
			r.put("CODIGO", gc);
			owner.getApp().openForm("COBROSMAIL", r);
		}
	}
}
