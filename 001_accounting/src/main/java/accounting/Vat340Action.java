/*
 * Shows a dialog for the dates and an output file. On accept, it runs a server procedure whose
 * rows are written as text. The first line holds the column labels and each row follows, with
 * fields separated by ';' and lines ended by CRLF, encoded as ISO-8859-1. addFields and arguments
 * are package-private hooks: the dialog gets its fields from one and the procedure's arguments
 * from the other, so another procedure with other inputs can reuse the same dialog and writer.
 */
package accounting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.SystemInfo;

/**
 * Modelo 340: escribe en un archivo de texto los registros que da su procedimiento del servidor (CALL INF_IVA_340,
 * Vat340Report) entre dos fechas, una línea por registro con sus campos separados por ';' y, en la primera, sus
 * nombres. Los modelos 347 y 349 (Vat347Action, Vat349Action) son este mismo proceso con otros parámetros.
 */
public class Vat340Action extends BaseAction {

	final DateField fromField = new DateField(), toField = new DateField();
	final TextField fileField = new TextField(40);
	final AccountingParams session;
	/**
	 * The procedure name is inserted into the CALL text; only its arguments are bound as
	 * parameters.
	 */
	private final String procedure;

	public Vat340Action(AppContext app, AccountingParams session) {
		this(app, session, "Modelo 340", "INF_IVA_340");
	}

	Vat340Action(AppContext app, AccountingParams session, String title, String procedure) {
		super(app, title);
		this.session = session;
		this.procedure = procedure;
		new Dialog();
	}

	/** Los campos del diálogo, enlazados a su registro; por defecto las fechas del periodo. */
	void addFields(ActionDialog dialog, FormPanel2 panel) {
		dialog.getRecord().bind("FECHAINI", fromField);
		dialog.getRecord().bind("FECHAFIN", toField);
		dialog.setRequired("FECHAINI", "Fecha inicio");
		dialog.setRequired("FECHAFIN", "Fecha fin");
		dialog.setDefault(fromField, session.periodDate(0));
		dialog.setDefault(toField, session.periodDate(12));
		panel.addField("Fecha inicio:", fromField);
		panel.addField("Fecha fin:", toField);
	}

	/** Los argumentos del procedimiento. */
	Object[] arguments() {
		return new Object[] { fromField.getObject(), toField.getObject() };
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(Vat340Action.this);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			addFields(this, panel);
			getRecord().bind("FICHERO", fileField);
			setRequired("FICHERO", "Archivo");
			// The default file is the title with spaces turned into underscores, in the user's
			// home folder, so "Modelo 340" gives "Modelo_340.txt".
			setDefault(fileField, System.getProperty("user.home") + java.io.File.separator + getTitle().replace(' ', '_') + ".txt");
			panel.addField("Archivo:", fileField);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() {
			close();
			// The file name and arguments are read here, before the background task starts, so the
			// task works with the values as they were when accepted.
			String file = fileField.getText();
			Object[] args = arguments();
			new DatabaseTask(Vat340Action.this) {
				@Override
				public void execute() throws SQLException {
					// One placeholder is added per argument: two arguments give "CALL INF_IVA_340
					// (?,?)".
					StringBuilder sql = new StringBuilder("CALL " + procedure + " (");
					for (int i = 0; i < args.length; i++)
						sql.append(i == 0 ? "?" : ",?");
					int count = 0;
					try (PreparedStatement st = getConnection().prepareStatement(sql + ")");
							Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
						VatListReport.setArgs(st, args);
						ResultSet rs = st.executeQuery();
						ResultSetMetaData md = rs.getMetaData();
						for (int c = 1; c <= md.getColumnCount(); c++)
							out.write((c > 1 ? ";" : "") + md.getColumnLabel(c));
						out.write("\r\n");
						// Cancelling the task stops the loop between rows, leaving a file with the
						// header and the rows already written.
						while (isActive() && rs.next()) {
							for (int c = 1; c <= md.getColumnCount(); c++) {
								Object value = rs.getObject(c);
								// Null becomes an empty field. Decimals use toPlainString to avoid
								// exponent notation, so 1E+3 is written as "1000".
								out.write((c > 1 ? ";" : "") + (value == null ? "" : value instanceof BigDecimal d ? d.toPlainString() : value));
							}
							out.write("\r\n");
							count++;
						}
					} catch (IOException e) {
						// Write errors are turned into SQLException so they reach the task's usual
						// error path.
						throw SystemInfo.toSQLException(e);
					}
					// The count covers data rows only, not the header line.
					publish(count + " registros escritos en " + file);
				}
			};
		}
	}
}
