/*
 * Dialog window for a ReportJob, with its parent window and title taken from the job and
 * auto-close turned off. perform passes the result of getRecord() to the job's runJob.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public class JobFrame extends accounting.AppDialog
{
	final ReportJob owner;

	public JobFrame(ReportJob owner)
	{
		super(owner.getParentWindow(), owner.getTitle());
		this.owner = owner;
		setFrameIcon(accounting.Icons.REPORT);
		setAutoClose(false);
		// Only a window created while the job has neither frame nor dialog claims the frame slot;
		// an existing frame or dialog is left in place.
		if(owner.frame == null && owner.dialog == null)
			owner.frame = this;
	}

	@Override
	public void perform() throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException,
		SQLException
	{
		owner.runJob(getRecord());
	}
}
