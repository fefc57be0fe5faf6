/*
 * Builds one result row describing an asset's current depreciation for a given type and code.
 * executeBatch passes the two keys to loadAmortization, which binds them into three lazily
 * prepared statements. buildRow then reads the first start date recorded for the asset and its
 * latest depreciation record, derives base, pending amount, coefficients, useful life and
 * projected end date, and fills the shared row. nextRow hands that row out once per load. The
 * static helpers convert between annual coefficients and years, while periodCoefficient and
 * yearsBetween work through the instance's calendar field.
 */
package accounting;

import bd4.jdbc.SQLQueryTask;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XDate;

/**
 * Carga la amortización vigente del inmovilizado.
 */
public class DepreciationLoader extends SQLQueryTask {

  /**
   * Estructura de datos de la amortización.
   */
  private static final SQLRowType ROW_TYPE = new SQLRowType();
    /**
     * Fills ROW_TYPE once when the class loads, before any instance creates row from it with
     * newRowFor.
     */
    static
    {
      ROW_TYPE.add("T_NOMBRE", Types.CHAR); // Tipo
      ROW_TYPE.add("NOMBRE", Types.CHAR); // Nombre
      ROW_TYPE.add("METODO", Types.INTEGER); // Método
      ROW_TYPE.add("M_NOMBRE", Types.CHAR); // Método
      ROW_TYPE.add("COSTEINI", Types.DECIMAL); // CosteIni
      ROW_TYPE.add("RESIDUAL", Types.DECIMAL); // Residual
      ROW_TYPE.add("BASE", Types.DECIMAL); // CosteIni - Residual - AcumImp
      ROW_TYPE.add("COEF", Types.DECIMAL); // Coef.
      ROW_TYPE.add("COEFX", Types.DECIMAL); // Coef.
      ROW_TYPE.add("PORCENT", Types.DECIMAL);
      ROW_TYPE.add("VIDAUTIL", Types.DECIMAL);
      ROW_TYPE.add("FECHAADQ", Types.DATE); // FechaAdq
      ROW_TYPE.add("FECHAORG", Types.DATE); // FechaIni
      ROW_TYPE.add("FECHAINI", Types.DATE); // FechaIni
      ROW_TYPE.add("FECHAFIN", Types.DATE); // FechaFin
      ROW_TYPE.add("FECHAPFIN", Types.DATE); // FechaIni + CoefX
      ROW_TYPE.add("FECHABAJ", Types.DATE);
      ROW_TYPE.add("MOTIVOBAJ", Types.CHAR);
      ROW_TYPE.add("ACUMIMP", Types.DECIMAL); // Impairment
      ROW_TYPE.add("ACUMULADA", Types.DECIMAL); // AcumAmor
      ROW_TYPE.add("PENDIENTE", Types.DECIMAL); // Base + Impairment - AcumAmo
      ROW_TYPE.add("FACTOR", Types.DECIMAL); // Factor
      ROW_TYPE.add("CUAMACU", Types.CHAR); // Cta.Amortización
      ROW_TYPE.add("CUDOTAC", Types.CHAR); // Cta.Amortización
    }
  /**
   * Prepared on first use by prepareStatements and reused with fresh parameters on each load;
   * close closes and nulls them so the next load prepares them again.
   */
  private PreparedStatement inceptionDateStatement;
  private PreparedStatement amortizationStatement;
  private PreparedStatement factorStatement;

  /**
   * Para cálculos del coeficiente fraccional.
   */
  private GregorianCalendar calendar = new GregorianCalendar();

  /**
   * True from a completed load until nextRow consumes it, so each load hands out the row a single
   * time.
   */
  private boolean rowReady;

  /**
   * Fila de resultado.
   */
  private final SQLRow row = newRowFor(ROW_TYPE);

  /**
   * Expects type then code, both Integers; the assert rejects extra values only when assertions
   * are enabled.
   */
  @Override public void executeBatch(
    lib.util.XArray parameters)
    throws SQLException
  {
    Iterator iterator = parameters.iterator();
    Integer tipo = (Integer)iterator.next();
    Integer codigo = (Integer)iterator.next();
    assert !iterator.hasNext();
    loadAmortization(tipo, codigo);
  }

  /**
   * Carga la amortización indicada.
   * @param tipo el tipo de amortización.
   * @param codigo el código de la amortización.
   * @throws SQLException si se produce un error de tipo SQL.
   */
  public void loadAmortization(Integer tipo, Integer codigo)
    throws SQLException
  {
    // The statements must be bound before buildRow runs, and rowReady is set only after buildRow
    // returns without an exception.
    prepareStatements(tipo, codigo);
    buildRow();
    rowReady = true;
  }

  private void prepareStatements(Integer type, Integer code)
    throws SQLException
  {
    // Each statement is prepared only while its field is null, with fetch size 1 because only the
    // first returned row is read.
    if (inceptionDateStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT FECHAINI FROM AMORDAT ");
      sb.append("ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
      inceptionDateStatement = prepareStatement(sb.toString());
      inceptionDateStatement.setFetchSize(1);
    }
    inceptionDateStatement.setObject(1, type);
    inceptionDateStatement.setObject(2, code);
    if (amortizationStatement == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT T.NOMBRE,A.NOMBRE,METODO,M.NOMBRE,");
      sb.append("COSTEINI,RESIDUAL,ACUMIMP,COEF,PORCENT,");
      sb.append("A.FECHAADQ,FECHAINI,A.FECHAFIN,A.FECHABAJ,");
      sb.append("A.MOTIVOBAJ,A.ACUMULADA,A.FACTOR,");
      sb.append("A.CUAMACU,A.CUDOTAC ");
      sb.append("FROM AMORDAT,AMORTIP T,AMORTIZ A,AMORMET M ");
      sb.append("WHERE TIPO=T.CODIGO AND TIPO=A.TIPO AND ");
      sb.append("CODIGO=A.CODIGO AND METODO=M.CODIGO ");
      sb.append("ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC ");
      sb.append("INDEX TIPO=?,CODIGO=?");
      amortizationStatement = prepareStatement(sb.toString());
      amortizationStatement.setFetchSize(1);
    }
    amortizationStatement.setObject(1, type);
    amortizationStatement.setObject(2, code);
    // The third parameter, the start date, is bound per query in periodCoefficient, because it
    // comes from the depreciation record read in buildRow.
    if (factorStatement == null) {
      factorStatement = prepareStatement(
        "SELECT FACTOR FROM AMORLIN ORDER BY TIPO DESC,CODIGO DESC," +
        "FECHAINI DESC,FECHA DESC INDEX TIPO=?,CODIGO=?,FECHAINI=?");
      factorStatement.setFetchSize(1);
    }
    factorStatement.setObject(1, type);
    factorStatement.setObject(2, code);
  }

  private void buildRow()
    throws SQLException
  {
    // The origin date must be taken before rs is reassigned. It is the first FECHAINI the AMORDAT
    // query returns for the keys, while the second query sorts FECHAINI descending and so yields
    // the most recent record.
    ResultSet rs = inceptionDateStatement.executeQuery();
    rs.next();
    XDate fechaInicio = (XDate)rs.getObject("FECHAINI");
    rs = amortizationStatement.executeQuery();
    rs.next();
    Integer metodo = (Integer)rs.getObject("METODO");
    BigDecimal acumulada = rs.getBigDecimal("A.ACUMULADA");
    BigDecimal costeIni = rs.getBigDecimal("COSTEINI");
    BigDecimal residual = rs.getBigDecimal("RESIDUAL");
    BigDecimal acumImp = rs.getBigDecimal("ACUMIMP");
    // BASE is cost minus residual minus accumulated impairment; for example cost 1000, residual
    // 100 and impairment 50 give 850.
    BigDecimal base = costeIni.subtract(residual).subtract(acumImp);
    BigDecimal coef = coefficientFor(metodo, rs.getBigDecimal("COEF"));
    XDate fechaIni = (XDate)rs.getObject("FECHAINI");
    // periodCoefficient may execute factorStatement, which is not the statement that produced rs,
    // so the columns read from rs afterwards come from the same result set.
    BigDecimal coefx = periodCoefficient(metodo, fechaInicio, fechaIni, coef);
    row.set("T_NOMBRE", rs, "T.NOMBRE");
    row.set("NOMBRE", rs, "A.NOMBRE");
    row.set("METODO", metodo);
    row.set("M_NOMBRE", rs, "M.NOMBRE");
    row.set("COSTEINI", costeIni);
    row.set("RESIDUAL", residual);
    row.set("BASE", base);
    row.set("COEF", coef);
    row.set("COEFX", coefx);
    row.set("PORCENT", rs);
    row.set("VIDAUTIL", usefulLife(coef));
    row.set("FECHAADQ", rs, "A.FECHAADQ");
    row.set("FECHAORG", fechaInicio);
    row.set("FECHAINI", fechaIni);
    row.set("FECHAFIN", rs, "A.FECHAFIN");
    // The projected end date adds to the current start date the whole years and leftover days
    // given by the reciprocal of coefx.
    row.set("FECHAPFIN", addYears(fechaIni, coefx));
    row.set("FECHABAJ", rs, "A.FECHABAJ");
    row.set("MOTIVOBAJ", rs, "A.MOTIVOBAJ");
    row.set("ACUMIMP", rs);
    row.set("ACUMULADA", acumulada);
    // Subtracting accumulated depreciation and adding the impairment back makes PENDIENTE equal to
    // cost minus residual minus accumulated; with the figures above and 300 accumulated, 850 - 300
    // + 50 = 600.
    row.set("PENDIENTE", base.subtract(acumulada).add(acumImp));
    row.set("FACTOR", rs, "A.FACTOR");
    row.set("CUAMACU", rs, "A.CUAMACU");
    row.set("CUDOTAC", rs, "A.CUDOTAC");
  }

  /**
   * Calcula el coeficiente de amortización.
   * @param metodo el método.
   * @param coeficiente el coeficiente.
   * @return el coeficiente ajustado al método.
   */
  public static BigDecimal coefficientFor(
    Integer metodo,
    BigDecimal coeficiente)
    {
      // A zero coefficient is returned unchanged. For methods 3 and 4 the coefficient is snapped
      // to a whole number of years: its reciprocal is rounded to an integer and inverted again to
      // two decimals. Taking Constants.ONE as one, 0.15 gives 6.666667, then 7, then 0.14.
      if (coeficiente.signum() != 0)
        {
          if (metodo.intValue() == 3 || metodo.intValue() == 4)
            {
              coeficiente = reciprocal(coeficiente);
              coeficiente = coeficiente.setScale(0, RoundingMode.HALF_UP);
              coeficiente = Constants.ONE.divide(coeficiente, 2, RoundingMode.HALF_UP);
            }
        }
      return coeficiente;
    }

  private BigDecimal periodCoefficient(
    Integer metodo,
    XDate fechaIni,
    XDate fechaDe,
    BigDecimal coef)
    throws SQLException
  {
    // A zero coefficient is returned as it is, with no factor lookup.
    if (coef.signum() == 0) return coef;
    // For method 1, a factor stored in AMORLIN for the current start date takes precedence when a
    // row exists; with no row the code falls through to the time-based calculation.
    if (metodo.intValue() == 1)
      {
        factorStatement.setObject(3, fechaDe);
        ResultSet rs = factorStatement.executeQuery();
        if (rs.next()) return rs.getBigDecimal("FACTOR");
      }
    // Recomputes the coefficient over the remaining life: total years (the reciprocal) minus the
    // years already elapsed from the origin date to the current start. For example 0.10 gives 10
    // years; with 2.5 years elapsed 7.5 remain, and 1/7.5 rounds to 0.13. Methods 3 and 4 then
    // snap that through 7.692308 and 8 to 0.13.
    coef = reciprocal(coef);
    coef = coef.subtract(yearsBetween(fechaIni, fechaDe));
    // Fails when no life remains, that is when the elapsed years reach or exceed the total.
    if (coef.signum() <= 0) throw new SQLException();
    coef = Constants.ONE.divide(coef, 2, RoundingMode.HALF_UP);
    return coefficientFor(metodo, coef);
  }

  /**
   * Calcula la nueva fecha sumando los años que resultan del coeficiente.
   * @param expression la fecha inicial.
   * @param years el coeficiente cuyo inverso da los años.
   * @return la fecha incrementada.
   */
  public static XDate addYears(XDate expression, BigDecimal years)
  {
    // A null date passes through. A zero coefficient, or one so large that its six-decimal
    // reciprocal rounds to zero, leaves the date unchanged.
    if (expression == null) return null;
    if (years.signum() == 0) return expression;
    BigDecimal dias = reciprocal(years);
    if (dias.signum() == 0) return expression;
    // Splits the reciprocal into whole years and a fraction of 365 days. For example 0.13 gives
    // 7.692308, so 7 years, and 0.692308 × 365 ≈ 252.69 rounds to 253 days.
    int iAños = dias.setScale(0, RoundingMode.DOWN).intValue();
    int iDias = dias.subtract(BigDecimal.valueOf(iAños)).multiply(
      BigDecimal.valueOf(365)).setScale(0,RoundingMode.HALF_UP).intValue();
    // Uses a local calendar because the method is static and cannot reach the instance field.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(expression);
    calendar.add(Calendar.YEAR, iAños);
    // Adding one day less makes the result the period's last day: 7 years and 253 days yields
    // start plus 7 years plus 252 days, and a whole-year coefficient such as 0.10 lands on the day
    // before the tenth anniversary.
    calendar.add(Calendar.DATE, iDias - 1);
    return new XDate(calendar);
  }

  private static BigDecimal reciprocal(BigDecimal o)
  {
    // Null and zero map to Constants.ZERO instead of being divided; any other value is inverted to
    // six decimals, rounding half up.
    if (o == null || o.signum() == 0) return Constants.ZERO;
    return Constants.ONE.divide(o, 6, RoundingMode.HALF_UP);
  }

  /**
   * Calcula la vida útil, dado el coeficiente indicado.
   * @param coef el coeficiente.
   * @return la vida útil.
   */
  public static BigDecimal usefulLife(BigDecimal coef)
  {
    // A zero or null coefficient yields zero life at scale 2; 0.14 yields 7.142857 and then 7.14.
    return reciprocal(coef).setScale(2, RoundingMode.HALF_UP);
  }

  private BigDecimal yearsBetween(XDate fechaIni, XDate fechaFin)
    throws SQLException
  {
    // Rejects an end earlier than the start and returns zero for equal dates.
    int comp = fechaIni.compareTo(fechaFin);
    if (comp > 0) throw new SQLException();
    if (comp == 0) return Constants.ZERO;
    // Starts from the calendar-year difference and moves the start forward by it. If that
    // anniversary overshoots the end because the end's month or day comes earlier in the year, one
    // year is taken back.
    calendar.setTime(fechaFin);
    int year1 = calendar.get(Calendar.YEAR);
    calendar.setTime(fechaIni);
    int year2 = calendar.get(Calendar.YEAR);
    int result = year1 - year2;
    calendar.add(Calendar.YEAR, result);
    XDate date2 = new XDate(calendar);
    if (date2.compareTo(fechaFin) > 0)
      {
        --result;
        calendar.setTime(fechaIni);
        calendar.add(Calendar.YEAR, result);
        date2 = new XDate(calendar);
      }
    if (date2.compareTo(fechaFin) > 0) throw new SQLException();
    // The fraction is the time from the last anniversary to the end, divided by the length of the
    // following year, so a leap year gives a 366-day denominator. An end two and a half calendar
    // years after the start gives 2 plus about 0.5.
    calendar.add(Calendar.YEAR, 1);
    long numerator = fechaFin.getTime() - date2.getTime();
    long denominator = calendar.getTimeInMillis() - date2.getTime();
    return BigDecimal.valueOf(result).add(
      BigDecimal.valueOf(numerator).divide(
        BigDecimal.valueOf(denominator), 6, RoundingMode.HALF_UP));
  }

  /**
   * Returns the same row object whenever it is ready, so callers must read it before the next load
   * overwrites it. After one hand-out it returns null until another load.
   */
  @Override public SQLRow nextRow()
  {
    boolean ready = rowReady;
    rowReady = false;
    return ready ? row : null;
  }

  /**
   * Libera los recursos reservados.
   */
  @Override public void close()
  {
    // Nulling each field lets prepareStatements prepare the statement again if the task is used
    // after closing.
    closeQuietly(inceptionDateStatement);
    inceptionDateStatement = null;
    closeQuietly(amortizationStatement);
    amortizationStatement = null;
    closeQuietly(factorStatement);
    factorStatement = null;
  }

}
