package accounting;

import java.math.BigDecimal;

/** Constantes numéricas de la aplicación (importes y porcentajes). */
public interface Constants {
	BigDecimal ZERO = BigDecimal.ZERO;
	BigDecimal ONE = BigDecimal.ONE;
	BigDecimal HUNDRED = BigDecimal.valueOf(100);
	/** Importe por defecto de un campo de importe: cero con dos decimales. */
	BigDecimal DEFAULT_AMOUNT = BigDecimal.valueOf(0, 2);
	/** Importe que se muestra cuando no hay valor. */
	BigDecimal NO_AMOUNT = DEFAULT_AMOUNT;
	/** Prorrata de IVA deducible por defecto. */
	BigDecimal DEFAULT_DEDUCIBLE = HUNDRED;
	/** Porcentaje máximo. */
	BigDecimal maxPercent = HUNDRED;
}
