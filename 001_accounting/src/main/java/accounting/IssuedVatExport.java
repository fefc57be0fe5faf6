/*
 * Export report of issued VAT documents, filtered by date range, series and client. The
 * constructor sizes the client field from the accounting level, then binds the filter widgets to
 * the export form's record and lays them out. getParams passes the fixed "REP" marker, the filters
 * and the fixed contact type "C" to GET_DOCIVA in that order. getRowName labels each row by year,
 * series and number.
 */
package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class IssuedVatExport extends ExportReport {

	private TextField startDate = new DateField();
	private TextField endDate = new DateField();
	private TextField series = new TextField(2);
	private TextField seriesName = new TextField(30);
	private TextField client;
	private TextField clientName = new TextField(40);

	public IssuedVatExport(AppContext app, AccountingParams accounting) {
		super(app, "DOCIVAREP", "GET_DOCIVA", "IVA repercutido - Exportación de documentos");
		// The client field's width follows the accounting params' adjusted level; it must exist
		// before addFields binds it.
		client = new NumberField(accounting.getAdjustedLevel());
		ExportForm form = new ExportForm(this);
		addFields(form);
		addPanel(form);
	}

	private void addFields(ExportForm form) {
		Record record = form.getRecord();
		record.put("FECHAINI", startDate);
		record.put("FECHAFIN", endDate);
		record.put("SERIE", series);
		record.put("CLIENTE", client);
		form.addSeries(series, seriesName, "IVASREP", "Serie");
		BankLookup.addLookup(form, client, clientName, "CLIENTES", "Cliente");
	}

	private void addPanel(ExportForm form) {
		FormPanel2 panel = new FormPanel2();
		panel.addField("Fecha inicio:", startDate);
		panel.addFieldOnRow("  Fin:", endDate);
		panel.addFieldsOnRow("Serie:", series, seriesName);
		panel.addFieldsOnRow("Cliente:", client, clientName);
		form.getContentPane().add(panel);
	}

	@Override
	protected XArray getParams() {
		// Parameters are positional, so their order must match what GET_DOCIVA expects.
		XArray params = new XArray();
		params.add("REP");
		params.add(startDate.getObject());
		params.add(endDate.getObject());
		params.add(series.getObject());
		params.add("C");
		params.add(client.getObject());
		return params;
	}

	@Override
	protected String getRowName(ResultSet cursor) throws SQLException {
		// For example, ANYO 24, SERIE A and NUMERO 7 give "24-A-7".
		return cursor.getObject("ANYO")+
			   "-"+cursor.getObject("SERIE")+
			   "-"+cursor.getObject("NUMERO");
	}

}
