package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Objects;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Valores de las columnas de un esquema de índice. Los valores se comparan con null delante
 * de todos y NullValue detrás; se guardan con un byte de tipo delante de cada valor.
 */
public abstract class Tuple {
	// tipos de valor guardados
	private static final int NULL = 0, MAX = 1, FALSE = 2, TRUE = 3, INTEGER = 4, DECIMAL = 5, STRING = 6, DATE = 7, TIME = 8;

	private final IndexSchema schema;
	private final Object[] values;

	/** Tupla modificable que empieza siendo la menor clave en el orden del índice. */
	protected Tuple(IndexSchema schema) {
		this(schema, true);
	}

	/**
	 * @param lowestKey true: las columnas descendentes empiezan con NullValue, para que la tupla
	 * sea la menor clave en el orden del índice; false: todas empiezan con null.
	 */
	protected Tuple(IndexSchema schema, boolean lowestKey) {
		this.schema = schema;
		values = new Object[schema.columnCount()];
		for (int i = 0; lowestKey && i < values.length; i++)
			if (!schema.getColumn(i).isAscending())
				values[i] = NullValue.INSTANCE;
	}

	protected Tuple(Tuple original) {
		schema = original.schema;
		values = original.values.clone();
	}

	/** Copia de original con el esquema intoLayout: las columnas que faltan quedan null. */
	protected Tuple(IndexSchema intoLayout, Tuple original) {
		this(intoLayout, false);
		System.arraycopy(original.values, 0, values, 0, Math.min(values.length, original.values.length));
	}

	protected Tuple(IndexSchema schema, RecordReader source) throws IOException {
		this(schema, false);
		for (int i = 0; i < values.length; i++)
			values[i] = readValue(source);
	}

	public IndexSchema getSchema() {
		return schema;
	}

	public Object getValue(int col) {
		return values[col];
	}

	public void setValue(int col, Object value) {
		values[col] = value;
	}

	/** Copia los valores de writer desde la columna fromColumn hasta la última. */
	public void copyFrom(Tuple writer, int fromColumn) {
		System.arraycopy(writer.values, fromColumn, values, fromColumn, values.length - fromColumn);
	}

	protected void writeFields(RecordWriter w) throws IOException {
		for (Object value : values)
			writeValue(w, value);
	}

	public int compareColumn(Tuple other, int col) {
		return compare(values[col], other.values[col]);
	}

	public boolean matchesColumn(Tuple other, int col) {
		return compareColumn(other, col) == 0;
	}

	public boolean matchesValue(int col, Object value) {
		return compare(values[col], value) == 0;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (Object value : values)
			hash = 31 * hash + (value instanceof BigDecimal
					? ((BigDecimal)value).stripTrailingZeros().hashCode() : Objects.hashCode(value));
		return hash;
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a == b)
			return 0;
		if (a == null || b == NullValue.INSTANCE)
			return -1;
		if (b == null || a == NullValue.INSTANCE)
			return 1;
		return ((Comparable<Object>)a).compareTo(b);
	}

	private static void writeValue(RecordWriter w, Object value) throws IOException {
		if (value == null) {
			w.writeTag(NULL);
		} else if (value == NullValue.INSTANCE) {
			w.writeTag(MAX);
		} else if (value instanceof Boolean) {
			w.writeTag((Boolean)value ? TRUE : FALSE);
		} else if (value instanceof Integer) {
			w.writeTag(INTEGER);
			w.writeInt((Integer)value);
		} else if (value instanceof BigDecimal) {
			w.writeTag(DECIMAL);
			w.writeString(value.toString());
		} else if (value instanceof String) {
			w.writeTag(STRING);
			w.writeString((String)value);
		} else if (value instanceof XDate) {
			w.writeTag(DATE);
			w.writeInt(((XDate)value).getInt());
		} else if (value instanceof XTime) {
			w.writeTag(TIME);
			w.writeInt(((XTime)value).getInt());
		} else {
			throw new IllegalArgumentException("Tipo de valor no admitido en un índice: " + value.getClass().getName());
		}
	}

	private static Object readValue(RecordReader r) throws IOException {
		int tag = r.readTag();
		switch (tag) {
		case NULL: return null;
		case MAX: return NullValue.INSTANCE;
		case FALSE: return Boolean.FALSE;
		case TRUE: return Boolean.TRUE;
		case INTEGER: return r.readInt();
		case DECIMAL: return new BigDecimal(r.readString());
		case STRING: return r.readString();
		case DATE: return new XDate(r.readInt());
		case TIME: return new XTime(r.readInt());
		default: throw new IOException("Tipo de valor desconocido en el registro: " + tag);
		}
	}
}
