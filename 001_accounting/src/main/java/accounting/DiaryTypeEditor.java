/*
 * Edits diary types in TDIARIOS by numeric code and name. Diary type 1, the general diary, is
 * protected against deletion and against saving changes.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

class DiaryTypeEditor extends PanelBaseAlt {

	private NumberField codigo = new NumberField(2);
	private TextField nombre = new TextField(30);

	DiaryTypeEditor(DiaryTypesWindow owner) {
		super(owner, "TDIARIOS", "Tipos de diario");

		getRecord().bind("CODIGO", codigo);
		getRecord().bind("NOMBRE", nombre);

		setKeyFields("CODIGO");
		addSearchFields("CODIGO");
		addSearchFields("NOMBRE");

		FormPanel2 form = new FormPanel2();
		form.addRow("Código:", codigo);
		form.addRowWithIcon("Nombre:", nombre, Icons.HINT);
		owner.setFocusComponents(new JComponent[] { nombre });
		getPanel().add(form);
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// Only a changed record with code 1 is refused. Renaming type 1 throws, while saving type
		// 1 unchanged or editing type 2 reaches super.save().
		if (!getRecord().equals(getOriginalRecord()) && codigo.getNumber().intValue() == 1)
			throw new SQLException("No se puede modificar el tipo de diario 1 porque es el general.");
		super.save();
	}

	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// The check runs before super.delete(), so type 1 is never removed whether or not it was
		// edited.
		if (codigo.getNumber().intValue() == 1)
			throw new SQLException("No se puede borrar el tipo de diario 1 porque es el general.");
		super.delete();
	}

}
