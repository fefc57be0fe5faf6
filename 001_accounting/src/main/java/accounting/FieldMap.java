package accounting;

/** Registro de los formularios de detalle y de las listas: un Record con columnas de clave y códigos. */
public class FieldMap extends Record {

	public FieldMap() {
	}

	public FieldMap(String... names) {
		super(names);
	}

	/** Añade una columna de la clave, sin campo. */
	public void addKey(String name) {
		addField(name);
	}

	/** Código de un carácter de la columna (0 si es nula). */
	public char getCode(String name) {
		return getChar(name);
	}
}
