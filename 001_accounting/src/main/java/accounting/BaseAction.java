package accounting;

import java.sql.Connection;

/**
 * Proceso de la aplicación que se inicia desde el menú: muestra su diálogo ({@link ActionDialog}) y
 * ejecuta su trabajo, en segundo plano si es largo ({@link DatabaseTask}).
 */
public class BaseAction {

	private final AppContext app;
	private final String title;
	ActionDialog dialog;

	public BaseAction(ConnectionManager app, String title) {
		this.app = (AppContext) app;
		this.title = title;
	}

	public AppContext getApp() {
		return app;
	}

	public String getTitle() {
		return title;
	}

	public Connection getConnection() {
		return app.getConnection();
	}

	/** Inicia el proceso: abre su diálogo con los valores por defecto. */
	public void confirm() {
		dialog.open();
	}

	/** Inicia el proceso con los valores del registro indicado (p. ej. el de un formulario). */
	public void configure(Record record) {
		confirm();
		dialog.getRecord().copyFrom(record);
	}
}
