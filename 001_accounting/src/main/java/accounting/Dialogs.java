package accounting;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Diálogos de mensaje, confirmación y elección con los textos de los botones en castellano. */
public final class Dialogs {

	public static final int INFO = JOptionPane.INFORMATION_MESSAGE;
	public static final int INFORMATION = INFO;
	public static final int messageType = INFO;
	public static final int WARNING = JOptionPane.WARNING_MESSAGE;
	public static final int DISCARD = WARNING;
	public static final int ERROR = JOptionPane.ERROR_MESSAGE;
	public static final int QUESTION = JOptionPane.QUESTION_MESSAGE;
	public static final int CONFIRM = QUESTION;

	private Dialogs() {
	}

	/** Muestra las opciones y devuelve la elegida, o null si se cierra el diálogo. */
	public static String choose(Component parent, String title, String message, String[] options, int type) {
		int i = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, type, null,
				options, options[0]);
		return i < 0 ? null : options[i];
	}

	/** Devuelve true si se elige la primera opción. */
	public static boolean confirm(Component parent, String title, String message, String yes, String no, int type) {
		return yes.equals(choose(parent, title, message, new String[] { yes, no }, type));
	}

	public static boolean ask(Component parent, String title, String message, String yes, String no, int type) {
		return confirm(parent, title, message, yes, no, type);
	}

	public static void showMessage(Component parent, String title, String message, String button, int type) {
		choose(parent, title, message, new String[] { button }, type);
	}

	public static void message(Component parent, String title, String message, String button, int type) {
		showMessage(parent, title, message, button, type);
	}

	public static void show(Component parent, String title, String message, String button, int type) {
		showMessage(parent, title, message, button, type);
	}
}
