package accounting;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.CurrentSupplier;
import lib.util.ThrowingRunnable;
import lib.util.Validator;

/**
 * Ventana de un proceso ({@link BaseAction}): sus campos con valores por defecto, obligatorios y búsquedas,
 * y una barra con los botones de aceptar (o guardar), deshacer y una acción adicional. Al aceptar se
 * comprueban los campos y se realiza la acción del proceso ({@link #performAction()}).
 */
public class ActionDialog extends BaseFrame implements FieldOwner {

	private final FieldSet fields;
	private final JToolBar buttons = new JToolBar();
	private final ToolButton acceptButton = new ToolButton(Icons.POINTER);
	private final ToolButton undoButton = new ToolButton(Icons.UNDO);
	private final ToolButton extraButton = new ToolButton(Icons.SETTINGS);

	public ActionDialog(BaseAction parent) {
		super(parent.getApp(), parent.getTitle());
		parent.dialog = this;
		fields = new FieldSet(parent.getApp());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				if (confirmClose())
					close();
			}
		});
		PreferencesDialog.bindButton(acceptButton, "Aceptar", e -> run(this::accept));
		undoButton.setToolTipText(PreferencesDialog.undoTooltip("Deshacer"));
		undoButton.setActionListener(e -> run(() -> {
			if (canCancel())
				resetFields();
		}));
		extraButton.setActionListener(e -> run(this::extraAction));
		extraButton.setVisible(false);
		getRootPane().registerKeyboardAction(e -> run(this::openSelected),
				KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttons.setFloatable(false);
		buttons.add(acceptButton);
		buttons.add(undoButton);
		buttons.add(extraButton);
		getContentPane().add(buttons, BorderLayout.NORTH);
	}

	private void run(ThrowingRunnable action) {
		try {
			action.run();
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	public AppContext getMainWindow() {
		return getApp();
	}

	/** Carga los datos del diálogo y lo muestra. */
	@Override
	public void open() {
		run(this::reload);
		super.open();
	}

	/** Vuelve a cargar los datos del diálogo: por defecto, los valores iniciales de los campos. */
	public void reload() {
		resetFields();
	}

	/** Pone los valores por defecto de los campos y los del registro original ({@link #restoreRecord()}). */
	public void resetFields() {
		fields.reset();
		restoreRecord();
	}

	/** Pone en los campos los valores guardados; por defecto no hay ninguno. */
	public void restoreRecord() {
	}

	/** Vuelve a leer los campos que dependen de otros, como los nombres de los códigos. */
	public void refresh() throws IOException, SQLException {
		reloadFields();
	}

	public void reloadFields() {
		fields.reload();
	}

	/** Comprueba los campos y, si se puede guardar, realiza la acción del proceso. */
	public void accept() throws IOException, SQLException {
		fields.validate();
		if (canSave())
			getApp().runTask(this::performAction);
	}

	/** La acción del proceso; por defecto ninguna (diálogos sólo informativos). */
	public void performAction() throws IOException, SQLException {
	}

	public boolean canSave() {
		return true;
	}

	/** Si se pueden deshacer los cambios de los campos. */
	public boolean canCancel() {
		return true;
	}

	/** Si se puede cerrar la ventana. */
	public boolean confirmClose() {
		return true;
	}

	/** Abre el formulario de lo seleccionado en el diálogo (Ctrl+F); por defecto no hay nada que abrir. */
	public void openSelected() {
	}

	/** La acción del botón adicional ({@link #setExtraActionEnabled(boolean)}). */
	public void extraAction() {
	}

	public void runWaiting(ThrowingRunnable task) throws IOException, SQLException {
		getApp().runTask(task);
	}

	// ---- Aspecto -----------------------------------------------------------------------------------

	public void setButtonsVisible(boolean visible) {
		buttons.setVisible(visible);
	}

	/** Diálogo sólo informativo: sin botón de aceptar. */
	public void setInfoOnly(boolean infoOnly) {
		acceptButton.setVisible(!infoOnly);
	}

	/** El botón de aceptar pasa a ser el de guardar. */
	public void setSavable(boolean savable) {
		acceptButton.setIcon(savable ? Icons.SAVE : Icons.POINTER);
		acceptButton.setToolTipText(PreferencesDialog.saveTooltip(savable ? "Guardar" : "Aceptar"));
	}

	public void setCancelable(boolean cancelable) {
		undoButton.setVisible(cancelable);
	}

	public void setExtraActionEnabled(boolean enabled) {
		extraButton.setVisible(enabled);
	}

	public void setExpandable(boolean expandable) {
		setResizable(expandable);
		setMaximizable(expandable);
	}

	public void setInitialFields(JComponent... components) {
		setFocusComponents(components);
	}

	// ---- Campos ------------------------------------------------------------------------------------

	public void setCaption(Object field, String caption) {
		fields.setCaption(field, caption);
	}

	public void setRequired(String column, String caption) {
		fields.require(column, caption);
	}

	public void addValidator(CurrentSupplier field, Validator validator) {
		fields.addValidator(validator);
	}

	/** El código debe existir en la tabla. */
	public void setLookup(CurrentSupplier code, String table, String caption) {
		fields.addCodeLookup(code, null, table, caption);
	}

	/** La columna del registro debe existir también en la columna CODIGO de la tabla. */
	public void addExistsCheck(String column, Record record, String table) {
		CurrentSupplier field = record.getField(column);
		fields.addCodeLookup(field, null, table, fields.captionOf(field, column));
	}

	public FieldSet getFields() {
		return fields;
	}
}
