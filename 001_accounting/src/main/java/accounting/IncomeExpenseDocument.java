package accounting;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * Ingresos y gastos en hoja de cálculo (CALL INFORME_INGRESOS_GASTOS (XMap de parámetros)): la hoja mensual de
 * INFORME_INGRESOS_GASTOS_IVA (MonthlySummaryReport) con los ingresos y gastos de la contabilidad
 * (IncomeExpenseReport) en lugar de las bases de IVA.
 */
public class IncomeExpenseDocument extends MonthlySummaryReport {

	@Override
	void fillMonthlyTotals(XMap pars, BigDecimal[] income, BigDecimal[] expenses) throws SQLException {
		IncomeExpenseReport.fillMonthlyTotals(this, pars, income, expenses);
	}
}
