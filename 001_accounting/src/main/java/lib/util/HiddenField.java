package lib.util;

/** Campo sin componente visible: guarda el valor de una columna para mostrarlo en una tabla. */

public class HiddenField extends ObjectHolder {
}
