package accounting;

import java.math.BigDecimal;

/** Las constantes de Numbers con el nombre que usan las facturas y el registro de IVA soportado. */
public interface Decimals extends Numbers {
	/** Importe de un ejercicio sin datos. */
	BigDecimal DEFAULT = ZERO;
}
