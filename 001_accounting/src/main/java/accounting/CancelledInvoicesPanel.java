/*
 * Shows cancelled TicketBAI invoices from the TBAINUL table, with the invoice list on the west
 * side and an XML viewer over the same table filling the center.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CancelledInvoicesPanel extends InvoiceSendList {

	CancelledInvoicesPanel(TicketBaiSubmissionWindow owner) {
		super(owner, "TBAINUL", "Facturas anuladas");
	}

	final JComponent createPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.WEST);

		panel.add(new XmlViewPanel(this, "TBAINUL", false), BorderLayout.CENTER);
		return panel;
	}

}
