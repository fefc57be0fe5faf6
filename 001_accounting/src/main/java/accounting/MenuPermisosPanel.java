/*
 * Edits menu permission records in a form with a code field and a name field, and places the panel
 * supplied by the owning frame's module below them. The constructor binds both fields to columns
 * before laying out the form. Insert and update pass the module's permissions to the base class
 * before saving. Delete runs the module's permission deletion inside a transaction. Load lets the
 * base class fill the form before the module reloads.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

class MenuPermisosPanel extends PanelBaseAlt {

	private TextField
			codigo = new CodeField(6),
			nombre = new TextField(40);

	final MenuPermisosFrame app;

	MenuPermisosPanel(MenuPermisosFrame app) {
		super(app, "MENPERMISOS", "Permisos de menús");
		this.app = app;
		setFormName("FRM_MENPERMISOS");
		setEditable(true);

		setupTable();
		buildLayout();
	}

	private void setupTable() {
		FieldMap fields = fieldMap();
		fields.bind("CODIGO", codigo);
		fields.bind("NOMBRE", nombre);
		setKeyField("CODIGO");
		addSearchField("CODIGO");
		addSearchField("NOMBRE");
		setRequired(nombre, "Nombre");
	}

	private void buildLayout() {
		FormLayout layout = new FormLayout();
		layout.addRow("Código:", codigo);
		layout.addRow("Nombre:", nombre);
		layout.setGap(4);
		getBodyPanel().add(layout, BorderLayout.NORTH);

		getBodyPanel().add(app.module.createPanel(), BorderLayout.CENTER);
	}

	@Override
	public void insert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The permissions are set as extra data before super.insert so that the base save uses the
		// module's current state; update keeps the same order.
		setExtraData(app.module.getPermissions());
		super.insert();
	}

	@Override
	public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		setExtraData(app.module.getPermissions());
		super.update();
	}

	@Override
	public void delete() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		runInTransaction(() -> app.module.deletePermissions((String) codigo.getObject()));
		app.module.panel.repaint();
	}

	@Override
	public void load() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.load();
		app.module.reload();
	}

}
