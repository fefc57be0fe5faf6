/*
 * Shows a read-only view of SIIENVIOS, where each row is one submission. A SearchPanel shows the
 * submission's fields at the top. Below it, two tabs hold Browser panels over SIIIVAREP and
 * SIIIVASOP. Each Browser has sendPanel as its master, so its invoice list follows the chosen
 * submission. The static list method defines the list of submissions.
 */
package accounting;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

/**
 * Consulta de los envíos al SII (SIIENVIOS): cada envío con su fecha, el estado y el CSV de la respuesta de la AEAT y,
 * en sus pestañas, la respuesta de cada factura emitida (SIIIVAREP) o recibida (SIIIVASOP) que llevaba.
 */
public class SiiSubmissionsForm extends BaseFrame {

	final SearchPanel sendPanel;
	final Browser issuedPanel, receivedPanel;

	public SiiSubmissionsForm(AppContext app, AccountingParams session) {
		super(app, "Envíos al SII");
		setResizable(true);
		sendPanel = new SearchPanel(this, "SIIENVIOS", "Envíos al SII");
		sendPanel.setViewOnly(true);
		Record rec = sendPanel.getRecord();
		rec.bind("CODIGO", new NumberField(9));
		rec.bind("NOMBRE", new TextField(30));
		rec.bind("FECHA", new DateField());
		rec.bind("HORA", new TimeField());
		rec.bind("CSV", new TextField(16));
		rec.bind("ESTADO", new TextField(25));
		sendPanel.setKeyFields("CODIGO");
		sendPanel.addSearchFields("CODIGO");
		// invoices() passes the sendPanel field to setMaster, so it must run after sendPanel is
		// assigned; called earlier, both browsers would get a null master.
		issuedPanel = invoices("SIIIVAREP", "Facturas emitidas");
		receivedPanel = invoices("SIIIVASOP", "Facturas recibidas");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Código:", rec.getComponent("CODIGO"), rec.getComponent("NOMBRE"));
		form.addRow("Fecha:", rec.getComponent("FECHA"), rec.getComponent("HORA"));
		form.addRow("Estado:", rec.getComponent("ESTADO"));
		form.addRow("CSV:", rec.getComponent("CSV"));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Facturas emitidas", issuedPanel.getPanel());
		tabs.addTab("Facturas recibidas", receivedPanel.getPanel());
		sendPanel.getPanel().add(form, BorderLayout.NORTH);
		sendPanel.getPanel().add(tabs, BorderLayout.CENTER);
	}

	/** Las facturas del envío con su estado y la descripción del error. */
	private Browser invoices(String table, String title) {
		Browser panel = new Browser(this, table, title);
		panel.setViewOnly(true);
		Record rec = panel.getRecord();
		// These key and status columns join the record without a bound component; only OBSERV gets
		// one, placed below the list to show the selected invoice's text.
		for (String column : new String[] { "ENVIO", "ANYO", "SERIE", "NUMERO", "ESTADO" })
			rec.addField(column);
		rec.bind("OBSERV", new TextArea(3, 40));
		panel.setKeyFields("ENVIO,ANYO,SERIE,NUMERO");
		panel.setMaster(sendPanel);
		// Every sortable column orders by the full key, so rows with the same year, series or
		// number stay in a stable order; ESTADO is added without an order.
		String key = "ENVIO,ANYO,SERIE,NUMERO";
		ColumnSet columns = panel.createColumns(9);
		columns.addNumberColumn("ANYO", "Año", 4, key);
		columns.addTextColumn("SERIE", "S", 2, key);
		columns.addNumberColumn("NUMERO", "Nº", 6, key);
		columns.addColumn("ESTADO", "Estado", 20);
		panel.getPanel().add(rec.getComponent("OBSERV"), BorderLayout.SOUTH);
		return panel;
	}

	public static ListDefinition list(AppContext app) {
		ListDefinition list = new ListDefinition(app, "Envíos al SII", "SIIENVIOS", "CODIGO");
		list.addNumberColumn("CODIGO", "Código", 9, "CODIGO");
		// Sorting by date also orders by CODIGO, which separates submissions made on the same day.
		list.addDateColumn("FECHA", "Fecha", "FECHA,CODIGO");
		list.addTimeColumn("HORA", "Hora");
		list.addTextColumn("NOMBRE", "Envío", 30);
		list.addTextColumn("ESTADO", "Estado", 25);
		return list;
	}
}
