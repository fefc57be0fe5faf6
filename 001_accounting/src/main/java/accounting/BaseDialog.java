package accounting;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Diálogo de la aplicación, modal si se pide. Recuerda si se aceptó; la tecla Escape lo cierra y, si tiene
 * barra de botones, Intro pulsa el primero.
 */
public class BaseDialog extends JDialog {

	private AppContext app;
	private boolean accepted;

	/** Diálogo no modal de la ventana de la aplicación. */
	public BaseDialog(ConnectionManager app) {
		this(app, null, false);
		this.app = (AppContext) app;
	}

	public BaseDialog(Component owner, String title, boolean modal) {
		super(owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), title,
				modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getRootPane().registerKeyboardAction(e -> close(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public AppContext getAppContext() {
		return app;
	}

	/** Muestra el diálogo; si es modal, vuelve al cerrarse. */
	public void showDialog() {
		resetChoice();
		if (getWidth() == 0) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		setVisible(true);
	}

	public void onDismiss() {
		showDialog();
	}

	/** Olvida la respuesta anterior antes de volver a mostrar el diálogo. */
	public void resetChoice() {
		accepted = false;
	}

	/** Cierra el diálogo dándolo por aceptado. */
	public void accept() {
		accepted = true;
		close();
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void close() {
		setVisible(false);
	}

	public void closeDialog() {
		close();
	}

	/** Intro pulsa el primer botón de la barra. */
	public void setToolBar(JToolBar bar) {
		getRootPane().registerKeyboardAction(e -> {
			for (Component c : bar.getComponents()) {
				if (c instanceof AbstractButton button && button.isEnabled()) {
					button.doClick();
					return;
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void registerToolBar(JToolBar bar) {
		setToolBar(bar);
	}

	public void showComponent(JComponent comp) {
		UiUtil.showComponent(comp);
	}

	public void showError(Throwable error) {
		if (app != null)
			app.showError(error);
		else
			UiUtil.showError(this, error);
	}

	public void showError(String message) {
		showError(new DbException(message));
	}
}
