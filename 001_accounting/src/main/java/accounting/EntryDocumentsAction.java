package accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Exportación de los documentos de los asientos (DOCASIENTOS) entre dos fechas a una carpeta, un archivo por asiento
 * con el nombre "Asiento-" y su número (CALL GET_DOCASIENTOS).
 */
public class EntryDocumentsAction extends ExportReport {

	private final DateField startDate = new DateField();
	private final DateField endDate = new DateField();

	public EntryDocumentsAction(AppContext app) {
		super(app, "DOCASIENTOS", "GET_DOCASIENTOS", "Asientos - Exportación de documentos");
		ExportForm form = new ExportForm(this);
		form.getRecord().put("FECHAINI", startDate);
		form.getRecord().put("FECHAFIN", endDate);
		FormPanel2 panel = new FormPanel2();
		panel.addField("Fecha inicio:", startDate);
		panel.addFieldOnRow("  Fin:", endDate);
		form.getContentPane().add(panel);
	}

	@Override
	protected XArray getParams() {
		return XArray.valueOf(startDate.getObject(), endDate.getObject());
	}

	@Override
	protected String getRowName(ResultSet cursor) throws SQLException {
		return "Asiento-" + cursor.getObject("CODIGO");
	}
}
