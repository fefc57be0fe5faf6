package accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import lib.util.TextUtil;

/**
 * Lienzo de una página de informe. Primero se componen las columnas: cada una
 * con su estilo, título, formato y alineación, en filas de composición donde
 * los anchos son fijos (puntos), de muestra (el texto o formato más ancho) o
 * negativos, que reparten en esa proporción lo que sobra de la fila. Después se
 * escriben los valores: cada setValue() añade una línea a su columna y al pasar
 * de línea se dibuja la fila y se baja lo que ocupa la columna más alta. Una
 * página se hace copiando la plantilla, con lo que ya tenga escrito (cabeceras).
 * Las coordenadas son relativas al lienzo; las alturas libres, en líneas.
 */
public class PageCanvas extends Box {
	/**
	 * Space in points between columns; boxes and bands extend half of it beyond each side.
	 */
	private static final int GAP = 4;

	/** Una columna: su sitio y cómo se escriben sus valores. */
	private static final class Column {
		final String name;
		String title;
		FontStyle font;
		ValueFormat format;
		Alignment align;
		VerticalAlign verticalAlign = VerticalAlign.TOP;
		Color color;
		/**
		 * x and width are in points relative to the canvas. A weight above 0 means resolve() sets
		 * the width.
		 */
		int x, width, weight;
		/**
		 * Wide columns are stretched to the whole canvas width on every resolve().
		 */
		boolean visible = true, wide;

		Column(String name) {
			this.name = name;
		}
	}

	/** Fila de composición: columnas y huecos (Integer) entre start y end (end < 0: hasta el borde). */
	private static final class Row {
		final ArrayList<Object> items = new ArrayList<>();
		int start, end = -1;
	}

	private FontStyle font = FontStyle.DEFAULT;
	private LinkedHashMap<String, Column> columns = new LinkedHashMap<>();
	private ArrayList<Row> rows = new ArrayList<>();
	private boolean framed, headerVisible = true;
	/**
	 * blockTop is -1 while no block of marked rows is open. rowHeight is the height of the row
	 * being written, and 0 until a cell is measured.
	 */
	private int y, startY, lastY, rowHeight, blockTop = -1;
	/**
	 * Lines waiting per column until the row is drawn. A prefix is used for the next value only.
	 */
	private LinkedHashMap<String, ArrayList<String>> pending = new LinkedHashMap<>();
	private HashMap<String, String> prefixes = new HashMap<>();
	private HashSet<String> justified = new HashSet<>();

	public PageCanvas() {
		rows.add(new Row());
	}

	public PageCanvas(int x, int y, int width, int height) {
		super(x, y, width, height);
		rows.add(new Row());
	}

	public PageCanvas(FontStyle font) {
		this(new Rectangle(), font);
	}

	public PageCanvas(Dimension size, FontStyle font) {
		this(new Rectangle(size), font);
	}

	public PageCanvas(Rectangle bounds, FontStyle font) {
		super(bounds);
		this.font = font;
		rows.add(new Row());
	}

	/** Copia de una plantilla: la composición, lo escrito y la posición. */
	public PageCanvas(PageCanvas source) {
		super(source.getRect());
		font = source.font;
		// Identity map, so a column held both in columns and in a row gets a single copy.
		// resolve() then sets the very positions the copy reads.
		IdentityHashMap<Column, Column> copies = new IdentityHashMap<>();
		columns = new LinkedHashMap<>();
		source.columns.forEach((name, c) -> columns.put(name, copies.computeIfAbsent(c, PageCanvas::copyOf)));
		for (Row row : source.rows) {
			Row copy = new Row();
			for (Object item : row.items)
				copy.items.add(item instanceof Column ? copies.computeIfAbsent((Column) item, PageCanvas::copyOf) : item);
			copy.start = row.start;
			copy.end = row.end;
			rows.add(copy);
		}
		for (Graphic child : source.children)
			add(child);
		framed = source.framed;
		headerVisible = source.headerVisible;
		// Writing on the copy starts where the template stopped.
		y = startY = source.y;
		lastY = source.lastY;
		source.pending.forEach((name, lines) -> pending.put(name, new ArrayList<>(lines)));
		prefixes.putAll(source.prefixes);
	}

	private static Column copyOf(Column s) {
		Column c = new Column(s.name);
		c.title = s.title;
		c.font = s.font;
		c.format = s.format;
		c.align = s.align;
		c.verticalAlign = s.verticalAlign;
		c.color = s.color;
		c.x = s.x;
		c.width = s.width;
		c.weight = s.weight;
		c.visible = s.visible;
		c.wide = s.wide;
		return c;
	}

	// -- Composición de columnas ------------------------------------------------

	private Column define(String name, FontStyle style, String title, int width, Alignment align, ValueFormat format) {
		Column c = new Column(name);
		c.title = title;
		c.font = style == null ? font : style;
		c.format = format;
		// With no alignment given, MoneyFormat and TextFormat go to the right and everything else
		// to the left.
		c.align = align != null ? align : format instanceof MoneyFormat || format instanceof TextFormat ? Alignment.RIGHT : Alignment.LEFT;
		// Width 0 with a format takes the wider of the format sample and the title. Width 0
		// without a format stays 0.
		if (width == 0 && format != null)
			width = sampleWidth(c.font, title, format.toString());
		// A negative width is a weight: -2 takes twice the share of -1.
		if (width < 0)
			c.weight = -width;
		else
			c.width = width;
		columns.put(name, c);
		current().items.add(c);
		return c;
	}

	private static int sampleWidth(FontStyle style, String title, String sample) {
		// The title is measured in bold because header titles are drawn in bold.
		float titleWidth = title == null ? 0 : style.bold().measureWidth(title);
		return (int) Math.ceil(Math.max(style.measureWidth(sample), titleWidth));
	}

	private Column sized(String name, FontStyle style, String title, String sample, Alignment align) {
		return define(name, style, title, sampleWidth(style == null ? font : style, title, sample), align, null);
	}

	/** Columna colocada en un sitio fijo, fuera de las filas de composición. */
	private Column place(String name, FontStyle style, int x, int width, Alignment align, ValueFormat format) {
		Column c = define(name, style, null, 0, align, format);
		// Taken out of the layout rows, so resolve() leaves its fixed place alone.
		current().items.remove(c);
		c.x = x;
		c.width = width;
		c.weight = 0;
		return c;
	}

	private Row current() {
		return rows.get(rows.size() - 1);
	}

	private Column last() {
		// columns keeps insertion order, so this is the column defined last.
		Column last = null;
		for (Column c : columns.values())
			last = c;
		return last;
	}

	/** Calcula la posición de las columnas de todas las filas con el ancho actual. */
	private void resolve() {
		for (Column c : columns.values())
			if (c.wide) {
				c.x = 0;
				c.width = getRect().width;
			}
		for (Row row : rows) {
			// An end below 0 runs to the canvas edge. weights adds up only the weighted items.
			int end = row.end < 0 ? getRect().width : row.end, fixed = 0, weights = 0;
			for (Object item : row.items) {
				int w = size(item);
				if (w < 0)
					weights -= w;
				else
					fixed += w;
			}
			// An overfull row gives its weighted columns zero width rather than a negative one.
			int free = Math.max(end - row.start - fixed, 0), x = row.start;
			for (Object item : row.items) {
				int w = size(item);
				if (w < 0)
					w = free * -w / weights;
				if (item instanceof Column) {
					((Column) item).x = x;
					((Column) item).width = w;
				}
				x += w;
			}
		}
	}

	private static int size(Object item) {
		if (item instanceof Column)
			return ((Column) item).weight > 0 ? -((Column) item).weight : ((Column) item).width;
		return (Integer) item;
	}

	public void addColumn(String name, String title, ValueFormat format) {
		define(name, null, title, 0, null, format);
	}

	public void addColumn(String name, String title, int width) {
		define(name, null, title, width, null, null);
	}

	public void addColumn(String name, String title) {
		sized(name, null, title, "", null);
	}

	public void addColumn(String name, ValueFormat format) {
		define(name, null, null, 0, null, format);
	}

	public void addColumn(String name, FontStyle style, String title, ValueFormat format) {
		define(name, style, title, 0, null, format);
	}

	public void addColumn(String name, FontStyle style, ValueFormat format) {
		define(name, style, null, 0, null, format);
	}

	public void addColumn(String name, int width, Alignment align) {
		define(name, null, null, width, align, null);
	}

	public void addColumn(String name, FontStyle style, int width) {
		define(name, style, null, width, null, null);
	}

	public void addColumn(String name, FontStyle style, int width, Alignment align) {
		define(name, style, null, width, align, null);
	}

	/** Columna sin sitio propio: ocupa todo el ancho, sobre las demás (notas, rótulos). */
	public void addColumn(String name, FontStyle style) {
		place(name, style, 0, 0, null, null).wide = true;
	}

	public void addTextColumn(String name, String title, int width) {
		define(name, null, title, width, Alignment.LEFT, null);
	}

	public void addSizedColumn(String name, String title, String sample) {
		sized(name, null, title, sample, null);
	}

	public void addNumberColumn(String name, String title, ValueFormat format) {
		define(name, null, title, 0, Alignment.RIGHT, format);
	}

	public void addAmountColumn(String name, ValueFormat format) {
		define(name, null, null, 0, Alignment.RIGHT, format);
	}

	public void addFixedColumn(String name, ValueFormat format) {
		define(name, null, null, 0, null, format);
	}

	public void addStyledColumn(String name, FontStyle style, String title, int width) {
		define(name, style, title, width, null, null);
	}

	public void addStyledColumn(String name, FontStyle style, ValueFormat format) {
		define(name, style, null, 0, null, format);
	}

	public void addStyledColumn(String name, FontStyle style, int width) {
		define(name, style, null, width, null, null);
	}

	public void addStyledColumn(String name, FontStyle style, int width, Alignment align) {
		define(name, style, null, width, align, null);
	}

	public void addAlignedColumn(String name, int width, Alignment align) {
		define(name, null, null, width, align, null);
	}

	public void addAlignedColumn(String name, FontStyle style, ValueFormat format, Alignment align) {
		define(name, style, null, 0, align, format);
	}

	/** Columna que ocupa sola una fila de composición entera. */
	public void addLine(String name, FontStyle style) {
		newRow();
		// A lone weighted column takes the whole free width of its row.
		define(name, style, null, -1, null, null);
		newRow();
	}

	public void addWideField(String name, FontStyle style, int width) {
		define(name, style, null, width, null, null);
	}

	public void addField(String name) {
		define(name, null, null, -1, null, null);
	}

	public void addField(String name, FontStyle style) {
		define(name, style, null, -1, null, null);
	}

	public void addField(String name, ValueFormat format) {
		define(name, null, null, 0, null, format);
	}

	public void addField(String name, String title, ValueFormat format) {
		define(name, null, title, 0, null, format);
	}

	public void addField(String name, String title, int width) {
		define(name, null, title, width, null, null);
	}

	public void addField(String name, String title, String sample) {
		sized(name, null, title, sample, null);
	}

	public void addField(String name, String title, String sample, Alignment align) {
		sized(name, null, title, sample, align);
	}

	public void addField(String name, FontStyle style, int width, Alignment align) {
		define(name, style, null, width, align, null);
	}

	public void addField(String name, int width, Alignment align) {
		define(name, null, null, width, align, null);
	}

	public void addField(String name, int x, int width, Alignment align) {
		place(name, null, x, width, align, null);
	}

	/** Color del texto de la columna. */
	public void addField(String name, Color color) {
		col(name).color = color;
	}

	public void addStyledField(String name, FontStyle style, int x, int width) {
		place(name, style, x, width, null, null);
	}

	public void placeColumn(String name, int x, int width) {
		place(name, null, x, width, null, null);
	}

	public void placeAlignedColumn(String name, int x, int width, Alignment align) {
		place(name, null, x, width, align, null);
	}

	public void setCell(String name, FontStyle style, int x, int width, Alignment align) {
		place(name, style, x, width, align, null);
	}

	/** Columna en una fila de composición propia. */
	public void setCell(String name, FontStyle style, int width, Alignment align) {
		newRow();
		define(name, style, null, width, align, null);
	}

	public void setCell(String name, FontStyle style, ValueFormat format) {
		newRow();
		define(name, style, null, 0, Alignment.RIGHT, format);
	}

	/** Pone la última columna en el sitio del rectángulo dado. */
	public void addColumnRef(Rectangle bounds) {
		Column c = last();
		// Removed from every layout row, so it keeps these bounds.
		for (Row row : rows)
			row.items.remove(c);
		c.x = bounds.x;
		c.width = bounds.width;
		c.weight = 0;
	}

	/** La fila de composición actual va de start a end. */
	public void moveTo(int start, int end) {
		current().start = start;
		current().end = end;
	}

	public void setLineTotal(int start, int end) {
		moveTo(start, end);
	}

	public void addGap(int width) {
		current().items.add(width);
	}

	public void addSpace(int width) {
		addGap(width);
	}

	/** Termina la fila actual en end y empieza otra con un hueco inicial. */
	public void addSpace(int width, int end) {
		current().end = end;
		newRow();
		if (width != 0)
			addGap(width);
	}

	public void addSpacing(int width) {
		addGap(width);
	}

	public void addSpacing() {
		addGap(GAP);
	}

	public void addColumnGap() {
		addGap(GAP);
	}

	public void endColumn() {
		addGap(GAP);
	}

	public void addSeparator() {
		addGap(2 * GAP);
	}

	/** Empieza otra fila de composición, desde el margen izquierdo. */
	public void newRow() {
		// An empty row is reused unless its end is already set, so repeated calls add no blank
		// rows.
		if (!current().items.isEmpty() || current().end >= 0)
			rows.add(new Row());
	}

	public void startLayoutRow() {
		newRow();
	}

	public void startLayout() {
		newRow();
	}

	public void finishLayout() {
		newRow();
	}

	public void build() {
		newRow();
		resolve();
	}

	public void setColumnFormat(String name, ValueFormat format) {
		col(name).format = format;
	}

	public void setColumnVisible(String name, boolean visible) {
		col(name).visible = visible;
	}

	public void setVerticalAlign(String name, VerticalAlign align) {
		col(name).verticalAlign = align;
	}

	void setColumnFont(String name, FontStyle style) {
		col(name).font = style;
	}

	public void setFramed(boolean framed) {
		this.framed = framed;
	}

	public void setHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;
	}

	// -- Consultas de la composición ----------------------------------------------

	private Column col(String name) {
		Column c = columns.get(name);
		if (c == null)
			throw new IllegalArgumentException("No existe la columna " + name + " en el informe.");
		return c;
	}

	/** Las columnas de la fila de composición actual. */
	public ArrayList getFields() {
		// Only the current layout row is listed. Once newRow() or build() has started a new row,
		// the list is empty.
		ArrayList<String> names = new ArrayList<>();
		for (Object item : current().items)
			if (item instanceof Column)
				names.add(((Column) item).name);
		return names;
	}

	public ArrayList getColumns() {
		return getFields();
	}

	public ArrayList captureColumns() {
		return getFields();
	}

	/** Sitio de la columna en la línea actual. */
	public Rectangle getBounds(String name) {
		// Positions depend on the current width, so they are recomputed before they are read.
		resolve();
		Column c = col(name);
		return new Rectangle(c.x, y, c.width, c.font.getLineHeight());
	}

	public Rectangle columnBounds(String name) {
		return getBounds(name);
	}

	public Rectangle getColumnBounds(String name) {
		return getBounds(name);
	}

	public Rectangle getColumn(String name) {
		return getBounds(name);
	}

	public Rectangle findColumn(String name) {
		return getBounds(name);
	}

	public int getColumnIndex(String name) {
		// Unknown names throw rather than return -1.
		col(name);
		return new ArrayList<>(columns.keySet()).indexOf(name);
	}

	public int getColumnWidth(int index) {
		resolve();
		return new ArrayList<>(columns.values()).get(index).width;
	}

	public FontStyle getColumnFont(String name) {
		return col(name).font;
	}

	/** Ancho ocupado por las columnas. */
	public int getContentWidth() {
		resolve();
		int width = 0;
		for (Column c : columns.values())
			width = Math.max(width, c.x + c.width);
		return width;
	}

	/** Parte el texto en las líneas que caben en la columna. */
	public LinkedList wrapText(String name, String text) {
		resolve();
		return wrap(col(name).font, col(name).width, text);
	}

	public LinkedList splitText(String name, String text) {
		return wrapText(name, text);
	}

	public LinkedList findCells(String name, String text) {
		return wrapText(name, text);
	}

	static LinkedList<String> wrap(FontStyle style, int width, String text) {
		LinkedList<String> lines = new LinkedList<>();
		if (text == null)
			return lines;
		// The -1 limit keeps trailing empty paragraphs as empty lines.
		for (String para : text.split("\r?\n", -1)) {
			int start = 0;
			do {
				int end = start, cut = -1;
				float w = 0;
				// Characters are added until the width is passed; the character that passes it is
				// not taken.
				while (end < para.length() && (w += style.measureChar(para.charAt(end))) <= width) {
					if (para.charAt(end) == ' ')
						cut = end;
					end++;
				}
				if (end < para.length())
					end = cut > start ? cut : Math.max(end, start + 1);
				lines.add(para.substring(start, end).stripTrailing());
				// Spaces at the break are skipped, so the next line does not start with them.
				for (start = end; start < para.length() && para.charAt(start) == ' '; start++);
			} while (start < para.length());
		}
		return lines;
	}

	// -- Espacio de la página -------------------------------------------------------

	public Dimension getSize() {
		return getDimension();
	}

	public Rectangle getArea() {
		return new Rectangle(getRect());
	}

	/** Filas que caben en el lienzo. */
	public int getRowCount() {
		// Counts whole lines of the canvas font only; a partial line at the bottom is not counted.
		return getRect().height / font.getLineHeight();
	}

	public int getHeight() {
		return getRowCount();
	}

	public void setRowCount(int count) {
		getRect().height = count * font.getLineHeight();
	}

	public int remainingLines() {
		// The row being written counts as used.
		return (getRect().height - y - rowHeight) / font.getLineHeight();
	}

	public int remainingSpace() {
		return remainingLines();
	}

	public int remainingHeight() {
		return remainingLines();
	}

	public int rowsLeft() {
		return remainingLines();
	}

	/** Líneas de la columna que caben aún. */
	public int linesLeft(String name) {
		return (getRect().height - y - rowHeight) / col(name).font.getLineHeight();
	}

	public int getFreeLines(String name) {
		return linesLeft(name);
	}

	public int getY() {
		return y;
	}

	public int getCurrentY() {
		return y;
	}

	/** Donde empezó la escritura en esta página (tras lo copiado de la plantilla). */
	public int getStartY() {
		return startY;
	}

	/** Bajo la última fila escrita (o lo puesto con setLastY). */
	public int getLastY() {
		return lastY;
	}

	public void setLastY(int lastY) {
		this.lastY = lastY;
	}

	/** Lo que queda libre del lienzo. */
	public Rectangle getPosition() {
		return new Rectangle(0, y, getRect().width, getRect().height - y);
	}

	/** Sigue escribiendo a la altura del rectángulo (de otro lienzo de la página). */
	public void setPosition(Rectangle position) {
		y = position.y;
	}

	// -- Escritura -------------------------------------------------------------------

	private void cell(String name, Object value) {
		Column c = col(name);
		// Without a format, a null writes an empty line, so the column still takes up a line.
		String text = c.format != null ? c.format.format(value) : value == null ? "" : TextUtil.toText(value);
		// A prefix applies to one value only.
		String prefix = prefixes.remove(name);
		pending.computeIfAbsent(name, k -> new ArrayList<>()).add(prefix == null ? text : prefix + text);
	}

	/** Escribe el valor en la siguiente línea de la columna. */
	public void setValue(String name, Object value) {
		cell(name, value);
	}

	public void put(String name, Object value) {
		cell(name, value);
	}

	public void putValue(String name, Object value) {
		cell(name, value);
	}

	public void setField(String name, Object value) {
		cell(name, value);
	}

	public void addField(String name, Object value) {
		cell(name, value);
	}

	/** Texto ya formateado. */
	public void putText(String name, String text) {
		// col() only checks that the column exists; the text is not formatted.
		pending.computeIfAbsent(col(name).name, k -> new ArrayList<>()).add(text);
	}

	/** Alinea a la derecha el valor pendiente de la columna. */
	public void justify(String name) {
		// Applies only to the next drawing of the column. flush() drops it, even when the column
		// has nothing pending.
		justified.add(name);
	}

	/** Texto que precede al siguiente valor de la columna, en la misma línea. */
	public void appendValue(String name, String text) {
		prefixes.merge(col(name).name, text, String::concat);
	}

	public void clearValue(String name) {
		pending.remove(name);
		prefixes.remove(name);
	}

	public void clearCell(String name) {
		clearValue(name);
	}

	/**
	 * Dibuja los valores pendientes de las columnas dadas, en la fila actual. Una
	 * celda de una línea ocupa como mucho una línea del lienzo (un estilo mayor se
	 * sale por abajo, sin empujar las filas); con varias, todas las suyas.
	 */
	private void flush(List<Column> which, boolean boxed) {
		resolve();
		// The first pass sets the row height from all pending cells, so the vertical alignment
		// below sees the final height.
		for (Column c : which)
			if (pending.containsKey(c.name))
				rowHeight = Math.max(rowHeight, cellHeight(c, pending.get(c.name).size()));
		for (Column c : which) {
			List<String> lines = pending.remove(c.name);
			Alignment align = justified.remove(c.name) ? Alignment.RIGHT : c.align;
			// Lines of hidden columns are still consumed, so they do not reappear on the next row.
			if (lines == null || !c.visible)
				continue;
			int height = lines.size() * c.font.getLineHeight(), free = Math.max(rowHeight - height, 0);
			int top = y + (c.verticalAlign == VerticalAlign.TOP ? 0 : c.verticalAlign == VerticalAlign.CENTER ? free / 2 : free);
			TextBlock block = new TextBlock(new Rectangle(c.x, top, c.width, height), c.font, align, VerticalAlign.TOP);
			if (c.color != null)
				block.setColor(c.color);
			for (String line : lines)
				block.add(line);
			add(block);
			if (boxed)
				add(new RoundedBox(c.x - GAP / 2, y, c.width + GAP, rowHeight, null, PageMetrics.getMidGray()));
		}
	}

	private int cellHeight(Column c, int lines) {
		int height = lines * c.font.getLineHeight();
		// A single line is capped at one canvas line; several lines keep their full height.
		return lines == 1 ? Math.min(height, font.getLineHeight()) : height;
	}

	private void flushAll() {
		flush(new ArrayList<>(columns.values()), false);
	}

	/** Las columnas que caen entre el borde izquierdo de una y el derecho de otra. */
	private List<Column> range(String from, String to) {
		resolve();
		Column a = col(from), b = col(to);
		int left = Math.min(a.x, b.x), right = Math.max(a.x + a.width, b.x + b.width);
		List<Column> in = new ArrayList<>();
		for (Column c : columns.values())
			if (c.x >= left && c.x + c.width <= right)
				in.add(c);
		return in;
	}

	private Rectangle span(List<Column> which) {
		resolve();
		Rectangle r = null;
		for (Column c : which) {
			Rectangle b = new Rectangle(c.x, y, c.width, 1);
			r = r == null ? b : r.union(b);
		}
		return r;
	}

	/** Alto de la fila: el de su celda más alta, o una línea si está vacía. */
	private int rowAdvance() {
		// An empty row still moves down one line.
		return rowHeight > 0 ? rowHeight : font.getLineHeight();
	}

	private void advance() {
		y += rowAdvance();
		lastY = y;
		rowHeight = 0;
	}

	private void rule(List<Column> which, int at, Color color) {
		Rectangle r = span(which);
		// Two points tall and starting one point above the position, so the line straddles it.
		add(new HorizontalLine(r.x, at - 1, r.width, 2, color));
	}

	/** Dibuja la fila y pasa a la siguiente línea. */
	public void newLine() {
		flushAll();
		advance();
	}

	public void nextLine() {
		newLine();
	}

	public void nextRow() {
		newLine();
	}

	/** Termina la fila, con una raya debajo si el lienzo lleva marco. */
	public void endRow() {
		flushAll();
		if (framed)
			rule(new ArrayList<>(columns.values()), y + rowAdvance(), PageMetrics.getBorderGray());
		advance();
	}

	public void endRowNoBorder() {
		newLine();
	}

	/** Escribe la fila con las columnas de la lista. */
	public void setFieldList(ArrayList names) {
		List<Column> which = new ArrayList<>();
		for (Object name : names)
			which.add(col((String) name));
		flush(which, false);
		advance();
	}

	/** Dibuja la fila con una raya suave bajo las columnas de from a to. */
	public void printRow(String from, String to) {
		flushAll();
		rule(range(from, to), y + rowAdvance(), PageMetrics.getHighlightGray());
		advance();
	}

	public void markRange(String from, String to) {
		printRow(from, to);
	}

	/** Como printRow, y la fila entra en el bloque que recuadra flushRows(). */
	public void markRow(String from, String to) {
		// The block starts at the first row marked after the last flushRows().
		if (blockTop < 0)
			blockTop = y;
		printRow(from, to);
	}

	/** Recuadra las filas marcadas desde el último recuadro. */
	public void flushRows(String from, String to) {
		if (blockTop >= 0) {
			Rectangle r = span(range(from, to));
			// The box runs from that row down to the current line; afterwards a new block can
			// begin.
			add(new RoundedBox(r.x - GAP / 2, blockTop, r.width + GAP, y - blockTop, null, PageMetrics.getMidGray()));
			blockTop = -1;
		}
	}

	/** Raya horizontal sobre la fila actual, de la columna from a la to. */
	public void drawRule(String from, String to) {
		rule(range(from, to), y, Color.black);
	}

	/** Dibuja recuadrados los valores de las columnas de from a to, sin cambiar de línea. */
	public void printCells(String from, String to) {
		flush(range(from, to), true);
	}

	public void appendCell(String from, String to) {
		// A blank line makes sure the first column is drawn, so its box appears even without a
		// value.
		if (!pending.containsKey(from))
			pending.put(col(from).name, new ArrayList<>(List.of("")));
		printCells(from, to);
	}

	public void appendTotal(String from, String to) {
		printCells(from, to);
		newLine();
	}

	/** Fila de títulos: fondo gris bajo las columnas de from a to y los valores pendientes. */
	public void printHeaderCells(String from, String to) {
		Rectangle r = span(range(from, to));
		// The band is added before the cells are flushed, so it comes ahead of their text among
		// the children. Its box is filled in once the row height is known.
		Box band = new Box(new Rectangle(getDimension()));
		add(band);
		flushAll();
		int height = rowAdvance();
		band.add(new RoundedBox(r.x - GAP / 2, y, r.width + GAP, height, PageMetrics.getHighlightGray(), PageMetrics.getMidGray()));
		advance();
	}

	/** Escribe los títulos de las columnas de la lista en una fila de cabecera. */
	public void setFields(ArrayList names) {
		if (!headerVisible)
			return;
		List<Column> which = new ArrayList<>();
		for (Object name : names)
			which.add(col((String) name));
		Rectangle r = span(which);
		// The header height is one line of the bold canvas font.
		int height = font.bold().getLineHeight();
		add(new RoundedBox(r.x - GAP / 2, y, r.width + GAP, height, PageMetrics.getHighlightGray(), null));
		for (Column c : which)
			if (c.title != null && !c.title.isEmpty()) {
				TextBlock title = new TextBlock(new Rectangle(c.x, y, c.width, height), c.font.bold(), c.align);
				title.add(c.title);
				add(title);
			}
		add(new HorizontalLine(r.x - GAP / 2, y + height - 1, r.width + GAP, 2, PageMetrics.getMidGray()));
		// y is moved directly, so lastY and the pending values are left untouched.
		y += height;
	}

	public void setColumns(ArrayList names) {
		setFields(names);
	}

	public void restoreColumns(ArrayList names) {
		setFields(names);
	}

	/** Hueco de una línea en el estilo de la columna. */
	public void addSpacer(String name) {
		rowHeight = Math.max(rowHeight, cellHeight(col(name), 1));
	}

	/** Lo escrito en la línea en curso también sale, aunque no se haya pasado de línea. */
	@Override
	public void paint(Priority priority, Graphics2D g) {
		// Pending values are drawn without moving y. rowHeight is kept, so the next line still
		// moves down past them.
		flushAll();
		super.paint(priority, g);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		flushAll();
		super.writeExternal(out);
	}

	public void addShape(Graphic shape) {
		add(shape);
	}

	public void drawText(Rectangle bounds, String text, FontStyle style) {
		drawText(bounds, text, style, true);
	}

	public void drawText(Rectangle bounds, String text, FontStyle style, boolean multiline) {
		TextBlock2 block = new TextBlock2(bounds, text, style);
		block.setMultiline(multiline);
		add(block);
	}
}
