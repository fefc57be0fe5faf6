/*
 * Export report of supplied VAT documents, filtered by date range, series and a contact given by
 * type and code. The type combo offers supplier "P" or creditor "A". A second record maps the same
 * type and code widgets, plus the name field, to contact columns for the lookups. getParams sends
 * the fixed "SOP" marker, then the filters in positional order, to GET_DOCIVA, and getRowName
 * labels each row year-series-number.
 */
package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class SuppliedVatExport extends ExportReport {

	private TextField startDate = new DateField();
	private TextField endDate = new DateField();
	private TextField series = new TextField(2);
	private TextField seriesName = new TextField(30);
	private ComboField subjectType = new ComboField(false);
	private TextField subject;
	private TextField subjectName = new TextField(40);

	public SuppliedVatExport(AppContext app, AccountingParams accounting) {
		super(app, "DOCIVASOP", "GET_DOCIVA", "IVA soportado - Exportación de documentos");
		subjectType.clear();
		subjectType.addOption("Proveedor", "P");
		subjectType.addOption("Acreedor", "A");
		// Created after the type options are set and before addFields binds it; its width follows
		// the accounting level.
		subject = new NumberField(accounting.getAdjustedLevel());
		ExportForm form = new ExportForm(this);
		addFields(form);
		addPanel(form);
	}

	private void addFields(ExportForm form) {
		Record record = form.getRecord();
		record.put("FECHAINI", startDate);
		record.put("FECHAFIN", endDate);
		record.put("SERIE", series);
		record.put("CONTIP", subjectType);
		record.put("CONCOD", subject);
		form.addSeries(series, seriesName, "IVASSOP", "Serie");
		// The lookups use the contact column names TIPO, CODIGO and NOMBREF, while the export
		// record uses CONTIP and CONCOD for the same widgets.
		Record record2 = new Record();
		record2.put("TIPO", subjectType);
		record2.put("CODIGO", subject);
		record2.put("NOMBREF", subjectName);
		form.addContactLookup("TIPO,CODIGO", record2, "CONTACTOS", "Sujeto pasivo");
		// Adds a code lookup keyed on CODIGO alone through ContactosPorTipo, alongside the
		// composite TIPO,CODIGO contact lookup.
		form.addCodeLookup("CODIGO", record2, "ContactosPorTipo", false);
	}

	private void addPanel(ExportForm form) {
		FormPanel2 panel = new FormPanel2();
		panel.addField("Fecha inicio:", startDate);
		panel.addFieldOnRow("  Fin:", endDate);
		panel.addFieldsOnRow("Serie:", series, seriesName);
		panel.setColumns(4);
		panel.addField("Tipo de sujeto:", subjectType);
		panel.addFieldsOnRow("Sujeto pasivo:", subject, subjectName);
		form.getContentPane().add(panel);
	}

	@Override
	protected XArray getParams() {
		XArray params = new XArray();
		params.add("SOP");
		params.add(startDate.getObject());
		params.add(endDate.getObject());
		params.add(series.getObject());
		// Unlike the issued export, the contact type comes from the combo rather than a fixed
		// value.
		params.add(subjectType.getObject());
		params.add(subject.getObject());
		return params;
	}

	@Override
	protected String getRowName(ResultSet cursor) throws SQLException {
		// For example, ANYO 24, SERIE B and NUMERO 31 give "24-B-31".
		return cursor.getObject("ANYO")+
			   "-"+cursor.getObject("SERIE")+
			   "-"+cursor.getObject("NUMERO");
	}

}
