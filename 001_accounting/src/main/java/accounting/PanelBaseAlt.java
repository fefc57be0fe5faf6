package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ThrowingRunnable;

/**
 * Editor de las filas de una tabla (ver PanelBase) con una lista opcional de sus filas bajo el formulario,
 * que se lee de nuevo al aceptar cambios.
 */
public class PanelBaseAlt extends PanelBase {
	private ListConfig browser;

	public PanelBaseAlt(BaseFrame owner, String tableName, String title) {
		super(owner, tableName, title);
	}

	/** Lista de las filas de la tabla por sus campos de búsqueda; al elegir una se muestra. */
	public ListConfig getBrowser() {
		if (browser == null) {
			browser = new ListConfig(6, this::getConnection, tableName, String.join(",", getKeyFields()), 0, true);
			for (String column : getSearchFields())
				browser.addColumn(column, column, 20, column);
			browser.build();
			browser.setRowListener(() -> {
				Record key = browser.getSelectedKey();
				if (key != null)
					try {
						locate(key);
					}
					catch (SQLException ex) {
						owner.showError(ex);
					}
			});
		}
		return browser;
	}

	public void setBrowseEnabled(boolean enabled) {
		if (enabled) {
			getPanel().add(getBrowser(), BorderLayout.SOUTH);
			getBrowser().reload();
		}
		else if (browser != null)
			getPanel().remove(browser);
	}

	/** Código (clave) y nombre obligatorio de la fila en un formulario arriba, con el componente indicado debajo. */
	FormPanel2 addCodeAndName(TextField code, TextField name, JComponent center) {
		getRecord().bind("CODIGO", code);
		getRecord().bind("NOMBRE", name);
		setKeyFields("CODIGO");
		addSearchFields("CODIGO,NOMBRE");
		setRequired(name, "Nombre");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Código:", code);
		form.addRow("Nombre:", name);
		owner.setFocusComponents(name);
		getPanel().add(form, BorderLayout.NORTH);
		getPanel().add(center, BorderLayout.CENTER);
		return form;
	}

	public void setPrintEnabled(boolean enabled) {
		setPrintable(enabled);
	}

	/** Ejecuta la tarea sobre la base de datos con el cursor de espera; sus errores llegan al que llama. */
	public void submit(ThrowingRunnable task) throws DbException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		owner.getApp().runTask(task);
	}

	/** Guarda la fila y vuelve a leer la lista (sin fila elegida: el editor sigue en la guardada). */
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		super.save();
		if (browser != null) {
			browser.clearMarks();
			browser.reload();
		}
	}

	/** Hay algo que aceptar: una fila nueva o cambiada. */
	public boolean canAccept() {
		return isNew() || !getRecord().equals(getOriginal());
	}

	/** Acepta la fila: la guarda. */
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
		SocketException, SQLException {
		save();
	}

	/** Componente de filtro de los detalles: al cambiar su valor se vuelven a leer, si reload. */
	public void addFilterComponent(ComboField filter, boolean reload) {
		if (reload)
			filter.onSelect(e -> details.forEach(PanelBase::masterChanged));
	}
}
