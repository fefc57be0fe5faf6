package accounting;

import lib.util.CurrentSupplier;

/** Ventana con un conjunto de campos (FieldSet): su registro, valores por defecto y búsquedas en tablas. */
interface FieldOwner {

	FieldSet getFields();

	default Record getRecord() {
		return getFields().record;
	}

	/** Valor que toma el campo al limpiar la ventana; un CurrentSupplier da el de ese momento (la fecha de hoy). */
	default void setDefault(CurrentSupplier field, Object value) {
		getFields().setDefault(field, value);
	}

	/** Código y nombre de una tabla de columnas CODIGO y NOMBRE. */
	default void addCodeLookup(CurrentSupplier code, CurrentSupplier name, String table, String caption) {
		getFields().addCodeLookup(code, name, table, caption);
	}

	/** Las columnas de la clave (separadas por comas) del registro leen de la tabla las demás. */
	default void addLookup(String keys, Record record, String table, String caption) {
		getFields().addLookup(keys, record, table, caption);
	}
}
