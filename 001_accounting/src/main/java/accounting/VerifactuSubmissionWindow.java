/*
 * Groups VERI*FACTU submission work: a send panel and an invoice list, both owned by this window.
 * A list definition over VRFTENV shows each submission's code, date, time and state.
 */
package accounting;

public class VerifactuSubmissionWindow extends BaseFrame {

	VerifactuSubmissionPanel sendPanel;
	VerifactuInvoicesPanel invoicesPanel;

	public VerifactuSubmissionWindow(AppContext context) {
		super(context);
		setResizable(true);

		sendPanel = new VerifactuSubmissionPanel(this);
		invoicesPanel = new VerifactuInvoicesPanel(this);

		// Called after both fields are set, so the send panel can reach the invoice panel.
		sendPanel.buildPanel();
	}

	public static ListDefinition createDefinition(AppContext context) {
		ListDefinition definition = new ListDefinition(context, "Envíos a VERI*FACTU", "VRFTENV", "CODIGO");
		definition.addNumberColumn("CODIGO", "Código", 9, "CODIGO");
		definition.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		definition.addTimeColumn("HORA", "Hora");
		definition.addTextColumn("ESTADO", "Estado", 30);
		return definition;
	}

}
