package accounting;

import java.io.Serializable;

import lib.util.TextUtil;

/**
 * Formato de los valores de una columna de informe. toString() devuelve un
 * texto de muestra con el ancho máximo del valor, que mide la columna.
 */
public abstract class ValueFormat implements Serializable {

	public String format(Object value) {
		return value == null ? "" : TextUtil.toText(value);
	}
}
