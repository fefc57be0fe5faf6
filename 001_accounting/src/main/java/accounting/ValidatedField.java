package accounting;

import java.util.function.Function;

import lib.util.CurrentSupplier;

/** Campo con una comprobación propia al perder el foco: la función recibe si se debe avisar al usuario
 y devuelve si el valor es aceptable. */
public interface ValidatedField extends CurrentSupplier {
	void setValidator(Function<Boolean, Boolean> validator);
}
