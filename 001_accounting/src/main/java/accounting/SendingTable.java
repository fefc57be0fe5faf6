package accounting;

import java.sql.Connection;

class SendingTable extends ColumnSet
{
	final InvoiceSendPanel owner;

	SendingTable( InvoiceSendPanel owner, int pageSize, Connection conn, String table, String primaryKey, int columnFillFlags, boolean readOnly)
	{
		super( pageSize, conn, table, primaryKey, columnFillFlags, readOnly);
		this.owner= owner;
	}	// SendingTable


	@Override
	public boolean saveRecord( Record filter, boolean useLowerBound)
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
	}	// saveRecord

}	// class SendingTable
