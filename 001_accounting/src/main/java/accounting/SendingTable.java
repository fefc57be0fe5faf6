/*
 * Makes the pending-invoice table fetch rows through its panel: loadPending runs inside
 * runWaiting, the view is then refreshed, and on an error the panel shows it and the method
 * returns false.
 */
package accounting;

import java.sql.Connection;

class SendingTable extends ColumnSet
{
	final InvoiceSendPanel owner;

	SendingTable( InvoiceSendPanel owner, int pageSize, Connection conn, String table, String primaryKey, int prefix, boolean readOnly)
	{
		super( pageSize, conn, table, primaryKey, prefix, readOnly);
		this.owner= owner;
	}	// SendingTable


	@Override
	public boolean loadRows( Record filter, boolean useLowerBound)
	{
		try
		{
			owner.runWaiting( () -> { owner.loadPending( filter, useLowerBound);});
			owner.table.refreshView();							// Update the table content.
		}	// try
		catch( Exception e)
		{
			owner.showError( e);
			return false;
		}	// catch

		return true;
	}	// loadRows

}	// class SendingTable
