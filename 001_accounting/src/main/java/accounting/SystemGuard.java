package accounting;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Protege la ventana de la aplicación mientras se eligen y abren las bases de datos: entre begin y end muestra el
 * cursor de espera y sus menús no responden, para que no se abra nada sobre una conexión que está cambiando.
 */
public class SystemGuard {

	private final AppContext app;
	private Cursor cursor;

	public SystemGuard(AppContext app) {
		this.app = app;
	}

	public void begin() {
		cursor = app.getCursor();
		app.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setMenusEnabled(false);
	}

	public void end() {
		setMenusEnabled(true);
		app.setCursor(cursor);
	}

	private void setMenusEnabled(boolean enabled) {
		for (Component menu : app.getJMenuBar().getComponents())
			menu.setEnabled(enabled);
	}
}
