package accounting;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;

import lib.util.CurrentSupplier;

/**
 * Proceso del menú contable: su ventana con los campos que añaden las subclases y, al aceptar, tras la confirmación
 * del usuario, el trabajo de run en una transacción (se confirma si termina bien y se deshace si falla) y el mensaje
 * con su resultado.
 */
abstract class LedgerProcess extends BaseAction {

	final AccountingParams params;
	private final FormPanel2 form = new FormPanel2();

	LedgerProcess(AppContext app, AccountingParams params, String title, String action) {
		super(app, title);
		this.params = params;
		new ActionDialog(this) {
			{
				form.setBorder(new EmptyBorder(5, 5, 5, 5));
				FormPanel2 footer = new FormPanel2();
				footer.setBorder(new EmptyBorder(5, 5, 5, 5));
				footer.addText("Pulse", 2);
				footer.setIcon(Icons.POINTER);
				footer.addText("para " + action + " . . .");
				getContentPane().add(form, BorderLayout.CENTER);
				getContentPane().add(footer, BorderLayout.SOUTH);
			}

			@Override
			public boolean canSave() {
				return Confirmer.confirm(this);
			}

			@Override
			public void performAction() throws IOException, SQLException {
				Connection conn = getConnection();
				// The connection's auto-commit mode is restored in finally, so the work of run is
				// one transaction whatever the mode was before.
				boolean autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);
				String message;
				try {
					message = run(conn, getRecord());
					conn.commit();
				} catch (Exception ex) {
					// Any failure, checked or not, undoes the partial work and is passed on; close
					// and the result message are then skipped.
					conn.rollback();
					throw ex;
				} finally {
					conn.setAutoCommit(autoCommit);
				}
				// Only reached once the commit has succeeded.
				close();
				Dialogs.show(getApp(), getTitle(), message, "Aceptar", Dialogs.INFORMATION);
				finished();
			}

			@Override
			public void extraAction() {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(getTitle());
				// Cancelling the chooser leaves FICHERO as it was.
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					getRecord().set("FICHERO", chooser.getSelectedFile().getPath());
			}
		};
	}

	/** El trabajo del proceso con los valores de los campos; devuelve el mensaje que se muestra al terminar. */
	abstract String run(Connection conn, Record values) throws IOException, SQLException;

	/** Tras mostrar el resultado: las subclases que cambian los parámetros de la empresa los vuelven a leer. */
	void finished() throws IOException, SQLException {
	}

	/** Añade una fila con el campo del valor (y otros componentes detrás); obligatorio si se da el nombre del dato. */
	<T extends CurrentSupplier> T addField(String label, String name, T field, String required, Object... more) {
		dialog.getRecord().bind(name, field);
		if (required != null)
			dialog.setRequired(name, required);
		// The value field goes first in the row, followed by the extra components in the order
		// given.
		Object[] items = new Object[more.length + 1];
		items[0] = field;
		System.arraycopy(more, 0, items, 1, more.length);
		form.addRow(label, items);
		return field;
	}

	/** Campo del fichero que se importa (FICHERO): se escribe o se elige con el botón de la barra. */
	void addFile() {
		addField("Fichero:", "FICHERO", new TextField(40, 250), "Fichero");
		dialog.setExtraActionEnabled(true);
	}

	/**
	 * Las líneas del fichero con sus valores separados por ';' como los guarda Excel en español (CsvWriter): en
	 * Windows-1252, entre comillas los que llevan ';' o comillas (dobladas), sin espacios alrededor y null los vacíos.
	 * Las líneas en blanco no cuentan.
	 */
	static List<String[]> readLines(Record values) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(values.getString("FICHERO").trim()).toPath(), Charset.forName("windows-1252"))) {
			if (line.isBlank())
				continue;
			List<String> fields = new ArrayList<>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			// The index runs one past the end and reads a ';' there, so the last field is stored
			// like the others: "a;" gives [a, null].
			for (int i = 0; i <= line.length(); i++) {
				char c = i < line.length() ? line.charAt(i) : ';';
				// Inside quotes, a doubled quote adds one quote: "x;""y""";2 gives [x;"y", 2].
				if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
					field.append(line.charAt(i++));
				else if (c == '"')
					quoted = !quoted;
				else if (c != ';' || quoted)
					field.append(c);
				else {
					// Blank fields become null; the others are trimmed.
					fields.add(field.toString().isBlank() ? null : field.toString().trim());
					field.setLength(0);
				}
			}
			lines.add(fields.toArray(new String[0]));
		}
		return lines;
	}
}
