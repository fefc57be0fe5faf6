package accounting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Panel de formulario por filas (ver FormPanel2) que puede ser además una rejilla de entrada de filas:
 * cada línea visible tiene un campo por columna (addCodeColumn, addTextColumn) y muestra uno de los
 * registros; se recorre con las teclas (GridCellHandler) y los botones de desplazamiento. Las búsquedas
 * de códigos de cada línea son grupos de campos (FieldGroup).
 */
public class FormPanel extends FormPanel2 {
	private final AppContext context;
	/** Columnas de la rejilla: nombre, título, ancho y si es de códigos numéricos. */
	final List<Object[]> rows = new ArrayList<>();
	final ArrayList<Record> records = new ArrayList<>();
	/**
	 * Used as the number of visible grid lines: 8 unless changed before setRowInitializer.
	 */
	int columnCount = 8;
	int scrollOffset;
	int selectedRow;
	int selectedColumn;
	final List<FieldGroup> fieldGroups = new ArrayList<>();
	List<FieldGroup> linkedGroups;
	boolean validatingLinked;
	final JButton firstButton = new JButton(Icons.FIRST);
	final JButton previousButton = new JButton(Icons.PREVIOUS);
	final JButton nextButton = new JButton(Icons.NEXT);
	final JButton lastButton = new JButton(Icons.LAST);
	/** Acciones de la tecla de búsqueda mientras su campo tiene el foco (ver ActionBinder). */
	final List<ActionListener> actions = new ArrayList<>();
	private Record[] lines;
	private GridCellHandler[][] cells;

	public FormPanel() {
		this(null);
	}

	public FormPanel(AppContext context) {
		this.context = context;
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(PreferencesDialog.findKeyStroke(), "buscar");
		getActionMap().put("buscar", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Iterates over a copy so that an action can add or remove actions while they run.
				for (ActionListener action : new ArrayList<>(actions))
					action.actionPerformed(e);
			}
		});
	}

	// ---- formulario

	public void startRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addLabeledPair(String label, Object... items) {
		addRow(label, items);
	}

	public void addLabeledWithNote(String label, Object... items) {
		addRow(label, items);
	}

	public void beginGrid() {
		newRow();
	}

	/** Celda de tabla con texto centrado (ver place). */
	public void addCell(String text, int left, int bottom) {
		place(new JLabel(text, JLabel.CENTER), left, bottom);
	}

	public void addFieldCell(JComponent field, int left, int bottom) {
		place(field, left, bottom);
	}

	// ---- rejilla de entrada

	public void addCodeColumn(String name, String title, int width) {
		rows.add(new Object[] {name, title, width, true});
	}

	public void addTextColumn(String name, String title, int width) {
		rows.add(new Object[] {name, title, width, false});
	}

	/** Crea las líneas de la rejilla; cada registro de línea (con sus campos) pasa por initializer. */
	public void setRowInitializer(Consumer<Record> initializer) {
		lines = new Record[columnCount];
		// Columns must be added before this call; cells are indexed [column][line].
		cells = new GridCellHandler[rows.size()][columnCount];
		newRow();
		for (Object[] column : rows)
			append(column[1]);
		for (int line = 0; line < columnCount; line++) {
			newRow();
			lines[line] = new Record();
			for (int r = 0; r < rows.size(); r++) {
				Object[] column = rows.get(r);
				TextField field = (Boolean)column[3] ? new NumberField((Integer)column[2]) : new TextField((Integer)column[2]);
				lines[line].put((String)column[0], field);
				cells[r][line] = new GridCellHandler(this, r, line, field);
				append(field);
			}
			initializer.accept(lines[line]);
		}
		newRow();
		append(firstButton, previousButton, nextButton, lastButton);
		firstButton.addActionListener(e -> { stopEditing(); scrollTo(0); });
		previousButton.addActionListener(this::scrollBackward);
		nextButton.addActionListener(this::scrollForward);
		lastButton.addActionListener(e -> { stopEditing(); scrollTo(records.size()); });
	}

	GridCellHandler getCell(int row, int column) {
		return cells[row][column];
	}

	/** Número de filas introducidas. */
	public int getRowCount() {
		stopEditing();
		return records.size();
	}

	/** Valor de la columna en la fila indicada. */
	public Object getCell(int index, String column) {
		return records.get(index).get(column);
	}

	public Connection getSession() {
		return context.getConnection();
	}

	public void showError(Throwable error) {
		context.showError(error);
	}

	/** La rejilla hace de marco de las acciones de sus campos. */
	FormPanel getFrame() {
		return this;
	}

	ListDefinition getListDefinition(String name) {
		return context.getTable(name);
	}

	/** Búsqueda de las columnas clave de una línea en la tabla; linked: se vuelve a comprobar al cambiar otra. */
	public void addLookup(String keys, Record line, String table, String label, boolean linked) {
		FieldGroup group = new FieldGroup(this, keys.split(","), line, table, label);
		fieldGroups.add(group);
		if (linked) {
			if (linkedGroups == null)
				linkedGroups = new ArrayList<>();
			linkedGroups.add(group);
		}
	}

	/** Pasa los campos de las líneas visibles a sus registros; las líneas vacías no cuentan. */
	void stopEditing() {
		if (lines == null)
			return;
		for (int line = 0; line < columnCount; line++) {
			int index = scrollOffset + line;
			boolean empty = true;
			// Record fields count from 1. A line is empty when all its fields are null.
			for (int i = 1; i <= lines[line].size(); i++)
				empty &= lines[line].get(i) == null;
			// Visible lines past the end of the list are added only if they hold a value.
			if (index < records.size())
				records.get(index).copyFrom(lines[line]);
			else if (!empty)
				records.add(lines[line].copy());
		}
		// Records left all null are dropped wherever they are, so clearing a line deletes its row.
		records.removeIf(record -> {
			for (int i = 1; i <= record.size(); i++)
				if (record.get(i) != null)
					return false;
			return true;
		});
	}

	/** Confirma la línea actual; con insert, abre una línea vacía tras ella. */
	void insertNewLineInput(boolean insert) {
		stopEditing();
		if (insert) {
			Record empty = lines[0].copy();
			empty.clear();
			// The position is capped at the list size. The empty record stays only until the next
			// stopEditing, which drops it if still empty.
			records.add(Math.min(scrollOffset + selectedColumn + 1, records.size()), empty);
		}
		showLines();
	}

	/** Empieza una fila nueva tras la última. */
	void startNewEntry() {
		stopEditing();
		scrollTo(records.size());
		// The line is capped at the last visible line.
		getCell(0, Math.min(records.size() - scrollOffset, columnCount - 1)).activate();
	}

	void scrollForward(ActionEvent event) {
		stopEditing();
		scrollTo(scrollOffset + 1);
	}

	void scrollBackward(ActionEvent event) {
		stopEditing();
		scrollTo(scrollOffset - 1);
	}

	private void scrollTo(int offset) {
		// Lets the view go one line past the last record. With 10 records and 8 lines the largest
		// offset is 3, which shows records 3 to 9 and one empty line.
		scrollOffset = Math.max(0, Math.min(offset, records.size() + 1 - columnCount));
		showLines();
	}

	private void showLines() {
		for (int line = 0; line < columnCount; line++) {
			int index = scrollOffset + line;
			for (int r = 0; r < rows.size(); r++)
				cells[r][line].setObject(index < records.size() ? records.get(index).get(r + 1) : null);
		}
		for (FieldGroup group : fieldGroups)
			group.saveSnapshot();
	}

	/** Comprueba los campos de todas las líneas. */
	public void validateRows() {
		stopEditing();
		for (int line = 0; line < columnCount; line++)
			for (int r = 0; r < rows.size(); r++)
				if (!((TextField)cells[r][line].target).validateValue(false))
					throw new ValidationException("Dato erróneo en la línea " + (scrollOffset + line + 1) + ".");
	}
}
