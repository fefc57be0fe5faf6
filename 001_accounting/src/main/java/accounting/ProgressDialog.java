/*
 * Shows a progress window for a ReportJob and handles user cancellation. Closing asks for
 * confirmation, then clears the cancelable flag and schedules a delayed cancel on the connection
 * given to setConnection; afterwards every setStatus call throws instead of updating the label.
 */
package accounting;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

class ProgressDialog extends BaseDialog2
{
	private JLabel statusLabel = new StatusLabel2();
	private boolean cancelable = true;
	private Connection connection;
	private ProgressAnimator monitor;
	final ReportJob owner;

	public ProgressDialog(ReportJob owner)
	{
		super(owner.getTitle());
		this.owner = owner;
		setFrameIcon(accounting.Icons.REPORT);
		monitor = new ProgressAnimator(this, owner.getTitle());
	}

	void setConnection(Connection value)
	{
		connection = value;
	}

	@Override
	public void display()
	{
		statusLabel.setFont(UiUtil.STATUS_FONT);
		// Sizes the label for 50 characters, or the title plus 12 when that is longer, before
		// pack(); a 40-character title gives 52.
		String text = "12345678901234567890123456789012345678901234567890";
		if(text.length() < owner.getTitle().length() + 12)
			text = owner.getTitle() + "XXXXXXXXXXXX";
		statusLabel.setFont(UiUtil.STATUS_FONT);
		statusLabel.setText(text);
		statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(statusLabel, "Center");
		pack();
		statusLabel.setText("");
		monitor.start();
		super.display();
	}

	@Override
	public boolean confirmClose()
	{
		if(cancelable && Dialogs.confirm(this, owner.getTitle(),
			"\u00bfDesea cancelar el proceso?", " S\u00ed ", " No ", Dialogs.QUESTION))
		{
			cancelable = false;
			statusLabel.setText("Cancelando...");
			startCancelTimer();
		}
		// The window never closes here; cancelling goes through the flag and the timer.
		return false;
	}

	private void startCancelTimer()
	{
		ActionListener action = event ->
		{
			try
			{
				if(connection instanceof bd4.jdbc.BaseConnection)
				{
					((bd4.jdbc.BaseConnection) connection).cancel();
					statusLabel.setText("Cancelando....");
				}
			}
			catch(SQLException ex)
			{
				showError(ex);
			}
		};
		// Fires once, 3 seconds later, on the Swing event thread, and cancels only a
		// BaseConnection.
		Timer timer = new Timer(3000, action);
		timer.setRepeats(false);
		timer.start();
	}

	public void setStatus(String value)
	{
		if(!cancelable)
		{
			// Clearing the connection makes a timer that has not yet fired skip the cancel, since
			// a null connection fails the instanceof test.
			connection = null;
			throw new RuntimeException("Se ha cancelado el proceso.");
		}
		statusLabel.setText(value);
	}
}
