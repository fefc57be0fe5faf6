package accounting;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel de formulario por filas: cada fila empieza con una etiqueta alineada a la derecha y sigue con
 * campos, textos e iconos. Los elementos se colocan uno tras otro en la fila actual; con setColumns la
 * fila pasa a la siguiente al llenar ese número de celdas.
 */
public class FormPanel2 extends JPanel {
	public static final int LABEL_ALIGN = GridBagConstraints.EAST;
	public static final int CENTERED = GridBagConstraints.CENTER;
	public static final int COMPACT = GridBagConstraints.WEST;

	private int row;
	private int column;
	private int columns;
	private int rowHeight = 1;

	private final int gap;

	public FormPanel2() {
		this(0);
	}

	/** Con COMPACT, sin separación entre celdas. */
	public FormPanel2(int style) {
		super(new GridBagLayout());
		gap = style == COMPACT ? 0 : 2;
		reset();
	}

	/** Vacía el panel y vuelve a la primera fila. */
	public void reset() {
		removeAll();
		row = 0;
		column = 0;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 100;
		c.weightx = 1;
		super.add(Box.createHorizontalGlue(), c);
		c.gridx = 0;
		c.gridy = 1000;
		c.weightx = 0;
		c.weighty = 1;
		super.add(Box.createVerticalGlue(), c);
	}

	/** Coloca un componente en la celda actual ocupando width columnas y height filas, y avanza. */
	private void put(Component comp, int width, int height, int anchor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = column;
		c.gridy = row;
		c.gridwidth = width;
		c.gridheight = height;
		c.anchor = anchor;
		c.insets = new Insets(gap, gap, gap, gap);
		super.add(comp, c);
		column += width;
		rowHeight = Math.max(rowHeight, height);
		if (columns > 0 && column >= columns)
			newRow();
	}

	private void cell(Component comp, int width, int anchor) {
		put(comp, width, 1, anchor);
	}

	/**
	 * Celda de una tabla de campos: left y bottom son los gruesos de las líneas de la izquierda y de debajo
	 * (1, sin línea; 2, con línea).
	 */
	public void place(Component comp, int left, int bottom) {
		place(comp, 1, left, bottom, GridBagConstraints.CENTER);
	}

	/** Celda de tabla en la columna indicada de la fila actual. */
	public void place(Component comp, int atColumn, int left, int bottom) {
		column = atColumn;
		place(comp, left, bottom);
	}

	private void place(Component comp, int width, int left, int bottom, int anchor) {
		JPanel cell = new JPanel(new java.awt.BorderLayout());
		cell.setBorder(javax.swing.BorderFactory.createMatteBorder(0, Math.max(left - 1, 0), Math.max(bottom - 1, 0), 0,
			UiUtil.gridLineColor));
		cell.add(comp);
		cell(cell, width, anchor);
	}

	public void placeText(String text, int atColumn, int left, int bottom) {
		place(new JLabel(text), atColumn, left, bottom);
	}

	static Component toComponent(Object item) {
		if (item instanceof Component)
			return (Component)item;
		if (item instanceof Icon)
			return new JLabel((Icon)item);
		return new JLabel(item == null ? "" : item.toString());
	}

	/** Añade los elementos (componentes, textos o iconos) a la fila actual. */
	public void append(Object... items) {
		for (Object item : items)
			cell(toComponent(item), 1, GridBagConstraints.WEST);
	}

	/** Empieza una fila nueva (si la actual no está vacía). */
	public void newRow() {
		if (column > 0) {
			row += rowHeight;
			column = 0;
			rowHeight = 1;
		}
	}

	/** Fila nueva tras un espacio vertical de los píxeles indicados. */
	public void newRow(int space) {
		addSpace(space);
	}

	public void newLine() {
		newRow();
	}

	public void nextLine() {
		newRow();
	}

	public void nextRow() {
		newRow();
	}

	/** Fila nueva con una etiqueta y los elementos que la siguen. */
	public void addRow(String label, Object... items) {
		newRow();
		cell(new JLabel(label, SwingConstants.RIGHT), 1, GridBagConstraints.EAST);
		append(items);
	}

	/** Fila nueva con los componentes, sin etiqueta. */
	public void addRow(Component... items) {
		newRow();
		append((Object[])items);
	}

	/** Con elementos, una fila nueva; solo el texto, una etiqueta en la fila actual. */
	public void add(String label, Object... items) {
		if (items.length == 0)
			append(label);
		else
			addRow(label, items);
	}

	@Override
	public Component add(String label, Component comp) {
		addRow(label, comp);
		return comp;
	}

	@Override
	public Component add(Component comp) {
		append(comp);
		return comp;
	}

	public void add(Icon icon) {
		append(icon);
	}

	public void addField(String label, Object... items) {
		addRow(label, items);
	}

	public void addField(Component comp) {
		append(comp);
	}

	public void addField(Component comp, int width) {
		cell(comp, width, GridBagConstraints.WEST);
	}

	public void addFieldPair(String label, Object... items) {
		addRow(label, items);
	}

	public void addCompositeRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addCodeRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addCodeLine(String label, Object... items) {
		addRow(label, items);
	}

	public void addFieldsOnRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addPairRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addLine(String label, Object... items) {
		addRow(label, items);
	}

	public void addLabeledRow(String label, Object... items) {
		addRow(label, items);
	}

	public void addRange(String label, Object... items) {
		addRow(label, items);
	}

	public void addFieldWithNote(String label, Object... items) {
		addRow(label, items);
	}

	public void addRowWithIcon(String label, Object... items) {
		addRow(label, items);
	}

	public void addIconField(String label, Object... items) {
		addRow(label, items);
	}

	public void addLabeledField(String label, Object... items) {
		addRow(label, items);
	}

	public void beginLine(String label, Object... items) {
		addRow(label, items);
	}

	/** Etiqueta y elementos a continuación en la fila actual. */
	public void addInline(String label, Object... items) {
		append(label);
		append(items);
	}

	public void addFieldOnRow(String label, Object... items) {
		addInline(label, items);
	}

	public void addPair(String label, Object... items) {
		addInline(label, items);
	}

	public void addLabeled(String label, Object... items) {
		addInline(label, items);
	}

	public void addCompactField(String label, Object... items) {
		addInline(label, items);
	}

	public void addComponent(Object... items) {
		append(items);
	}

	public void addComponent(String label, Component comp) {
		addRow(label, comp);
	}

	public void addOption(Component option) {
		addRow(option);
	}

	public void addLabel(String text) {
		append(text);
	}

	public void addLabel(String text, int anchor) {
		cell(new JLabel(text), 1, anchor);
	}

	public void addLabel(String text, Alignment alignment) {
		cell(new JLabel(text, alignment == Alignment.RIGHT ? SwingConstants.RIGHT : alignment == Alignment.CENTER
			? SwingConstants.CENTER : SwingConstants.LEFT), 1, alignment == Alignment.RIGHT ? GridBagConstraints.EAST
			: alignment == Alignment.CENTER ? GridBagConstraints.CENTER : GridBagConstraints.WEST);
	}

	/** Etiqueta de width columnas con su alineación o, si anchor no es una alineación, celda de tabla (ver place). */
	public void addLabel(String text, int width, int anchor) {
		if (anchor < GridBagConstraints.CENTER)
			addLabel(text, 1, width, anchor);
		else
			cell(new JLabel(text), width, anchor);
	}

	/** Celda de tabla con texto centrado de span columnas (ver place). */
	public void addLabel(String text, int span, int left, int bottom) {
		place(new JLabel(text, SwingConstants.CENTER), span, left, bottom, GridBagConstraints.CENTER);
	}

	public void addText(String text) {
		append(text);
	}

	public void addText(String text, int width) {
		cell(new JLabel(text), width, GridBagConstraints.WEST);
	}

	public void addIcon(Icon icon) {
		append(icon);
	}

	public void setIcon(Icon icon) {
		append(icon);
	}

	public void addEmpty() {
		append("");
	}

	public void skipCell() {
		cell(new JLabel(), 1, GridBagConstraints.WEST);
	}

	public void addCell(Object item) {
		append(item);
	}

	/** Fila nueva con la etiqueta y el campo. */
	public void addCell(String label, Component field) {
		addRow(label, field);
	}

	public void addLabelCell(String text) {
		cell(new JLabel(text, SwingConstants.RIGHT), 1, GridBagConstraints.EAST);
	}

	public void addFieldCell(Component comp) {
		append(comp);
	}

	/** Celda que ocupa las columnas indicadas (h: alto relativo, no se usa en una rejilla de filas). */
	public void addGridCell(Component comp, int width, int h) {
		cell(comp, width, GridBagConstraints.WEST);
	}

	public void addSpanning(Object item, int width) {
		cell(toComponent(item), width, GridBagConstraints.WEST);
	}

	public void addSpanned(Object item, int width, int anchor) {
		cell(toComponent(item), width, anchor);
	}

	/** Lo que queda de la fila para el componente. */
	public void addLast(Component comp) {
		cell(comp, GridBagConstraints.REMAINDER, GridBagConstraints.WEST);
		newRow();
	}

	public void addFullRow(Component comp) {
		newRow();
		addLast(comp);
	}

	/** Título en negrita en una fila propia. */
	public void addTitle(String text) {
		addTitle(text, 2);
	}

	/** Título en negrita en una fila propia, de las columnas indicadas. */
	public void addTitle(String text, int width) {
		newRow();
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		cell(label, width, GridBagConstraints.WEST);
	}

	/** Espacio vertical de los píxeles indicados entre dos filas. */
	public void addSpace(int pixels) {
		newRow();
		cell(Box.createVerticalStrut(pixels), 1, GridBagConstraints.WEST);
		newRow();
	}

	public void addSpacing(int pixels) {
		addSpace(pixels);
	}

	public void addGap(int pixels) {
		addSpace(pixels);
	}

	public void addSeparator(int pixels) {
		addSpace(pixels);
	}

	public void addFiller(int pixels) {
		cell(Box.createHorizontalStrut(pixels), 1, GridBagConstraints.WEST);
	}

	public void beginTable() {
		newRow();
	}

	/** Número de celdas por fila; 0, sin límite. */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	/** Fila de etiqueta y campo en la rejilla de celdas de setColumns. */
	public void addRowLabel(String text) {
		newRow();
		addLabelCell(text);
	}

	public void addRowField(JComponent comp) {
		append(comp);
	}
}
