package accounting;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.CurrentSupplier;

/**
 * Lo que un panel de resultados de envío (XmlViewPanel) toma de la lista de facturas que lo contiene: las
 * columnas de la fila de la lista y la tabla enlazada cuyos datos (código, XML enviado y respuesta)
 * muestra de la fila elegida. Lo cumplen los editores ({@link PanelBase}) que lo declaran.
 */
interface ReportContext {

	Record getRecord();

	void addJoin(String keys, Record fields, String table);

	void setFieldEnabled(Component field, boolean enabled);

	void setDefault(CurrentSupplier field, Object value);

	/** Añade un campo que muestra un dato de la tabla enlazada; editable o no. */
	default void addField(TextField field, boolean editable) {
		setFieldEnabled(field, editable);
	}

	/** Valor que toma el campo cuando la lista no tiene fila elegida. */
	default void setSupplier(CurrentSupplier field, Object value) {
		setDefault(field, value);
	}

	/** Las columnas de la fila de la lista. */
	default String[] getFieldNames() {
		return getRecord().names().toArray(new String[0]);
	}

	/** Los campos de la fila de la lista, por columna. */
	default Map<String, CurrentSupplier> getValues() {
		Map<String, CurrentSupplier> fields = new LinkedHashMap<>();
		for (String name : getFieldNames())
			fields.put(name, getRecord().getField(name));
		return fields;
	}

	/** Enlaza la tabla de resultados por las columnas indicadas: sus datos de la fila elegida llegan a los campos. */
	default void run(String keys, Record fields, String table) {
		addJoin(keys, fields, table);
	}
}
