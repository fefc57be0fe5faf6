/*
 * Writes the whole monthly summary CSV in its constructor: a heading record, then twelve records
 * of income, expense, their difference and the running sum. advance always returns false, so
 * nothing follows.
 */
package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

class MonthlySummaryRows extends DelegatingWriter {
  final MonthlySummaryReport owner;

  MonthlySummaryRows(MonthlySummaryReport owner, CsvWriter source, XMap pars)
      throws IOException, SQLException {
    super(source);
    this.owner = owner;
    BigDecimal[] ingresos = new BigDecimal[12];
    BigDecimal[] gastos = new BigDecimal[12];
    BigDecimal acumulado = Numbers.ZERO;
    // All 12 slots of both arrays must be set, since each is used in subtract.
    owner.fillMonthlyTotals(pars, ingresos, gastos);
    write("Mes");
    write("Ingresos");
    write("Gastos");
    write("Resultado");
    write("Acumulado");
    finish();
    for (int i = 0; i < 12; i++) {
      // E.g. 100 - 40 gives 60, cumulative 60; then 50 - 70 gives -20, cumulative 40.
      BigDecimal resultado = ingresos[i].subtract(gastos[i]);
      acumulado = acumulado.add(resultado);
      write(XDate.getMes(i));
      write(ingresos[i]);
      write(gastos[i]);
      write(resultado);
      write(acumulado);
      finish();
    }
  }

  @Override
  public boolean advance() {
    return false;
  }
}
