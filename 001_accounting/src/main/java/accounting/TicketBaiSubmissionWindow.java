/*
 * Groups TicketBAI submission work: a send panel plus the sent and cancelled invoice lists, all
 * created with this window as owner. A list definition over TBAIENV shows past submissions by
 * code, date and time.
 */
package accounting;

public class TicketBaiSubmissionWindow extends BaseFrame {

	TicketBaiSendPanel sendPanel;
	SentInvoicesPanel sentPanel;
	CancelledInvoicesPanel cancelledPanel;

	public TicketBaiSubmissionWindow(AppContext context) {
		super(context);
		setResizable(true);

		sendPanel = new TicketBaiSendPanel(this);
		sentPanel = new SentInvoicesPanel(this);
		cancelledPanel = new CancelledInvoicesPanel(this);

		// Called only after all three fields are set, so the send panel can reach the other two
		// panels.
		sendPanel.buildPanel();
	}

	public static ListDefinition createDefinition(AppContext context) {
		ListDefinition definition = new ListDefinition(context, "Envíos a TicketBAI", "TBAIENV", "CODIGO");
		definition.addNumberColumn("CODIGO", "Código", 9, "CODIGO");
		definition.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		definition.addTimeColumn("HORA", "Hora");
		return definition;
	}

}
