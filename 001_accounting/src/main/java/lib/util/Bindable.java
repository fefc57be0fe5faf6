package lib.util;

/** Campo que se puede enlazar a una columna de un registro y al que se le puede asignar
 un valor por defecto. */

public interface Bindable extends CurrentSupplier {
}
