package accounting;

import java.sql.Connection;
import java.util.function.Function;
import java.util.function.Supplier;


/**
 * Lista de las filas de una tabla que se lee a partir de un registro de clave: las primeras columnas del
 * orden (tantas como indica el modo) toman los valores de ese registro.
 */
public class ListConfig extends ColumnSet {
	private Record keyRecord;

	public ListConfig(int visibleRows, Connection conn, String tableName, String keys, boolean readOnly) {
		super(visibleRows, conn, tableName, keys, 0, readOnly);
	}

	ListConfig(int visibleRows, Supplier<Connection> connection, String tableName, String keys, int prefix, boolean readOnly) {
		super(visibleRows, connection, tableName, keys, prefix, readOnly);
	}

	public void addCalculatedColumn(String title, int width, Function<? super FieldMap, ?> function) {
		addComputedColumn(title, width, function);
	}

	/** Columna de texto que solo se muestra. */
	public void addDisplayField(String name, String title) {
		addColumn(name, title, title.length() + 2);
	}

	/** Columna de códigos con sus claves de orden. */
	public void addField(String name, String title, int width, String sortKeys) {
		addCodeColumn(name, title, width, sortKeys);
	}

	/** Columna de importes. */
	public void addField(String name, String title, int integers, int decimals) {
		addNumberColumn(name, title, integers, decimals);
	}

	public void addHiddenField(String name) {
		addHiddenColumn(name);
	}

	public void join(String local, String remote, String table) {
		addJoin(local, remote, table);
	}

	public void setJoin(String source) {
		addFrom(source);
	}

	public void finish() {
		build();
	}

	public void setKeyRecord(Record key) {
		keyRecord = key;
	}

	/** Número de columnas del orden que fija el registro de clave. */
	public void setMode(int prefix) {
		this.prefix = prefix;
	}

	/** Lee las filas del rango del registro de clave; sus columnas vacías no lo limitan. */
	public void refreshList() {
		try {
			Record position = new Record();
			if (keyRecord != null)
				for (String name : keyRecord.names())
					if (keyRecord.hasValue(name))
						position.put(name, keyRecord.get(name));
			if (position.size() == 0)
				reload();
			else
				locate(keys().get(0), position);
		}
		catch (Exception ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}
}
