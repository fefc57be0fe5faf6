/*
 * A modal dialog that edits the user's preferences and keeps the values read at start-up in static
 * fields, which the static helpers use to build tooltips and keystrokes for other windows. The
 * static initializer reads the "bd4/preferences" node once, when the class loads. showDialog
 * copies those static values into the controls and shows the dialog. If the user accepts, it
 * writes the controls back to the node and flushes it. Apart from openPdfs, the static fields keep
 * their loaded values, so most changes only apply on the next run.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lib.util.Equality;
import lib.util.SystemInfo;

/**
 * Diálogo de preferencias generales de usuario.
 */
public class PreferencesDialog extends BaseDialog {

	/**
	 * fontSizeBox holds Integer items and the other two boxes hold Boolean items; showDialog casts
	 * the selected objects to those types.
	 */
	private ComboField fontSizeBox	  = new ComboField("Tamaño del texto");
	private ComboField lookAndFeelBox = new ComboField("Aspecto");
	private ComboField pdfBox		  = new ComboField("Ficheros PDF");

	private CheckBox   largeIconsBox  = new CheckBox("Iconos grandes");

	/**
	 * Each field holds a function-key number, kept between 1 and 9 by the validator that
	 * bindFunctionKey installs.
	 */
	private NumberField helpKeyField   = new NumberField(2);
	private NumberField saveKeyField   = new NumberField(2);
	private NumberField clearKeyField  = new NumberField(2);
	private NumberField deleteKeyField = new NumberField(2);
	private NumberField undoKeyField   = new NumberField(2);
	private NumberField findKeyField   = new NumberField(2);
	private NumberField refindKeyField = new NumberField(2);

	/**
	 * Only the accept action sets this to true, after all seven key fields pass their checks.
	 * showDialog clears it before showing the dialog and saves nothing unless it is true.
	 */
	private boolean accepted = false;

	/**
	 * Both font sizes are assigned in the finally block of the static initializer, so they are set
	 * even if reading the preferences fails.
	 */
	private static int defaultFontSize;
	private static int fontSize;
	private static boolean largeIcons        = false;
	/**
	 * Defaults to true on Mac. Only on Mac is it read back from the stored preferences.
	 */
	private static boolean nativeLookAndFeel = SystemInfo.IS_MAC;
	private static boolean openPdfs          = false;

	/**
	 * These defaults match the fallbacks passed to readKeyPref. They stay in effect when the
	 * environment is headless, because the initializer then skips reading.
	 */
	private static int helpKey   = 1;
	private static int saveKey   = 9;
	private static int clearKey  = 8;
	private static int deleteKey = 6;
	private static int undoKey   = 3;
	private static int findKey   = 4;
	private static int refindKey = 5;

	
	public PreferencesDialog(JFrame parent) {
		super(parent, "Preferencias", true);

		setResizable(false);

		ToolButton acceptButton  = new ToolButton(Icons.ACCEPT);
		ToolButton defaultsButton = new ToolButton(Icons.UNDO);

		// The fields are checked in order and the first failure returns, which keeps the dialog
		// open with that value to correct. bindButton also binds the save function key and
		// Ctrl+Enter to this button.
		bindButton(acceptButton, "Aceptar", event -> {

			// En caso de que haya algún error permitir corregir el valor erroneo.

			if (!helpKeyField.checkValue(true))
				return;

			if (!saveKeyField.checkValue(true))
				return;

			if (!clearKeyField.checkValue(true))
				return;

			if (!deleteKeyField.checkValue(true))
				return;

			if (!undoKeyField.checkValue(true))
				return;

			if (!findKeyField.checkValue(true))
				return;

			if (!refindKeyField.checkValue(true))
				return;

			accepted = true;
			close();
		});

		defaultsButton.setToolTipText("Valores por defecto");
		defaultsButton.setActionListener(event -> {
			// Restoring defaults deletes both the "rectangles" and "preferences" nodes under
			// "bd4". It leaves accepted false, so showDialog returns after close without writing
			// the old values back.
			if (!Dialogs.confirm(this, getTitle(), "¿Desea restaurar los valores por defecto?\n\n"
					+ "Los cambios no tendrán efecto hasta la próxima ejecución del programa.",
					"Sí", "No", Dialogs.QUESTION))
				return;
			try {
				Preferences root = Preferences.userRoot().node("bd4");
				root.node("rectangles" ).removeNode();
				root.node("preferences").removeNode();

				accepted  = false;
				// openPdfs is reset at once, while every other static field keeps its current
				// value until the next run.
				openPdfs  = false;

				close();
			} catch (BackingStoreException ex) {
				SystemInfo.handle(ex);
			}
		});
		
		// Elemento configurador del tamaño de la letra.

		fontSizeBox.clearItems();

		// The listed sizes stay within the 11 to 22 range the static initializer accepts, but 13
		// is not listed. showDialog's null check covers a stored size that the box cannot select.
		fontSizeBox.addItem("11 : Muy pequeño", 11);
		fontSizeBox.addItem("12 : Pequeño ", 12);
		fontSizeBox.addItem("14", 14);
		fontSizeBox.addItem("15", 15);
		fontSizeBox.addItem("16 : Mediano ", 16);
		fontSizeBox.addItem("17", 17);
		fontSizeBox.addItem("18 : Grande ", 18);
		fontSizeBox.addItem("19", 19);
		fontSizeBox.addItem("20 : Muy grande ", 20);
		fontSizeBox.addItem("21", 21);
		fontSizeBox.addItem("22 : Extra grande ", 22);

		// Elemento configurador del aspecto (Java del sistema operativo).

		lookAndFeelBox.clearItems();
		lookAndFeelBox.addItem("Java ", false);
		// The label comes from the os.name system property. Selecting true means the system look
		// and feel.
		lookAndFeelBox.addItem(System.getProperty("os.name") + " ", true);

		pdfBox.clearItems();
		pdfBox.addItem("Guardar en disco", false);
		pdfBox.addItem("Abrir en el sistema", true);

		// Elemento configurador de las teclas de función.

		FormPanel2 keyboardPanel = new FormPanel2();

		keyboardPanel.setBorder(new SectionBorder("Teclas de función"));

		keyboardPanel.newRow(2);
		keyboardPanel.addField(helpKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.HELP);
		keyboardPanel.addText("Ayuda");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(saveKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.SAVE);
		keyboardPanel.addText("Guardar");
		keyboardPanel.addText(" / ");
		keyboardPanel.addIcon(Icons.ACCEPT);
		keyboardPanel.addText("Aceptar");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(clearKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.CLEAR);
		keyboardPanel.addText("Limpiar");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(deleteKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.DELETE);
		keyboardPanel.addText("Borrar");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(undoKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.UNDO);
		keyboardPanel.addText("Deshacer");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(findKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.FIND);
		keyboardPanel.addText("Buscar  /  Zoom");

		keyboardPanel.newRow(6);
		keyboardPanel.addField(refindKeyField);
		keyboardPanel.addText(":");
		keyboardPanel.addIcon(Icons.FIND_NEXT);
		keyboardPanel.addText("Rebuscar  /  Buscar página");

		// Each field gets its key's default, so a field left empty is refilled with that default
		// instead of being rejected.
		bindFunctionKey(helpKeyField, helpKey);
		bindFunctionKey(saveKeyField, saveKey);
		bindFunctionKey(clearKeyField, clearKey);
		bindFunctionKey(deleteKeyField, deleteKey);
		bindFunctionKey(undoKeyField, undoKey);
		bindFunctionKey(findKeyField, findKey);
		bindFunctionKey(refindKeyField, refindKey);

		// Panel de botones de comando.

		JToolBar buttonPanel = new JToolBar();

		buttonPanel.setFloatable(false);
		buttonPanel.setBorderPainted(true);
		buttonPanel.setBorder(new EmptyBorder(6, 2, 4, 2));
		buttonPanel.add(acceptButton);
		buttonPanel.add(new JLabel(" Aceptar    "));
		buttonPanel.add(defaultsButton);
		buttonPanel.add(new JLabel(" Valores por defecto"));

		registerToolBar(buttonPanel);

		// Configura el ordenamiento de los paneles.

		JPanel iconsPanel = new JPanel(new BorderLayout());

		iconsPanel.setBorder(new SectionBorder());
		iconsPanel.add(largeIconsBox, BorderLayout.NORTH);

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(fontSizeBox, BorderLayout.NORTH);
		leftPanel.add(iconsPanel,  BorderLayout.CENTER);

		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(keyboardPanel, BorderLayout.NORTH);
		rightPanel.add(pdfBox, BorderLayout.SOUTH);

		JComponent contentPane = (JComponent)getContentPane();

		contentPane.setBorder(new EmptyBorder(0, 4, 4, 4));
		contentPane.add(buttonPanel, BorderLayout.NORTH);
		contentPane.add(leftPanel, BorderLayout.CENTER);
		contentPane.add(rightPanel, BorderLayout.EAST);

		// The look-and-feel box is only added on Mac. Elsewhere it is still filled and saved,
		// keeping the value it was given in showDialog.
		if (SystemInfo.IS_MAC)
			contentPane.add(lookAndFeelBox, BorderLayout.WEST);

		pack();
	}


	/**
	 * Enlaza la tecla de función con el campo entero.
	 */
	private void bindFunctionKey(NumberField keyField, int defaultValue) {
		// When isEdit is false the value is accepted without checks. An empty value becomes the
		// default and passes. Outside 1 to 9 an error is shown and the value is rejected: typing
		// 12 is refused, while clearing the save field sets it to 9.
		keyField.setValidator(isEdit -> {

			if (!isEdit)
				return true;

			Integer value = keyField.getValue();

			if (value == null) {
				keyField.setValue(defaultValue);
				return true;
			}

			if (value < 1 || value > 9) {
				showError("Sólo se pueden configurar las teclas" +
						" de función desde 1 hasta 9.");
				return false;
			}

			return true;
		});
	}


	@Override
	public void showDialog() {
		fontSizeBox.setObject(fontSize);

		// If no item matches the loaded size, both the static field and the box fall back to the
		// default size for the screen.
		if (fontSizeBox.getObject() == null) {
			fontSize = defaultFontSize;
			fontSizeBox.setObject(defaultFontSize);
		}

		largeIconsBox.setChecked(largeIcons);

		lookAndFeelBox.setObject(nativeLookAndFeel);

		helpKeyField  .setValue(helpKey);
		saveKeyField  .setValue(saveKey);
		clearKeyField .setValue(clearKey);
		deleteKeyField.setValue(deleteKey);
		undoKeyField  .setValue(undoKey);
		findKeyField  .setValue(findKey);
		refindKeyField.setValue(refindKey);

		pdfBox.setObject(openPdfs);

		// This is reset on every showing, so an earlier acceptance cannot cause a save after a
		// later cancel.
		accepted = false;

		super.showDialog();

		if (!accepted)
			return;

		// openPdfs is the only static field updated here, so isOpenPdfs reflects the new choice in
		// the current run.
		openPdfs = (Boolean) pdfBox.getObject();

		// Guarda las opciones en el subnodo.

		Preferences preferences = userPreferences();

		preferences.putBoolean("lookAndFeelNativo", (Boolean) lookAndFeelBox.getObject());
		preferences.putInt("fontSize", (Integer) fontSizeBox.getObject());

		preferences.putInt("fAyuda",  helpKeyField.getValue());
		preferences.putInt("fGuardar", saveKeyField.getValue());
		preferences.putInt("fLimpiar", clearKeyField.getValue());
		preferences.putInt("fBorrar", deleteKeyField.getValue());
		preferences.putInt("fDeshacer", undoKeyField.getValue());
		preferences.putInt("fBuscar", findKeyField.getValue());
		preferences.putInt("fRebuscar", refindKeyField.getValue());

		preferences.putBoolean("iconosGrandes", largeIconsBox.isSelected());
		preferences.putBoolean("abrirPdfs",	(Boolean) pdfBox.getObject());

		try {
			// A failure to write the backing store is rethrown as an unchecked exception, after
			// the values have been put in the node.
			preferences.flush();
		} catch (BackingStoreException ex) {
			throw SystemInfo.unchecked(ex);
		}

		// Informa al usuario que es posible que no se cumplan las nuevas
		// preferencias.

		if (Equality.areEqual(nativeLookAndFeel, lookAndFeelBox.getObject()) &&
				Equality.areEqual(fontSize, fontSizeBox.getObject()) &&
				Equality.areEqual(helpKey, helpKeyField.getValue()) &&
				Equality.areEqual(saveKey, saveKeyField.getValue()) &&
				Equality.areEqual(clearKey, clearKeyField.getValue()) &&
				Equality.areEqual(deleteKey, deleteKeyField.getValue()) &&
				Equality.areEqual(undoKey, undoKeyField.getValue()) &&
				Equality.areEqual(findKey, findKeyField.getValue()) &&
				Equality.areEqual(refindKey, refindKeyField.getValue()) &&
				Equality.areEqual(largeIcons, largeIconsBox.isSelected()))
			return;

		// The message appears when any stored value differs from the one loaded at start-up.
		// openPdfs is not compared because it already applies.
		Dialogs.showMessage(getParent(), "Preferencias", "Los cambios no tendrán efecto " +
						"hasta la próxima ejecución del programa.",
				"Aceptar", Dialogs.INFORMATION);
	}


	/**
	 * Devuelve el nodo de configuración de preferencias de usuario.
	 */
	private static Preferences userPreferences() {
		// Both the static initializer and showDialog use this node, so the key names written and
		// read must match.
		return Preferences.userRoot().node("bd4").node("preferences");
	}


	/**
	 * Configura la fuente y el diseño de acuerdo a las preferencias del usuario.
	 */
	static {
		// These locals shadow the static fields, and the finally block copies them back. If
		// reading throws, both sizes remain 12.
		int fontSize = 12;
		int defaultFontSize = 12;

		try {
			if (!GraphicsEnvironment.isHeadless()) {
				int screenResY = Toolkit.getDefaultToolkit().getScreenSize().height;

				// With a screen height of 600 the default stays 12. A height of 768 gives 14, and
				// 900 gives 17, or 16 on Mac.
				if (screenResY > 600) {
					defaultFontSize = 14;

					if (screenResY > 768)
						defaultFontSize = SystemInfo.IS_MAC ? 16 : 17;
				}

				// Obtiene el look and feel nativo.

				Preferences preferences = userPreferences();

				// On other systems nativeLookAndFeel keeps its false initial value.
				if (SystemInfo.IS_MAC)
					nativeLookAndFeel = preferences.getBoolean("lookAndFeelNativo", true);

				// Obtiene el tamaño de la letra.

				fontSize   = preferences.getInt("fontSize", defaultFontSize);
				// Each stored key outside 1 to 9 falls back to its default. A font size outside 11
				// to 22 is then replaced with the screen-based default.
				helpKey	   = readKeyPref(preferences,  "fAyuda", 1);
				saveKey	   = readKeyPref(preferences,  "fGuardar", 9);
				clearKey   = readKeyPref(preferences,  "fLimpiar", 8);
				deleteKey  = readKeyPref(preferences,  "fBorrar", 6);
				undoKey	   = readKeyPref(preferences,  "fDeshacer", 3);
				findKey	   = readKeyPref(preferences,  "fBuscar", 4);
				refindKey  = readKeyPref(preferences,  "fRebuscar", 5);

				openPdfs   = preferences.getBoolean("abrirPdfs", false);
				largeIcons = preferences.getBoolean("iconosGrandes", false);

				// Corrige el tamaño de la letra si viene algún valor extraño.

				if (fontSize < 11 || fontSize > 22)
					fontSize = defaultFontSize;
			}
		} finally {
			PreferencesDialog.fontSize = fontSize;
			PreferencesDialog.defaultFontSize = defaultFontSize;
		}
	}

	/**
	 * A missing entry returns defaultValue through getInt. An entry stored as 10 or 0 also returns
	 * defaultValue.
	 */
	private static int readKeyPref(Preferences preferences, String name, int defaultValue) {
		int value  = preferences.getInt(name, defaultValue);

		if (value < 1 || value > 9)
			return defaultValue;

		return value;
	}


	public static int getFontSize() {
		return fontSize;
	}


	public static boolean isLargeIcons() {
		return largeIcons;
	}


	/**
	 * Devuelve la cadena con el nombre de la clase del Look and Feel.
	 */
	public static String getLookAndFeelName() {
		// This returns a class name for the caller to apply. Nothing here installs the look and
		// feel.
		return nativeLookAndFeel ? UIManager.getSystemLookAndFeelClassName() :
							 UIManager.getCrossPlatformLookAndFeelClassName();
	}


	/**
	 * Devuelve la cadena con la codificación de la clave de ayuda.
	 */
	public static String helpTooltip(String tooltip) {
		// With helpKey 1, helpTooltip("Ayuda") returns "Ayuda    F1".
		return tooltip + "    F" + helpKey;
	}


	public static KeyStroke helpKeyStroke() {
		return functionKey(helpKey);
	}


	/**
	 * The save function key is mapped to the tooltip text as its action key. bindKeyAction, called
	 * with a null hint, maps Ctrl+Enter to the same key and installs the click action, so both
	 * keystrokes press the button.
	 */
	public static String bindSaveKey(ToolButton button, String text) {
		String tooltip = saveTooltip(text);

		button  .setToolTipText(tooltip);
		button  .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(functionKey(saveKey), tooltip);

		bindKeyAction(button, tooltip, KeyEvent.VK_ENTER, null);

		return tooltip;
	}


	public static String bindButton(ToolButton button, String text, ActionListener listener) {
		String tooltip = bindSaveKey(button, text);

		button.setActionListener(listener);

		return tooltip;
	}


	/**
	 * Devuelve la cadena con la codificación de la clave de almacenamiento.
	 */
	public static String saveTooltip(String tooltip) {
		String macKey = SystemInfo.IS_MAC ? "Cmd+Intro" : "Ctrl+Intro";

		// With saveKey 9 outside Mac, saveTooltip("Guardar") returns "Guardar    F9  ó
		// Ctrl+Intro".
		return tooltip + "    F" + saveKey + "  ó  " + macKey;
	}


	public static String withCtrlHint(String tooltip, String hint) {
		return tooltip + "    " + (SystemInfo.IS_MAC ? "Cmd" : "Ctrl") + "+" + hint;
	}


	/**
	 * When a hint is given, the extended tooltip becomes both the tooltip and the action key. On
	 * Mac, the Meta modifier is bound as well as Ctrl.
	 */
	public static void bindKeyAction(ToolButton button, String actionKey, int keyCode, String hint) {
		if (hint != null) {
			actionKey = withCtrlHint(actionKey, hint);

			button.setToolTipText(actionKey);
		}

		InputMap inputMap = button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		inputMap.put(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK), actionKey);

		if (SystemInfo.IS_MAC)
			inputMap.put(KeyStroke.getKeyStroke(keyCode, InputEvent.META_DOWN_MASK), actionKey);

		button.getActionMap().put(actionKey, DoClickAction.getInstance());
	}


	public static String clearTooltip(String tooltip) {
		return tooltip + "    F" + clearKey;
	}


	public static KeyStroke clearKeyStroke() {
		return functionKey(clearKey);
	}


	/**
	 * Devuelve la cadena con la codificación de la clave de borrado.
	 */
	public static String deleteTooltip(String tooltip) {
		return tooltip + "    F" + deleteKey;
	}


	public static KeyStroke deleteKeyStroke() {
		return functionKey(deleteKey);
	}


	public static String undoTooltip(String tooltip) {
		return tooltip + "    F" + undoKey;
	}


	public static KeyStroke undoKeyStroke() {
		return functionKey(undoKey);
	}


	public static String findTooltip(String tooltip) {
		return tooltip + "    F" + findKey;
	}


	public static KeyStroke findKeyStroke() {
		return functionKey(findKey);
	}


	/**
	 * A esta opción se le llama parecida dentro del programa
	 * pero puede cambiar a buscar página.
	 */
	public static String refindTooltip(String tooltip) {
		return tooltip + "    F" + refindKey;
	}


	public static KeyStroke refindKeyStroke() {
		return functionKey(refindKey);
	}


	/**
	 * Maps 1 to 9 onto F1 to F9 with no modifiers. readKeyPref and the field defaults keep the
	 * static key values within that range.
	 */
	private static KeyStroke functionKey(int value) {
		switch (value) {
			case 1:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

			case 2:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);

			case 3:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);

			case 4:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);

			case 5:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

			case 6:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);

			case 7:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);

			case 8:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);

			case 9:
				return KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
		}

		// Reached only for a value outside 1 to 9.
		throw new AssertionError();
	}


	/**
	 * Unlike the other settings, this reflects a change accepted in the current run.
	 */
	public static boolean isOpenPdfs() {
		return openPdfs;
	}
}
