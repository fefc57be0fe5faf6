package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lib.util.XArray;

/**
 * Mantenimiento de un registro en el servidor: los procedimientos FRM_* de los formularios (PanelBase.callForm).
 * CALL FRM_X (operación, tabla, claves, columnas, valores, valores leídos, parámetros): operación INSERT, UPDATE o
 * DELETE; tabla y claves (columnas separadas por comas) las usan los registros que no fijan su tabla en loadTable();
 * columnas, valores y valores leídos son XArray paralelos (los leídos localizan el registro por su clave);
 * los parámetros son los datos extra del formulario (getFlag/getParameters).
 * Devuelve una fila con las columnas de la clave y las que añadan las subclases en defineColumns().
 * Las subclases redefinen save/update/delete y llaman a las de esta clase para escribir la fila.
 */
public abstract class BaseRegister extends TypedDbSession {

	/** Fila de la tabla, que se carga también de un mapa por columna o de otra fila. */
	public static class Row extends SQLRow {
		private final SQLRowType columns;
		private final Map<String, Object> defaults;

		Row(SQLRowType type, Map<String, Object> defaults) {
			super(type);
			columns = type;
			this.defaults = defaults;
		}

		/** Toma los valores de las columnas de la tabla que hay en el mapa; una columna NOT NULL vacía toma su valor por omisión. */
		public void set(Map<?, ?> values) {
			for (int i = 1; i <= columns.getColumnCount(); i++)
				if (values.containsKey(columns.getName(i)))
					set(i, values.get(columns.getName(i)) != null ? values.get(columns.getName(i)) : defaults.get(columns.getName(i)));
		}

		public void set(SQLRow row) {
			for (int i = 1; i <= columns.getColumnCount(); i++)
				set(i, row.get(columns.getName(i)));
		}
	}

	private String table, requestedTable, requestedKeys;
	private String[] keyColumns;
	private boolean numbered;
	private SQLRowType tableType;
	private final Map<String, Object> defaults = new HashMap<>();
	private Row row, oldRow;
	private SQLRow result;
	private Object parameters;
	private boolean resultPending;

	public void run(XArray args) throws SQLException {
		String op = args.getString(0);
		requestedTable = args.getString(1);
		requestedKeys = args.getString(2);
		XArray names = args.getArray(3);
		loadTable();
		parameters = args.size() > 6 ? args.get(6) : null;
		if (!op.equals("INSERT"))
			loadRows(keyValues(columnMap(names, args.getArray(5))));
		if (!op.equals("DELETE"))
			row.set(columnMap(names, args.getArray(4)));
		switch (op) {
			case "INSERT" -> save();
			case "UPDATE" -> update();
			case "DELETE" -> delete();
			default -> throw new SQLException("Operación desconocida: " + op);
		}
		finishCommand();
	}

	private static Map<Object, Object> columnMap(XArray names, XArray values) {
		Map<Object, Object> map = new HashMap<>();
		for (int i = 0; i < names.size(); i++)
			map.put(names.get(i), values.get(i));
		return map;
	}

	@Override
	public void executeBatch(XArray args) throws SQLException {
		run(args);
	}

	/** Define la tabla del registro; por omisión la que indica la llamada. */
	public void loadTable() throws SQLException {
		openTable(requestedTable, requestedKeys, true);
	}

	/** Claves únicas, además de la primaria, cuya última columna se numera si va vacía. */
	protected String[] keys() {
		return null;
	}

	protected void defineTable(String name, String keys) throws SQLException {
		openTable(name, keys, false);
	}

	protected void defineTable(String name, String keys, boolean numbered) throws SQLException {
		openTable(name, keys, numbered);
	}

	/** Empieza una orden sobre la tabla: filas y resultado vacíos; numbered numera la última columna de la clave. */
	protected void openTable(String name, String keys, boolean numbered) throws SQLException {
		this.numbered = numbered;
		if (!name.equals(table)) {
			try (PreparedStatement st = prepareStatement("SELECT * FROM " + name + " WHERE 1=0")) {
				ResultSetMetaData md = st.executeQuery().getMetaData();
				tableType = new SQLRowType();
				for (int i = 1; i <= md.getColumnCount(); i++)
					tableType.add(md.getColumnName(i), md.getColumnType(i));
			}
			defaults.clear();
			try (ResultSet rs = getConnection().getMetaData().getColumns(null, null, name, null)) {
				while (rs.next()) {
					String value = rs.getString("COLUMN_DEF");
					if (value != null && rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls)
						defaults.put(rs.getString("COLUMN_NAME"), value.startsWith("'") ? value.substring(1, value.length() - 1)
							: value.matches("-?[0-9.]+") ? new BigDecimal(value) : value.matches("(?i)TRUE|FALSE") ? Boolean.valueOf(value) : null);
				}
			}
			table = name;
			keyColumns = keys.split(",");
			SQLRowType resultType = new SQLRowType();
			defineColumns(resultType);
			setRowType(resultType);
		}
		row = new Row(tableType, defaults);
		oldRow = new Row(tableType, defaults);
		result = newRow();
		parameters = null;
	}

	/** Columnas de la fila de resultado: las de la clave. */
	protected void defineColumns(SQLRowType type) {
		for (String key : keyColumns)
			for (int i = 1; i <= tableType.getColumnCount(); i++)
				if (tableType.getName(i).equals(key))
					type.add(key, tableType.getType(i));
	}

	private Object[] keyValues(Map<?, ?> values) {
		Object[] keys = new Object[keyColumns.length];
		for (int i = 0; i < keys.length; i++)
			keys[i] = values.get(keyColumns[i]);
		return keys;
	}

	/** Lee el registro de esa clave como fila original y actual. */
	public void loadRows(Object[] keys) throws SQLException {
		try (PreparedStatement st = prepareStatement("SELECT EXCLUSIVE * FROM " + table + " WHERE " + keyCondition())) {
			for (int i = 0; i < keys.length; i++)
				st.setObject(i + 1, keys[i]);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
				throw new SQLException("No existe el registro en " + table + ": " + String.join(",", keyColumns) + " = " + Arrays.toString(keys));
			oldRow.set(rs);
			row.set(oldRow);
		}
	}

	public void loadByKeys(Object[] keys) throws SQLException {
		loadRows(keys);
	}

	public void seek(Object[] keys) throws SQLException {
		loadRows(keys);
	}

	/** Vuelve a leer el registro actual por su clave. */
	public void reload() throws SQLException {
		loadRows(keyValues(row));
	}

	private Object[] keyValues(SQLRow r) {
		Object[] keys = new Object[keyColumns.length];
		for (int i = 0; i < keys.length; i++)
			keys[i] = r.get(keyColumns[i]);
		return keys;
	}

	/** Empieza una orden nueva sobre la tabla del registro. */
	public void reset() throws SQLException {
		loadTable();
	}

	private String keyCondition() {
		StringBuilder b = new StringBuilder();
		for (String key : keyColumns)
			b.append(b.length() == 0 ? "" : " AND ").append(key).append("=?");
		return b.toString();
	}

	/** Inserta la fila actual, numerando las claves vacías. */
	public void save() throws SQLException {
		if (numbered)
			number(keyColumns);
		if (keys() != null)
			for (String k : keys())
				number(k.split(","));
		ArrayList<String> columns = new ArrayList<>();
		for (int i = 1; i <= tableType.getColumnCount(); i++)
			if (row.get(i) != null)
				columns.add(tableType.getName(i));
		try (PreparedStatement st = prepareInsert(table, columns.toArray(new String[0]))) {
			for (int i = 0; i < columns.size(); i++)
				st.setObject(i + 1, row.get(columns.get(i)));
			st.executeUpdate();
		}
	}

	public void insert() throws SQLException {
		save();
	}

	public void append() throws SQLException {
		save();
	}

	private void number(String[] columns) throws SQLException {
		String last = columns[columns.length - 1];
		if (row.get(last) != null)
			return;
		XArray leading = new XArray();
		for (int i = 0; i < columns.length - 1; i++)
			leading.add(row.get(columns[i]));
		try (DocNumberSource numbers = new DocNumberSource()) {
			numbers.shareConnection(this);
			row.set(last, numbers.nextNumber(true, table, String.join(",", columns), leading));
		}
	}

	/** Escribe la fila actual sobre la original. */
	public void update() throws SQLException {
		if (keys() != null)
			for (String k : keys())
				number(k.split(","));
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
		for (int i = 1; i <= tableType.getColumnCount(); i++)
			sql.append(i > 1 ? "," : "").append(tableType.getName(i)).append("=?");
		try (PreparedStatement st = prepareStatement(sql.append(" WHERE ").append(keyCondition()).toString())) {
			int n = tableType.getColumnCount();
			for (int i = 1; i <= n; i++)
				st.setObject(i, row.get(i));
			Object[] keys = keyValues(oldRow);
			for (int i = 0; i < keys.length; i++)
				st.setObject(n + i + 1, keys[i]);
			if (st.executeUpdate() == 0)
				throw new SQLException("El registro de " + table + " ya no existe.");
		}
	}

	/** Borra la fila original. */
	public void delete() throws SQLException {
		try (PreparedStatement st = prepareStatement("DELETE FROM " + table + " WHERE " + keyCondition())) {
			Object[] keys = keyValues(oldRow);
			for (int i = 0; i < keys.length; i++)
				st.setObject(i + 1, keys[i]);
			if (st.executeUpdate() == 0)
				throw new SQLException("El registro de " + table + " ya no existe.");
		}
	}

	/** Completa la fila de resultado con los valores de la fila escrita. */
	protected void finishCommand() {
		SQLRowType type = getRowType();
		for (int i = 1; i <= type.getColumnCount(); i++)
			for (int j = 1; j <= tableType.getColumnCount(); j++)
				if (tableType.getName(j).equals(type.getName(i)))
					result.set(i, row.get(j));
		resultPending = true;
	}

	@Override
	public SQLRow nextRow() {
		boolean pending = resultPending;
		resultPending = false;
		return pending ? result : null;
	}

	public Row currentRow() {
		return row;
	}

	public Row getRow() {
		return row;
	}

	public Row originalRow() {
		return oldRow;
	}

	public Row getOldRow() {
		return oldRow;
	}

	/** Fila de resultado de la orden. */
	protected SQLRow totals() {
		return result;
	}

	protected SQLRow getResultRow() {
		return result;
	}

	public void setField(String column, Object value) {
		row.set(column, value);
	}

	public void setValue(String column, Object value) {
		row.set(column, value);
	}

	/** Parámetros de la orden enviados por el formulario. */
	public Object getFlag() {
		return parameters;
	}

	public Object getParameters() {
		return parameters;
	}

	public void setParameters(Object parameters) {
		this.parameters = parameters;
	}

	public String getTableName() {
		return table;
	}

	public String getKeyColumns() {
		return String.join(",", keyColumns);
	}
}
