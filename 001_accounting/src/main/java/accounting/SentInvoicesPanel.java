/*
 * Lists sent TicketBAI invoices from TBAIFAC, adding a TicketBAI column to the inherited ones, and
 * places the list in a split pane with an XML viewer.
 */
package accounting;

import javax.swing.JComponent;

class SentInvoicesPanel extends InvoiceSendList {

	SentInvoicesPanel(TicketBaiSubmissionWindow owner) {
		super(owner, "TBAIFAC", "Facturas enviadas");
	}

	@Override
	protected ColumnSet buildColumns() {
		ColumnSet columns = super.buildColumns();
		columns.addColumn("TBAI", "TicketBAI", 39);
		return columns;
	}

	final JComponent createPanel() {
		SplitPane split = new SplitPane(true, getTable(), new XmlViewPanel(this, "TBAIFAC"));
		split.setResizeWeight(1);
		return split;
	}

}
