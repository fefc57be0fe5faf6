/*
 * Runs the SII_RUN procedure for a SiiSendProcess, passing the company name, tax id and send
 * options in that order. Each line it returns is added to the task output until the rows end or
 * the task stops running. A refresh is scheduled only when no exception occurs, while the finally
 * block always clears the job's sending flag.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class SiiRunTask extends DatabaseTask
{
	private boolean previous;
	private String communicationType;
	private String book;
	private String series;
	private XArray invoiceIds;
	final SiiSendProcess job;


	SiiRunTask( SiiSendProcess job, boolean previous, String communicationType, String book, String series, XArray invoiceIds)
	{
		super( job);
		this.job= job;
		this.previous= previous;
		this.communicationType= communicationType;
		this.book= book;
		this.series= series;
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
			proc.setObject( argIx++, previous);
			proc.setObject( argIx++, communicationType);
			proc.setObject( argIx++, book);
			proc.setObject( argIx++, series);
			proc.setObject( argIx++, invoiceIds);

			ResultSet rs= proc.executeQuery();
			// isRunning is checked before each row, so a stopped task stops reading output.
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
