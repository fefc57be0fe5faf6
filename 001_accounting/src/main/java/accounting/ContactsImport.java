/*
 * Reads the chosen UTF-8 file and treats its first non-blank line as the column header and every
 * later line as one contact. It passes the selected type, the header and the rows as arrays to
 * IMPORTAR_PERSONAL in a single transaction. On success it closes the dialog and shows the MENSAJE
 * the procedure returns.
 */
package accounting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;

/**
 * Importación de contactos de un fichero de texto (UTF-8) con los campos separados por ';': la primera línea dice con
 * los nombres de las columnas de CONTACTOS qué es cada campo (NOMBREF;DNICIF;EMAIL...) y cada una de las demás es un
 * contacto del tipo elegido. Los da de alta CALL IMPORTAR_PERSONAL (PersonnelImport), todos o ninguno.
 */
public class ContactsImport extends BaseAction {

	/**
	 * Path of the file to import. It is bound to FICHERO and must be filled.
	 */
	final TextField file = new TextField(50, 250);
	/**
	 * Contact type. The codes C, P, A, B and R are sent as the procedure's first argument.
	 */
	final ComboField type = new ComboField(false);

	public ContactsImport(AppContext app, AccountingParams params) {
		super(app, "Importación de contactos");
		type.addItem("Clientes", "C");
		type.addItem("Proveedores", "P");
		type.addItem("Acreedores", "A");
		type.addItem("Bancos", "B");
		type.addItem("Representantes", "R");
		// The dialog is built only after the combo has its items, because its constructor sets the
		// combo's default to C.
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(ContactsImport.this);
			file.setAutoFormat(false);
			getRecord().bind("FICHERO", file);
			getRecord().bind("TIPO", type);
			setRequired("FICHERO", "Fichero");
			setDefault(type, "C");
			JButton choose = new JButton("...");
			// The "..." button copies the chosen path into the field. Cancelling the chooser
			// leaves the field as it was.
			choose.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					file.setObject(chooser.getSelectedFile().getPath());
			});
			FormPanel2 fld = new FormPanel2();
			fld.setBorder(new EmptyBorder(5, 5, 5, 5));
			fld.addField("Fichero:", file, choose);
			fld.addField("Contactos de tipo:", type);
			getContentPane().add(fld);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			List<String> lines = Files.readAllLines(Path.of(file.getString()), StandardCharsets.UTF_8);
			// Blank lines are dropped before the header is taken, so a leading empty line cannot
			// become the header.
			lines.removeIf(String::isBlank);
			// Removes every U+FEFF. A file saved with a byte-order mark would otherwise glue it to
			// the first column name.
			lines.replaceAll(line -> line.replace("\uFEFF", ""));
			// A file that holds only a header passes this check and sends an empty row array.
			if (lines.isEmpty())
				throw new DbException("El fichero está vacío.");
			XArray rows = new XArray();
			// The limit -1 keeps trailing empty fields, so "ANA;;" gives three fields and a row
			// keeps as many fields as the header.
			for (String line : lines.subList(1, lines.size()))
				rows.add(new XArray(List.of(line.split(";", -1))));
			String message;
			// The connection's auto-commit mode is saved so the finally block can restore it,
			// whether the call commits or fails.
			boolean autoCommit = getConnection().getAutoCommit();
			getConnection().setAutoCommit(false);
			try (PreparedStatement st = getConnection().prepareStatement("CALL IMPORTAR_PERSONAL (?,?,?)")) {
				st.setObject(1, type.getObject());
				st.setObject(2, new XArray(List.of(lines.get(0).split(";", -1))));
				st.setObject(3, rows);
				ResultSet rs = st.executeQuery();
				rs.next();
				message = rs.getString("MENSAJE");
				getConnection().commit();
			}
			catch (SQLException ex) {
				// Any SQL error undoes everything the procedure did, so no contact is added, and
				// the error is passed on. The dialog then stays open.
				getConnection().rollback();
				throw ex;
			}
			finally {
				getConnection().setAutoCommit(autoCommit);
			}
			close();
			Dialogs.show(getApp(), getTitle(), message, "Aceptar", Dialogs.INFORMATION);
		}
	}
}
