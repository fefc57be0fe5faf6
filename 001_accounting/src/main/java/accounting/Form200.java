package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.TreeMap;

import lib.util.XArray;

/**
 * Datos del modelo 200, impuesto sobre sociedades (CALL MODELO_200 (tipo de gravamen)): de los saldos del ejercicio
 * (sin regularización ni cierre), el resultado de la cuenta de pérdidas y ganancias (grupos 6 y 7), el impuesto sobre
 * beneficios contabilizado (630), que se suma para la base imponible, la cuota íntegra al tipo dado (sobre la base
 * positiva), las retenciones e ingresos a cuenta (473) y la cuota diferencial. Una fila por concepto con su importe.
 */
public class Form200 extends SumsAndBalancesReport {

	public Form200() {
		defineRowType("CONCEPTO CHAR,IMPORTE DECIMAL");
	}

	@Override
	public void setParams(XArray args) throws SQLException {
		rows.clear();
		BigDecimal rate = args.getBigDecimal(0);
		// The rate is a percentage. Null, negative or above 100 is rejected before any balance is
		// read.
		if (rate == null || rate.signum() < 0 || rate.compareTo(Constants.HUNDRED) > 0)
			throw new SQLException("El tipo de gravamen debe estar entre 0 y 100.");
		PeriodLimits limits = new PeriodLimits();
		limits.setParent(this);
		TreeMap<String, BigDecimal> balances = balances(limits.dateAt(0), limits.dateAt(12));
		// The tax booked in 630 is added back to the result: a result of 1000 with 250 of tax
		// gives a base of 1250.
		BigDecimal result = total(balances, "6,7").negate(), tax = total(balances, "630"), base = result.add(tax);
		// A negative base gives a zero quota. Rounded half up to cents: 1250 at 25 gives 312.50.
		BigDecimal quota = base.max(ZERO).multiply(rate).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
		BigDecimal withheld = total(balances, "473");
		add("Resultado de la cuenta de pérdidas y ganancias", result);
		add("Impuesto sobre sociedades", tax);
		add("Base imponible", base);
		add("Tipo de gravamen", rate);
		add("Cuota íntegra", quota);
		add("Retenciones e ingresos a cuenta", withheld);
		// Negative when the withholdings exceed the quota.
		add("Cuota diferencial", quota.subtract(withheld));
	}
}
