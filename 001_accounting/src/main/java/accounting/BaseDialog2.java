package accounting;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.PrintStream;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.SystemInfo;

/**
 * Ventana auxiliar de un trabajo (progreso, vista previa, escritura de PDF o
 * impresión) en el escritorio de la aplicación activa. Al cerrarla se pregunta
 * a confirmClose(), que puede cancelar el trabajo en lugar de cerrarla.
 */
public class BaseDialog2 extends BaseFrame {
	private boolean shown;

	public BaseDialog2(String title) {
		super(currentApp(), title);
		// Closing always goes through confirmClose, which may refuse and keep the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				if (confirmClose())
					dispose();
			}
		});
	}

	/** La ventana principal activa o, si no hay ninguna, la última abierta (una ventana oculta no lo está). */
	private static AppContext currentApp() {
		// An active window wins and is kept. Otherwise a later visible window replaces the current
		// one, and any later window replaces a hidden one. The result is null when no AppContext
		// frame exists, which the methods below allow for.
		AppContext app = null;
		for (Frame frame : Frame.getFrames())
			if (frame instanceof AppContext && (app == null || !app.isActive() && (frame.isVisible() || !app.isVisible())))
				app = (AppContext) frame;
		return app;
	}

	/** Si se puede cerrar la ventana. */
	public boolean confirmClose() {
		return true;
	}

	/** Muestra la ventana (en el thread de la interfaz); la primera vez llama a onFirstShow(). */
	public void display() {
		if (!shown)
			onFirstShow();
		else if (getApp() != null)
			getApp().show(this);
	}

	/** Se muestra con el tamaño que se le haya dado, o con el justo para su contenido. */
	public void onFirstShow() {
		shown = true;
		// The size is read before showing. A width above 0 means the size was set beforehand and
		// is restored. Otherwise the size given on showing is kept.
		Dimension size = getSize();
		if (getApp() != null)
			getApp().show(this);
		if (size.width > 0)
			setSize(size);
	}

	/** Salida estándar y de errores de los threads del trabajo. */
	PrintStream taskOut() {
		// Without an application window, job output goes to the process's own streams.
		return getApp() == null ? System.out : getApp().getOutStream();
	}

	PrintStream taskErr() {
		return getApp() == null ? System.err : getApp().getErrStream();
	}

	@Override
	public void showError(Throwable error) {
		// With no application window to show it in, the error is reported through SystemInfo.
		if (getApp() == null)
			SystemInfo.reportError(error);
		else
			super.showError(error);
	}
}
