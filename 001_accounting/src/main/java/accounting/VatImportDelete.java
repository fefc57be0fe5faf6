/*
 * A dialog opens as soon as the object is constructed. Once the user confirms, the dialog closes
 * and the delete procedure runs as a background database task, which publishes how many records it
 * removed. The dialog and the task share the field objects below.
 */
package accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Borrado de una importación de registros de IVA (VatImport): borra los registros de una serie registrados entre dos
 * fechas con CALL IMPORTAR_IVA_BORRAR (VatImportRemoval), con sus asientos y vencimientos, en segundo plano.
 */
public class VatImportDelete extends BaseAction {

	/**
	 * These are instance fields, so the anonymous task reads their values when it runs.
	 */
	final ComboField tableField = new ComboField(false);
	final TextField seriesField = new TextField(2);
	final DateField fromField = new DateField(), toField = new DateField();

	public VatImportDelete(AppContext app) {
		super(app, "Borrado de registros de IVA importados");
		// The item codes are the table name passed as the procedure's first argument.
		tableField.addItem("IVA repercutido", "IVAREP");
		tableField.addItem("IVA soportado", "IVASOP");
		new ActionDialog(this) {
			{
				getRecord().bind("TABLA", tableField);
				getRecord().bind("SERIE", seriesField);
				getRecord().bind("FECHAINI", fromField);
				getRecord().bind("FECHAFIN", toField);
				// The table is not required; instead it is defaulted to IVAREP.
				setRequired("SERIE", "Serie");
				setRequired("FECHAINI", "Fecha inicio");
				setRequired("FECHAFIN", "Fecha fin");
				setDefault(tableField, "IVAREP");
				FormPanel2 panel = new FormPanel2();
				panel.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel.addField("Registro:", tableField);
				panel.addField("Serie:", seriesField);
				panel.addField("Fecha inicio:", fromField);
				panel.addField("Fecha fin:", toField);
				getContentPane().add(panel);
			}

			@Override
			public boolean canSave() {
				// Nothing is deleted unless the user confirms.
				return Confirmer.confirm(this);
			}

			@Override
			public void performAction() {
				// The dialog closes first; the task still reads the fields afterwards.
				close();
				new DatabaseTask(VatImportDelete.this) {
					@Override
					public void execute() throws SQLException {
						try (PreparedStatement st = getConnection().prepareStatement("CALL IMPORTAR_IVA_BORRAR (?,?,?,?)")) {
							// The argument order (table, series, from, to) matches the four
							// placeholders.
							VatListReport.setArgs(st, tableField.getObject(), seriesField.getObject(), fromField.getObject(), toField.getObject());
							ResultSet rs = st.executeQuery();
							// If the procedure returns no row, the message reports 0 deleted.
							publish((rs.next() ? rs.getInt(1) : 0) + " registros borrados.");
						}
					}
				};
			}
		};
	}
}
