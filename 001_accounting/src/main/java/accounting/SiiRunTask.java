package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class SiiRunTask extends DatabaseTask
{
	private boolean forced;
	private String taxId;
	private String filter;
	private String scope;
	private XArray invoiceIds;
	final SiiSendProcess job;


	SiiRunTask( SiiSendProcess job, boolean forced, String taxId, String filter, String scope, XArray invoiceIds)
	{
		super( job);
		this.job= job;
		this.forced= forced;
		this.taxId= taxId;
		this.filter= filter;
		this.scope= scope;
		this.invoiceIds= invoiceIds;
	}	// SiiRunTask


	@Override
	public void execute() throws SQLException
	{
		try( PreparedStatement proc= getConnection().prepareStatement( "CALL SII_RUN (?,?,?,?,?,?,?)"))
		{
			int argIx= 1;
			proc.setObject( argIx++, job.company.getCompanyName());
			proc.setObject( argIx++, job.company.getTaxId());
			proc.setObject( argIx++, forced);
			proc.setObject( argIx++, taxId);
			proc.setObject( argIx++, filter);
			proc.setObject( argIx++, scope);
			proc.setObject( argIx++, invoiceIds);

			ResultSet rs= proc.executeQuery();
			while( isRunning() && rs.next())
			{
				String line= rs.getString( 1);
				addOutput( line);
			}	// while
			job.scheduleRefresh();
		}
		finally
		{
			job.sending= false;
		}	// finally
	}	// runProcedure

}	// class SiiRunTask
