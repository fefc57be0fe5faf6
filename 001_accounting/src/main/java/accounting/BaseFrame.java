package accounting;

import java.sql.Connection;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Ventana interna del escritorio de la aplicación (formularios y procesos). Al cerrarla se oculta y se
 * conserva para volver a abrirla con su estado.
 */
public class BaseFrame extends JInternalFrame {

	private final AppContext app;
	private JComponent[] focusComponents = {};
	private Consumer<Record> recordLocator;

	public BaseFrame(ConnectionManager app) {
		this(app, null);
	}

	public BaseFrame(ConnectionManager app, String title) {
		super(title, false, true, true, true);
		this.app = (AppContext) app;
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public AppContext getApp() {
		return app;
	}

	public Connection getConnection() {
		return app.getConnection();
	}

	public void showError(Throwable error) {
		app.showError(error);
	}

	/**
	 * Muestra la ventana en el escritorio y da el foco al primer componente indicado. La primera vez, sus editores que
	 * no muestran ninguna fila quedan como tras Limpiar, con sus valores por defecto.
	 */
	public void open() {
		if (getParent() == null)
			for (PanelBase editor : PanelBase.editorsOf(this))
				if (editor.isNew())
					try {
						editor.clear();
					} catch (Exception ex) {
						throw lombok.Lombok.sneakyThrow(ex);
					}
		app.show(this);
		for (JComponent c : focusComponents) {
			if (c.isEnabled()) {
				UiUtil.focusLater(c);
				break;
			}
		}
	}

	public void close() {
		setVisible(false);
	}

	/** Componentes que reciben el foco al abrir la ventana, y en ese orden al tabular. */
	public void setFocusComponents(JComponent... components) {
		focusComponents = components;
		for (int i = 0; i + 1 < components.length; i++)
			UiUtil.setFocusChain(components[i], components[i + 1]);
	}

	public void setFocusOrder(JComponent... components) {
		setFocusComponents(components);
	}

	public void setFields(JComponent... components) {
		setFocusComponents(components);
	}

	public void setLastFields(JComponent... components) {
		setFocusComponents(components);
	}

	public void registerComponents(JComponent... components) {
		setFocusComponents(components);
	}

	/** La ventana de la aplicación, dueña de los diálogos que abre esta ventana. */
	public AppContext getOwnerFrame() {
		return app;
	}

	/** Cómo sitúa la ventana en un registro dado por su clave (lo pone su editor de registros). */
	public void setRecordLocator(Consumer<Record> locator) {
		recordLocator = locator;
	}

	public void locate(Record key) {
		if (recordLocator == null)
			throw new IllegalStateException("La ventana '" + getTitle() + "' no muestra registros.");
		recordLocator.accept(key);
	}
}
