package accounting;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import lib.util.Equality;
import lib.util.TextUtil;

/**
 * Lista de las filas de una tabla: sus columnas (también de tablas enlazadas con addJoin, que son enlaces
 * externos *= de bd4, y calculadas), su orden, que cambia al pulsar la cabecera de una columna ordenable,
 * y sus filtros. Las filas se leen con SQL en el orden indicado; cada fila es un Record con las columnas
 * leídas por su nombre (ALIAS.COL en las de las tablas enlazadas).
 */
public class ColumnSet extends JScrollPane {

	/** Una columna: expresión leída (o calculada), título, ancho en caracteres y claves de orden. */
	static final class Column {
		final String name;
		final String title;
		final int width;
		final int decimals;
		/**
		 * 'T' text, 'N' number, 'D' amount, 'F' date, 'C' check, 'E' edited with its own field,
		 * 'H' read but not shown.
		 */
		final char kind;
		final String sortKeys;
		final Function<? super FieldMap, ?> computed;

		Column(String name, String title, int width, int decimals, char kind, String sortKeys, Function<? super FieldMap, ?> computed) {
			this.name = name;
			this.title = title;
			this.width = width;
			this.decimals = decimals;
			this.kind = kind;
			this.sortKeys = sortKeys;
			this.computed = computed;
		}

		boolean visible() {
			return kind != 'H';
		}
	}

	private final Supplier<Connection> connection;
	final String tableName;
	private final List<String> keys;
	int prefix;
	private boolean editable;
	final List<Column> columns = new ArrayList<>();
	private final List<String> joins = new ArrayList<>();
	private final List<String> froms = new ArrayList<>();
	private final Record filter = new Record();
	private String sqlFilter;
	private List<String> order;
	final List<Record> rows = new ArrayList<>();
	private final Model model = new Model();
	final JTable table = new JTable(model);
	private int visibleRows;
	private Runnable rowListener;
	private Runnable selectionListener;

	public ColumnSet(int visibleRows, Connection conn, String tableName, String keys, int prefix, boolean readOnly) {
		this(visibleRows, () -> conn, tableName, keys, prefix, readOnly);
	}

	/** @param prefix columnas iniciales del orden que locate fija con los valores de su Record. */
	ColumnSet(int visibleRows, Supplier<Connection> connection, String tableName, String keys, int prefix, boolean readOnly) {
		this.connection = connection;
		this.tableName = tableName;
		this.keys = PanelBase.split(keys);
		// Rows follow the key order until a sortable header is clicked.
		this.order = this.keys;
		this.prefix = prefix;
		this.editable = !readOnly;
		this.visibleRows = visibleRows;
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events are skipped, so the listeners run once per finished selection
			// change, the row listener first.
			if (e.getValueIsAdjusting())
				return;
			if (rowListener != null)
				rowListener.run();
			if (selectionListener != null)
				selectionListener.run();
		});
		table.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// The index counts visible columns only, matching the model. A click on a column
				// without sort keys does nothing.
				int index = table.columnAtPoint(e.getPoint());
				if (index >= 0 && visible().get(index).sortKeys != null)
					sortBy(visible().get(index).sortKeys);
			}
		});
		setViewportView(table);
	}

	// ------------------------------------------------------------------ definición

	void add(String name, String title, int width, int decimals, char kind, String sortKeys, Function<? super FieldMap, ?> computed) {
		// The width is stored as a positive number. Its sign only chose the kind in addColumn.
		columns.add(new Column(name, title, Math.abs(width), decimals, kind, sortKeys, computed));
	}

	/** Columna de texto, o numérica si su ancho es negativo. */
	public void addColumn(String name, String title, int width) {
		add(name, title, width, -1, width < 0 ? 'N' : 'T', null, null);
	}

	public void addColumn(String name, String title, String sortKeys) {
		addColumn(name, title, 10, sortKeys);
	}

	public void addColumn(String name, String title, int width, String sortKeys) {
		add(name, title, width, -1, width < 0 ? 'N' : 'T', sortKeys, null);
	}

	public void addTextColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addTextColumn(String name, String title, int width, String sortKeys) {
		addColumn(name, title, width, sortKeys);
	}

	public void addStringColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addSortedStringColumn(String name, String title, int width, String sortKeys) {
		addColumn(name, title, width, sortKeys);
	}

	public void addSortColumn(String name, String title, String sortKeys) {
		addColumn(name, title, 10, sortKeys);
	}

	public void addSortColumn(String name, String title, int width, String sortKeys) {
		addColumn(name, title, width, sortKeys);
	}

	public void addFillColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addLookupColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addJoinedColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addNameColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addFieldColumn(String name, String title, int width) {
		addColumn(name, title, width);
	}

	public void addCodeColumn(String name, String title, int width) {
		add(name, title, width, -1, 'N', null, null);
	}

	public void addCodeColumn(String name, String title, int width, String sortKeys) {
		add(name, title, width, -1, 'N', sortKeys, null);
	}

	public void addIntegerColumn(String name, String title, int width) {
		addCodeColumn(name, title, width);
	}

	public void addNumberColumn(String name, String title, int width) {
		addCodeColumn(name, title, width);
	}

	public void addNumberColumn(String name, String title, int width, String sortKeys) {
		addCodeColumn(name, title, width, sortKeys);
	}

	public void addSortedNumberColumn(String name, String title, int width, String sortKeys) {
		addCodeColumn(name, title, width, sortKeys);
	}

	/** Importe de width dígitos enteros y decimals decimales. */
	public void addNumberColumn(String name, String title, int width, int decimals) {
		// The width allows for thousands separators, the decimal point and the decimals. Example:
		// 9 digits with 2 decimals gives 9 + 3 + 2 + 1 = 15 characters.
		add(name, title, width + width / 3 + decimals + 1, decimals, 'D', null, null);
	}

	public void addDecimalColumn(String name, String title, int width, int decimals) {
		addNumberColumn(name, title, width, decimals);
	}

	public void addDateColumn(String name, String title) {
		add(name, title, 10, -1, 'F', null, null);
	}

	public void addDateColumn(String name, String title, String sortKeys) {
		add(name, title, 10, -1, 'F', sortKeys, null);
	}

	public void addSortedDateColumn(String name, String title, String sortKeys) {
		addDateColumn(name, title, sortKeys);
	}

	public void addCheckColumn(String name, String title) {
		// A check column is as wide as its title.
		add(name, title, title.length(), -1, 'C', null, null);
	}

	public void addCheckColumn(String name, String title, String sortKeys) {
		add(name, title, title.length(), -1, 'C', sortKeys, null);
	}

	List<String> keys() {
		return keys;
	}

	/** Columna que se lee pero no se muestra. */
	public void addHiddenColumn(String name) {
		add(name, null, 0, -1, 'H', null, null);
	}

	public void addField(String name) {
		addHiddenColumn(name);
	}

	public void addColumn(String name) {
		addHiddenColumn(name);
	}

	public void addComputedColumn(String title, int width, Function<? super FieldMap, ?> function) {
		add(title, title, width, -1, 'T', null, function);
	}

	public void addComputedColumn(String title, int width, int decimals, Function<? super FieldMap, ?> function) {
		add(title, title, width + width / 3 + decimals + 1, decimals, 'D', null, function);
	}

	public void addComputed(String title, int width, int decimals, Function<? super FieldMap, ?> function) {
		addComputedColumn(title, width, decimals, function);
	}

	public void addSummary(String title, int width, int decimals, Function<? super FieldMap, ?> function) {
		addComputedColumn(title, width, decimals, function);
	}

	/** Columna cuyo valor se edita en la lista con el campo indicado. */
	public void addChoiceColumn(String name, String title, TextField editor, String sortKeys) {
		add(name, title, editor.getColumns(), -1, 'E', sortKeys, null);
		// Editors are kept in the order of the 'E' columns, and build hands them out in that same
		// order.
		editors.add(editor);
	}

	private final List<TextField> editors = new ArrayList<>();

	/**
	 * Enlace externo con otra tabla ("TABLA [ALIAS]"): cada columna (o constante) local con la columna de
	 * la misma posición en la otra tabla.
	 */
	public void addJoin(String local, String remote, String table) {
		froms.add(table);
		// The alias is the last word of the table text. "CLIENTES L" gives L, and "CLIENTES" alone
		// gives CLIENTES.
		String[] parts = table.trim().split(" +");
		String alias = parts[parts.length - 1];
		List<String> locals = PanelBase.split(local), remotes = PanelBase.split(remote);
		// Local and remote columns pair by position, and remote needs at least as many entries as
		// local. Example: ("CLIENTE", "CODIGO", "CLIENTES L") gives "CLIENTE*=L.CODIGO".
		for (int i = 0; i < locals.size(); i++)
			joins.add(locals.get(i) + "*=" + alias + "." + remotes.get(i));
	}

	public void addLookup(String local, String remote, String table) {
		addJoin(local, remote, table);
	}

	/** Otra fuente del FROM (una consulta o un procedimiento como tabla). */
	public void addFrom(String source) {
		froms.add(source);
	}

	/** Condición SQL añadida a las de la lista; null, ninguna. */
	public void setFilter(String condition) {
		sqlFilter = condition;
	}

	public String getFilter() {
		return sqlFilter;
	}

	/** Solo las filas con los valores de las columnas del filtro; si reload, se vuelven a leer. */
	public void applyFilter(Record values, boolean keep) {
		try {
			// The previous filter is dropped completely, including the columns set with
			// bindColumn.
			filter.clear();
			for (String name : values.names())
				filter.put(name, values.get(name));
			reload();
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Columna que toma siempre el valor del campo (el filtro de un detalle). */
	public void bindColumn(String name, lib.util.CurrentSupplier field) {
		filter.put(name, field);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	private boolean built;

	public void build() {
		built = true;
		model.fireTableStructureChanged();
		int choice = 0;
		for (int i = 0; i < visible().size(); i++) {
			Column column = visible().get(i);
			TableColumn tc = table.getColumnModel().getColumn(i);
			// Width in pixels is 8 per character plus 8, taken from the width or the title,
			// whichever is longer. For example, 10 characters give 88.
			tc.setPreferredWidth(Math.max(column.width, column.title == null ? 0 : column.title.length()) * 8 + 8);
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			if ("NDF".indexOf(column.kind) >= 0)
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
			// Check columns keep the table's Boolean renderer, because getColumnClass reports
			// Boolean for them.
			if (column.kind != 'C')
				tc.setCellRenderer(renderer);
			if (column.kind == 'E')
				tc.setCellEditor(new DefaultCellEditor(editors.get(choice++)));
		}
		// Runs after the widths are set, so the viewport takes the resulting table width.
		setVisibleRows(visibleRows);
	}

	public void setVisibleRows(int rows) {
		visibleRows = rows;
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width,
			rows * table.getRowHeight()));
	}

	public int getVisibleRows() {
		return visibleRows;
	}

	public void setRowListener(Runnable listener) {
		rowListener = listener;
	}

	public void setSelectionListener(Runnable listener) {
		selectionListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	public void focusTable() {
		table.requestFocusInWindow();
		if (table.getSelectedRow() < 0 && !rows.isEmpty())
			table.setRowSelectionInterval(0, 0);
	}

	// ------------------------------------------------------------------ filas

	private List<Column> visible() {
		List<Column> list = new ArrayList<>();
		for (Column column : columns)
			if (column.visible())
				list.add(column);
		return list;
	}

	/** Registro vacío con las columnas leídas de cada fila. */
	public FieldMap newRecord() {
		FieldMap row = new FieldMap();
		for (String name : selected())
			row.addField(name);
		return row;
	}

	private List<String> selected() {
		// Key columns come first, then every non-computed column once. Computed columns are never
		// read from SQL.
		List<String> names = new ArrayList<>(keys);
		for (Column column : columns)
			if (column.computed == null && !names.contains(column.name))
				names.add(column.name);
		return names;
	}

	/** Añade una fila de la que otro medio ha leído la clave, con las columnas de la lista, al principio o al final. */
	public void addRecord(Record row, boolean atStart) {
		List<String> where = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String name : keys) {
			where.add(tableName + "." + name + "=?");
			values.add(row.get(name));
		}
		try {
			List<FieldMap> read = read(where, values);
			// If the key is not found, the given row is added as it is.
			rows.add(atStart ? 0 : rows.size(), read.isEmpty() ? row : read.get(0));
		}
		catch (SQLException ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	public void refreshView() {
		if (!built)
			build();
		model.fireTableDataChanged();
	}

	public void clearRows() {
		rows.clear();
		refreshView();
	}

	public void clear() {
		clearRows();
	}

	public boolean hasRows() {
		return !rows.isEmpty();
	}

	private void sortBy(String sortKeys) {
		order = PanelBase.split(sortKeys);
		reload();
	}

	/** Lee de nuevo las filas. */
	public void reload() {
		try {
			// The selected row is remembered and selected again by key after the reload, if it is
			// still there.
			Record current = getCurrentRecord();
			rows.clear();
			loadRows(null, false);
			refreshView();
			if (current != null)
				select(current);
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/** Lee las filas con los valores de las columnas del Record. */
	public void load(Record values) {
		applyFilter(values, false);
	}

	public void reload(Record values) {
		load(values);
	}

	/**
	 * Lee las filas cuyas primeras columnas del orden valen lo que en el Record, y se sitúa en la primera
	 * cuya columna indicada no es menor que la del Record.
	 */
	public void locate(String column, Record position) {
		try {
			rows.clear();
			loadRows(position, false);
			refreshView();
			for (int i = 0; i < rows.size(); i++) {
				Object from = position.contains(column) ? position.get(column) : null;
				Object value = rows.get(i).get(column);
				// With no value to start from, the first row is chosen. Rows with a null value are
				// passed over, and if no row qualifies the selection is left unchanged.
				if (from == null || value != null && ((Comparable)value).compareTo(from) >= 0) {
					table.setRowSelectionInterval(i, i);
					table.scrollRectToVisible(table.getCellRect(i, 0, true));
					return;
				}
			}
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	/**
	 * Lee con SQL las filas (las del rango de position, si no es null) y las añade; las subclases que
	 * obtienen las filas de otra forma lo redefinen.
	 */
	public boolean loadRows(Record position, boolean before) throws SQLException {
		List<String> where = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String name : filter.names()) {
			where.add(name + "=?");
			values.add(filter.get(name));
		}
		if (position != null)
			for (String name : order.subList(0, Math.min(prefix, order.size())))
				if (position.contains(name)) {
					where.add(name + "=?");
					values.add(position.get(name));
				}
		if (sqlFilter != null)
			where.add("(" + sqlFilter + ")");
		rows.addAll(read(where, values));
		return true;
	}

	/** Las filas de las condiciones (con los valores de sus ?), con las columnas de la lista, en su orden. */
	private List<FieldMap> read(List<String> conditions, List<Object> values) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", selected())).append(" FROM ").append(tableName);
		for (String from : froms)
			sql.append(',').append(from);
		// Join conditions come first but bind no values. The values fill only the ? marks of the
		// later conditions, so join text must not contain ?.
		List<String> where = new ArrayList<>(joins);
		where.addAll(conditions);
		if (!where.isEmpty())
			sql.append(" WHERE ").append(String.join(" AND ", where));
		sql.append(" ORDER BY ").append(String.join(",", order));
		List<FieldMap> read = new ArrayList<>();
		try (PreparedStatement st = connection.get().prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++)
				st.setObject(i + 1, values.get(i));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				FieldMap row = newRecord();
				row.load(rs);
				read.add(row);
			}
		}
		return read;
	}

	/** Selecciona la fila con la misma clave que el Record. */
	public boolean select(Record key) {
		for (int i = 0; i < rows.size(); i++) {
			boolean same = true;
			for (String name : keys)
				same &= key.contains(name) && Equality.areEqual(key.get(name), rows.get(i).get(name));
			if (same) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				return true;
			}
		}
		return false;
	}

	/** La fila seleccionada, o null. */
	public Record getCurrentRecord() {
		int index = table.getSelectionModel().getLeadSelectionIndex();
		// The lead index counts only if it is still selected and within the current rows.
		return index >= 0 && index < rows.size() && table.isRowSelected(index) ? rows.get(index) : null;
	}

	/** La clave de la fila seleccionada, o null. */
	public Record getSelectedKey() {
		Record row = getCurrentRecord();
		if (row == null)
			return null;
		Record key = new Record();
		for (String name : keys)
			key.put(name, row.get(name));
		return key;
	}

	public ArrayList<Record> getSelectedRecords() {
		ArrayList<Record> list = new ArrayList<>();
		for (int index : table.getSelectedRows())
			list.add(rows.get(index));
		return list;
	}

	public boolean hasSelection() {
		return table.getSelectedRowCount() > 0;
	}

	public void clearMarks() {
		table.clearSelection();
	}

	/** Vuelve a leer la fila de la misma clave que el Record. */
	public void refreshRow(Record key) {
		try {
			reload();
			select(key);
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	// ------------------------------------------------------------------ modelo de la tabla

	private Object cell(Record row, Column column) {
		// Computed columns receive the row as a FieldMap.
		Object value = column.computed != null ? column.computed.apply((FieldMap)row) : row.get(column.name);
		// Amounts are formatted with the column's decimals. With decimals of -1 they fall through
		// to plain text.
		if (column.kind == 'D' && value instanceof BigDecimal && column.decimals >= 0)
			return AmountField.format((BigDecimal)value, column.decimals, true);
		return column.kind == 'C' ? Boolean.TRUE.equals(value) : column.kind == 'F' || column.kind == 'D' ? TextUtil.toText(value) : value;
	}

	private final class Model extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return visible().size();
		}

		@Override
		public String getColumnName(int index) {
			return visible().get(index).title;
		}

		@Override
		public Class<?> getColumnClass(int index) {
			return visible().get(index).kind == 'C' ? Boolean.class : Object.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return cell(rows.get(row), visible().get(column));
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only check and 'E' columns can be edited, and only while the list is editable.
			return editable && "CE".indexOf(visible().get(column).kind) >= 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// The edited value is stored in the row under the column's name.
			rows.get(row).set(visible().get(column).name, value);
		}
	}
}
