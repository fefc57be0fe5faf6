/*
 * Search panel over TicketBAI sends in TBAIENV, keyed by send code. Its status combo sets a filter
 * on the owner's sent-invoices table and reloads that table for the current send. buildPanel
 * places the send form above tabs that hold the owner's sent and cancelled panels, so those panels
 * must exist before it is called.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.event.ChangeListener;

class TicketBaiSendPanel extends SearchPanel {

	private NumberField codigo = new NumberField(9);
	private TextField fecha = new DateField();
	private TextField hora = new TimeField();

	private ComboField filtroEstado = new ComboField(false);

	final TicketBaiSubmissionWindow owner;

	TicketBaiSendPanel(TicketBaiSubmissionWindow owner) {
		super(owner, "TBAIENV", "Envíos a TicketBAI");
		this.owner = owner;

		initFilter();
		initLayout();
	}

	private void initFilter() {
		filtroEstado.addOption("Todo", null);
		filtroEstado.addOption("Correcto", "TBAI<>NULL");
		filtroEstado.addOption("Error", "TBAI=NULL");

		filtroEstado.addChangeListener((ChangeListener) event -> {
			ColumnSet columns = owner.sentPanel.getTable();
			// Applying the filter only changes the table; the reload below is what refreshes its
			// rows.
			columns.setFilter((String) filtroEstado.getObject());

			Record rec = new Record();
			// Binding ENVIO to the code field limits the reload to the send currently shown.
			rec.bind("ENVIO", codigo);
			columns.reload(rec);
		});
	}

	private void initLayout() {
		Record rec = getRecord();
		rec.bind("CODIGO", codigo);
		rec.bind("FECHA", fecha);
		rec.bind("HORA", hora);

		setKeyFields("CODIGO");
		addSearchFields("CODIGO");

		addFilter(filtroEstado, true);
	}

	final void buildPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Código:", codigo);
		form.addField("  Fecha:", fecha);
		form.addComponent(hora);
		form.addField("  Mostrar:", filtroEstado);

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Facturas enviadas", owner.sentPanel.createPanel());
		tabs.addTab("Facturas anuladas", owner.cancelledPanel.createPanel());

		getPanel().add(form, BorderLayout.NORTH);
		getPanel().add(tabs, BorderLayout.CENTER);
	}

}
