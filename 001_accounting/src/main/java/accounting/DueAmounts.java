package accounting;

import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Valores de una fila de vencimientos: el importe en la moneda de la empresa y el tipo de gestión. */
final class DueAmounts {

	private DueAmounts() {
	}

	/** Importe por el cambio de la moneda, redondeado a céntimos. */
	static BigDecimal amount(SQLQuery query) {
		BigDecimal rate = query.getBigDecimal("CAMBIO");
		BigDecimal amount = query.getBigDecimal("IMPORTE");
		return (rate == null ? amount : amount.multiply(rate)).setScale(2, RoundingMode.HALF_UP);
	}

	/** Tipo de gestión del vencimiento: caja, banco, cobrador o reembolso (abreviado, tres letras). */
	static String label(SQLQuery query, boolean abbreviated) {
		String type = query.getString("GESTIPO");
		String label = type == null ? null : switch (type) {
			case "#" -> "caja";
			case "B" -> "banco";
			case "R" -> "cobrador";
			case "A" -> "reembolso";
			default -> type;
		};
		return label == null || !abbreviated ? label : label.substring(0, Math.min(3, label.length())).toUpperCase();
	}
}
