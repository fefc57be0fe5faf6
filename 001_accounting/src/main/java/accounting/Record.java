package accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;

import bd4.jdbc.ColumnSource;
import lib.util.CurrentSupplier;
import lib.util.Equality;
import lib.util.ObjectHolder;
import lib.util.XDate;

/**
 * Fila de una tabla: columnas con nombre, cada una enlazada a un campo del formulario o a un valor
 * sin componente. Las posiciones empiezan en 1.
 */
public class Record implements ColumnSource {

	private final LinkedHashMap<String, CurrentSupplier> fields = new LinkedHashMap<>();

	public Record() {
	}

	public Record(String... names) {
		for (String name : names)
			addField(name);
	}

	/** Copia de los nombres y valores de otra fila, sin enlazar sus campos. */
	public Record(Record other) {
		for (String name : other.fields.keySet())
			put(name, other.get(name));
	}

	/** Enlaza la columna a un campo o, si no es un campo, guarda el valor en la columna. */
	public void put(String name, Object fieldOrValue) {
		if (fieldOrValue instanceof CurrentSupplier)
			fields.put(name, (CurrentSupplier)fieldOrValue);
		else {
			addField(name);
			fields.get(name).setObject(fieldOrValue);
		}
	}

	public void bind(String name, Object fieldOrValue) {
		put(name, fieldOrValue);
	}

	public void bindColumn(String name, Object fieldOrValue) {
		put(name, fieldOrValue);
	}

	/** Añade una columna sin componente (si no existe ya). */
	public void addField(String name) {
		fields.putIfAbsent(name, new ObjectHolder());
	}

	public void bind(String name) {
		addField(name);
	}

	public void add(String name) {
		addField(name);
	}

	public void addColumn(String name) {
		addField(name);
	}

	public void addUnboundField(String name) {
		addField(name);
	}

	public void declare(String name) {
		addField(name);
	}

	public CurrentSupplier getField(String name) {
		CurrentSupplier field = fields.get(name);
		if (field == null)
			throw new IllegalArgumentException("Columna desconocida: " + name);
		return field;
	}

	public JComponent getComponent(String name) {
		return (JComponent)getField(name);
	}

	public boolean contains(String name) {
		return fields.containsKey(name);
	}

	public int size() {
		return fields.size();
	}

	public String getFieldName(int index) {
		return names().get(index - 1);
	}

	List<String> names() {
		return new ArrayList<>(fields.keySet());
	}

	public String getColumnList() {
		return String.join(",", fields.keySet());
	}

	public Object get(String name) {
		return getField(name).getObject();
	}

	public Object getValue(String name) {
		return get(name);
	}

	@Override
	public Object getObject(String name) {
		return get(name);
	}

	/** Columnas cuyo valor difiere del de otra fila. */
	public ArrayList<String> changedFields(Record other) {
		ArrayList<String> changed = new ArrayList<>();
		for (String name : names())
			if (!sameValues(other, new String[] {name}))
				changed.add(name);
		return changed;
	}

	public Object get(int index) {
		return get(getFieldName(index));
	}

	public Object getValue(int index) {
		return get(index);
	}

	public Object getByIndex(int index) {
		return get(index);
	}

	public void set(String name, Object value) {
		getField(name).setObject(value);
	}

	/** Como put: enlaza un campo o guarda un valor (añadiendo la columna si falta). */
	public void setValue(String name, Object value) {
		put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public String getStringField(String name) {
		return getString(name);
	}

	/** Longitud del texto de la columna (0 si es nula). */
	public int getFieldLength(String name) {
		String text = getString(name);
		return text == null ? 0 : text.trim().length();
	}

	public Integer getInteger(String name) {
		Object value = get(name);
		return value == null ? null : ((Number)value).intValue();
	}

	public Integer getIntegerField(String name) {
		return getInteger(name);
	}

	public int getInt(String name) {
		return getInteger(name);
	}

	public BigDecimal getDecimal(String name) {
		Object value = get(name);
		return value == null || value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
	}

	public XDate getDate(String name) {
		return XDate.get(get(name));
	}

	public XDate getDateField(String name) {
		return getDate(name);
	}

	public Boolean getBoolean(String name) {
		return (Boolean)get(name);
	}

	/** Primer carácter de la columna, o 0 si es nula o vacía. */
	public char getChar(String name) {
		String text = getString(name);
		return text == null || text.isEmpty() ? 0 : text.charAt(0);
	}

	public boolean isNull(String name) {
		return get(name) == null;
	}

	/** Cierto si la columna es nula o un texto en blanco. */
	public boolean isEmpty(String name) {
		Object value = get(name);
		return value == null || value instanceof String && ((String)value).trim().isEmpty();
	}

	public boolean hasValue(String name) {
		return !isEmpty(name);
	}

	/** Pone a null todas las columnas. */
	public void clear() {
		for (CurrentSupplier field : fields.values())
			field.setObject(null);
	}

	/** Lee de la fila actual del ResultSet, por su nombre, las columnas que devuelve la consulta. */
	public void load(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			if (contains(meta.getColumnLabel(i)))
				set(meta.getColumnLabel(i), rs.getObject(i));
	}

	public Record copy() {
		return new Record(this);
	}

	/** Registro con las mismas columnas, sin valores. */
	public Record newRecord() {
		return new Record(names().toArray(new String[0]));
	}

	/** Toma los valores de las columnas del mismo nombre de otra fila. */
	public void copyFrom(Record other) {
		for (String name : fields.keySet())
			if (other.contains(name))
				set(name, other.get(name));
	}

	public void update(Record other) {
		copyFrom(other);
	}

	public boolean sameValues(Record other, String[] names) {
		for (String name : names)
			if (!same(get(name), other.get(name)))
				return false;
		return true;
	}

	/** Mismo valor; el texto de un campo de texto es el mismo valor que el número o la fecha que escribe. */
	static boolean same(Object a, Object b) {
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[])a, (byte[])b);
		if ((a instanceof String) != (b instanceof String) && a != null && b != null)
			return a.toString().equals(lib.util.TextUtil.toText(b)) || b.toString().equals(lib.util.TextUtil.toText(a));
		return Equality.areEqual(a, b);
	}

	/** Columnas cuyo campo depende de las indicadas: las demás columnas de la fila, en CSV. */
	public String fieldsDependingOn(String[] names) {
		List<String> rest = names();
		rest.removeAll(List.of(names));
		return String.join(",", rest);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Record) || !names().equals(((Record)other).names()))
			return false;
		return sameValues((Record)other, fields.keySet().toArray(new String[0]));
	}

	@Override
	public int hashCode() {
		return fields.keySet().hashCode();
	}
}
