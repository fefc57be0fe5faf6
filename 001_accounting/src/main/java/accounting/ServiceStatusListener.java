/*
 * Each time the panel's frame is activated, rechecks the sending service without a popup, so only
 * the check button's colour changes.
 */
package accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ServiceStatusListener extends InternalFrameAdapter
{
	final InvoiceSendPanel owner;

	ServiceStatusListener( InvoiceSendPanel owner)
	{
		this.owner= owner;
	}	// ServiceStatusListener


	@Override
	public void internalFrameActivated( InternalFrameEvent e)
	{
		owner.checkService( false);
	}	// internalFrameActivated

}	// class ServiceStatusListener
