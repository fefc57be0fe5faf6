/*
 * Shared Swing settings and helpers: fixed fonts, colors and borders, and static methods for look
 * and feel, focus, error display and tasks run under a wait cursor. init sets the look and feel
 * from the user's preferences, then resizes every font default to the preferred size, so it should
 * run before components are built. The focus helpers all lead to focusAndSelect, focusLater or
 * setFocusChain. runTask swaps the window cursor around a task.
 */
package accounting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.JTextComponent;

import lib.util.SystemInfo;
import lib.util.Task;

/** Utilidades comunes de la interfaz: fuentes, colores, foco, errores y tareas con cursor de espera. */
public final class UiUtil {

	public static final Font labelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static final Font BOLD_FONT = labelFont.deriveFont(Font.BOLD);
	public static final Font STATUS_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
	/**
	 * Same Font object as STATUS_FONT, under a second name; ERROR below does the same for
	 * ERROR_COLOR.
	 */
	public static final Font statusFont = STATUS_FONT;

	public static final Color INVALID_COLOR = new Color(255, 220, 220);
	public static final Color ERROR_COLOR = new Color(192, 0, 0);
	public static final Color ERROR = ERROR_COLOR;
	public static final Color modifiedColor = new Color(255, 255, 210);
	public static final Color borderColor = Color.lightGray;
	public static final Color gridLineColor = Color.gray;
	public static final Color gridInnerLineColor = Color.lightGray;
	public static final Color toolBarColor = new Color(236, 236, 236);

	public static final Border FIELD_BORDER = new LineBorder(borderColor);
	public static final Border TEXT_AREA_BORDER = new EmptyBorder(2, 3, 2, 3);
	public static final Border cellPadding = new EmptyBorder(1, 2, 1, 2);

	private UiUtil() {
	}

	/** Aplica el aspecto y el tamaño de letra de las preferencias del usuario. */
	public static void init() {
		// If the look and feel can't be set, the error is only logged, and the loop still resizes
		// the fonts of whichever look is active.
		try {
			UIManager.setLookAndFeel(PreferencesDialog.getLookAndFeelName());
		} catch (Exception e) {
			SystemInfo.log(e);
		}
		// The loop walks a copied array of keys, so the puts inside it don't change the set being
		// iterated. Only FontUIResource values are replaced, and they are wrapped again as
		// FontUIResource. Example: a 12-point default with a preferred size of 14 becomes
		// 14-point.
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			if (UIManager.get(key) instanceof FontUIResource font)
				UIManager.put(key, new FontUIResource(font.deriveFont((float) PreferencesDialog.getFontSize())));
		}
	}

	public static boolean isDebugMode() {
		// True only when the system property app.debug is set to "true", ignoring case.
		return Boolean.getBoolean("app.debug");
	}

	private static String lookId() {
		return UIManager.getLookAndFeel().getID();
	}

	public static boolean isMacLook() {
		return "Aqua".equals(lookId());
	}

	public static boolean isWindowsLook() {
		return "Windows".equals(lookId());
	}

	public static boolean isSystemLookAndFeel() {
		// Compares class names, so a subclass of the system look gives false.
		return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
	}

	public static boolean needsButtonInsets() {
		return !isMacLook();
	}

	public static boolean useSeparatorBorders() {
		return !isMacLook();
	}

	public static JFrame frameOf(Component c) {
		// Returns null when c is not inside a JFrame, for example when it sits in a dialog.
		return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, c);
	}

	public static void focus(JComponent c) {
		c.requestFocusInWindow();
	}

	public static void focusLater(JComponent c) {
		focusLater(1, c);
	}

	/** Da el foco al componente tras esperar el número de vueltas indicado de la cola de eventos. */
	public static void focusLater(int rounds, JComponent c) {
		Tasks.runLater(rounds, c::requestFocusInWindow);
	}

	public static void requestInitialFocus(JComponent c) {
		focusLater(c);
	}

	public static void focusAndSelect(JComponent c) {
		focus(c);
		// Only text components get their content selected; other components only get the focus
		// request.
		if (c instanceof JTextComponent text)
			text.selectAll();
	}

	public static void selectField(JComponent c) {
		focusAndSelect(c);
	}

	/** Termina la edición de la tabla que tiene el foco antes de pasarlo a otra celda. */
	public static void prepareFocus() {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// The focus owner is often the editor inside a cell, so the code looks for the enclosing
		// table. If stopCellEditing rejects the value, the table stays in editing mode.
		JTable table = owner == null ? null : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, owner);
		if (table != null && table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	/** Al pulsar el tabulador en el campo, el foco pasa al primero de los siguientes que lo admita. */
	public static void setFocusChain(JComponent from, JComponent... next) {
		// With the default forward keys cleared, Tab reaches this input map instead of being taken
		// by the focus manager.
		from.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Set.of());
		from.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "focusChain");
		from.getActionMap().put("focusChain", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (JComponent c : next) {
					// Example: with next = B (disabled) and C (showing), focus goes to C.
					if (c.isShowing() && c.isEnabled() && c.isFocusable()) {
						c.requestFocusInWindow();
						return;
					}
				}
				// If no candidate qualifies, the usual next component in the focus order gets the
				// focus.
				from.transferFocus();
			}
		});
	}

	public static void chainFocus(JComponent from, JComponent... next) {
		setFocusChain(from, next);
	}

	public static void linkFocus(JComponent from, JComponent... next) {
		setFocusChain(from, next);
	}

	public static void linkFields(JComponent from, JComponent... next) {
		setFocusChain(from, next);
	}

	/** Muestra el componente: selecciona las pestañas que lo contienen y le da el foco. */
	public static void showComponent(JComponent comp) {
		Component child = comp;
		// child stays one level below c, so each enclosing tabbed pane, nested ones included,
		// selects the tab that holds comp.
		for (Component c = comp.getParent(); c != null; child = c, c = c.getParent()) {
			if (c instanceof JTabbedPane tabs)
				tabs.setSelectedComponent(child);
		}
		// The focus request is deferred so it runs after the tab switch has made comp visible.
		focusLater(comp);
	}

	public static void showError(Component parent, Throwable error) {
		SystemInfo.log(error);
		Dialogs.showMessage(parent, "Error", SystemInfo.messageOf(error), "Aceptar", Dialogs.ERROR);
	}

	/** Ejecuta la tarea con el cursor de espera en la ventana del componente. */
	public static void runTask(Component c, Task task) throws Exception {
		// A null window means the task runs with no cursor change.
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		Cursor old = w == null ? null : w.getCursor();
		if (w != null)
			w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			task.run();
		} finally {
			if (w != null)
				w.setCursor(old);
		}
	}
}
