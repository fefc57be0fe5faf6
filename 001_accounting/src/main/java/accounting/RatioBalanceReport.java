/*
 * Computes one financial ratio over a date range and queues the rows behind it. Loading validates
 * the dates, reads the ratio's formula, and fetches each ratio line's balance from the current or
 * previous year's database. It then evaluates the postfix formula separately for each of the three
 * balance columns. The line rows are queued first and the computed ratio row last, and nextRow
 * drains them in that order. Queries, readers and the previous-year connection are created lazily,
 * reused across loads and released in close.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowReader;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import lib.util.XArray;
import lib.util.XDate;

// Balance detallado de una ratio.
public class RatioBalanceReport extends SQLRowReader
{
   /**
    * Although named a stack, it is used only as a FIFO queue of output rows: line rows in CODIGO
    * order, then the ratio row.
    */
   private lib.util.ObjectDeque resultStack = new lib.util.ObjectDeque();
   /**
    * Maps each line's CODIGO to its row so formula tokens can look up balances; a repeated code
    * keeps the later row.
    */
   private HashMap rowsByCode = new HashMap();
													// Consultas:
   private SQLQuery			ratioQuery;				// de la ratio
   private SQLQuery			ratioLinesQuery;		//   y de sus epígrafes.
   private RatioLineReader	lineReader;				// Saldo de un epígrafe.
   private RatioLineReader	previousYearLineReader;	// Idem del ejercicio anterior.
   private Connection		previousYearConnection;	// Conexión a la base de datos del ejercicio anterior.
   private PeriodLimits dateProvider;				// Fechas límite del ejercicio.

   //---------------------------------------------------------------------------------------
   public RatioBalanceReport()
   {
      setRowType(ROW_TYPE);
   }

   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   private static final SQLRowType ROW_TYPE = new SQLRowType();

   static
   {
      // Both row kinds share this layout: line rows fill CODIGO through SALDO2, and the ratio row
      // fills COLOR, FORMULA, OBSERV and the three balances.
      ROW_TYPE.add("CODIGO",			Types.CHAR);// Del epígrafe.
      ROW_TYPE.add("BALANCE",	   	Types.INTEGER);
      ROW_TYPE.add("GRUPO",			Types.CHAR);
      ROW_TYPE.add("EPIGRAFE",	   	Types.CHAR);
      ROW_TYPE.add("NOMBRE",     	Types.CHAR);
      ROW_TYPE.add("SALDO",	   		Types.DECIMAL);
      ROW_TYPE.add("SALDO1",			Types.DECIMAL);
      ROW_TYPE.add("SALDO2",			Types.DECIMAL);
      ROW_TYPE.add("COLOR",			Types.INTEGER);// De la ratio.
      ROW_TYPE.add("FORMULA",			Types.CHAR);
      ROW_TYPE.add("OBSERV",			Types.CHAR);
   }

   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   @Override // SQLRowReader
	 public void setParams (XArray paramValues_)
											throws SQLException
   {
      // Parameters are read in a fixed order: ratio code, start date, end date.
      int index = 0;
      Integer ratioCode = (Integer) paramValues_.get(index++);
      XDate startDate = XDate.get(paramValues_.get(index++));
      XDate endDate = XDate.get(paramValues_.get(index++));
      assert index == paramValues_.size();
      load(ratioCode, startDate, endDate);
   }
   //..............................................................................
   // Pública: la usa también RatioSummaryReport.
   public void load (Integer ratioCode, XDate startDate, XDate endDate)
											throws SQLException
   {
      // Both collections are cleared before validation, so a load that throws leaves no rows from
      // an earlier load.
      resultStack.clear();
      rowsByCode.clear();
      validateDates(startDate, endDate);
      // Must run before computeRatio, which reads FORMULA, COLOR and OBSERV from this query's
      // current row.
      runRatioQuery(ratioCode); // Fórmula y demás datos de la ratio.
      // Must finish before computeRatio, because formula evaluation looks up every referenced line
      // in rowsByCode.
      loadLines(ratioCode, startDate, endDate);
      computeRatio(startDate, endDate);
   }
   //..............................................................................
   private Connection openPreviousYearConnection ()
											throws SQLException
   {  // La URL acaba en <base>_<ejercicio>_<empresa>; se abre la del ejercicio anterior y se cierra en close():
      // Example: a URL ending "/conta_5_7" yields company 7, year 5 and database "conta", so it
      // connects to "conta_4_7". The connection is opened once and reused.
      if (previousYearConnection == null)
      {
         String url = getConnection().getMetaData().getURL();
         int slash = url.lastIndexOf('_');
         int company = Integer.parseInt(url.substring(slash+1));
         url = url.substring(0, slash);
         slash = url.lastIndexOf('_');
         int year = Integer.parseInt(url.substring(slash+1));
         url = url.substring(0, slash);
         slash = url.lastIndexOf('/');
         String dbName = url.substring(slash+1);
         previousYearConnection = connectAs(dbName + "_" + (year-1) + "_" + company);
      }
      return previousYearConnection;
   }
   //..............................................................................
	 private void validateDates (XDate startDate, XDate endDate)
											throws SQLException
   {
      // Month offsets 0 and 12 give the start and end limits of the fiscal year, so the range must
      // lie within the year and must not be reversed.
      if (startDate.compareTo(getYearDate(0)) < 0)
         throw new SQLException("La fecha inicial no debe ser anterior a "+ getYearDate(0).getDMY() +".");
      if (endDate  .compareTo(getYearDate(12)) > 0 )
         throw new SQLException("La fecha final no debe ser posterior a "+ getYearDate(12).getDMY() +".");
      if (startDate.compareTo(endDate) > 0)
         throw new SQLException("La fecha inicial debe ser menor o igual que la final.");
   }
   //..............................................................................
	 private void runRatioQuery (Integer ratioCode)
											throws SQLException
   {  // FORMULA:
      if (ratioQuery == null)
         ratioQuery = newQuery("SELECT COLOR,FORMULA,OBSERV FROM RATIOS WHERE CODIGO=?");
      ratioQuery.set(1, ratioCode);
      ratioQuery.run();
   }
   //..............................................................................
	 private void loadLines (Integer ratioCode, XDate startDate, XDate endDate)
											throws SQLException
   {
      if (ratioLinesQuery == null)
         ratioLinesQuery = newQuery("SELECT CODIGO,BALANCE,GRUPO,EPIGRAFE,ANTERIOR,E.NOMBRE FROM RATIOSEPI,BALANEPI E WHERE BALANCE=E.BALANCE AND GRUPO=E.GRUPO AND EPIGRAFE=E.EPIGRAFE ORDER BY RATIO,CODIGO INDEX RATIO=?");
      ratioLinesQuery.set(1, ratioCode);
      ratioLinesQuery.run();
      for (; ratioLinesQuery.hasNext(); ratioLinesQuery.next())
      {
         String	 codigo				  = ratioLinesQuery.getString("CODIGO");
         Integer balance			  = ratioLinesQuery.getInteger("BALANCE");
         String	 grupo 					  = ratioLinesQuery.getString("GRUPO");
         String	 epigrafe 			  = ratioLinesQuery.getString("EPIGRAFE");
         // The returned row carries the three balances copied into SALDO, SALDO1 and SALDO2 below.
         SQLRow line = computeLineBalance(balance, grupo, epigrafe, ratioLinesQuery.getBoolean("ANTERIOR"), startDate, endDate);
         SQLRow row = newRow();
         row.set("CODIGO", 	  codigo);
         row.set("BALANCE",	  balance);
         row.set("GRUPO", 	  grupo);
         row.set("EPIGRAFE", 	  epigrafe);
         row.set("NOMBRE",		  ratioLinesQuery, "E.NOMBRE");
         row.set("SALDO",		  line);
         row.set("SALDO1",		  line);
         row.set("SALDO2",		  line);
         resultStack.enqueue(row);
         rowsByCode.put(codigo, row);
      }
   }
   //..............................................................................
	 private SQLRow computeLineBalance (Integer balanceCode, String groupCode, String epigraphCode, boolean isLastYear, XDate startDate, XDate endDate)
											throws SQLException
   {
      RatioLineReader reader;
      // Previous-year lines use their own reader on the previous year's database, with both dates
      // moved back one year to match that database.
      if (isLastYear)
      {  // Datos del ejercicio anterior:
         if (previousYearLineReader == null)
         {	previousYearLineReader = new RatioLineReader();
            previousYearLineReader.setConnection(openPreviousYearConnection());
         }
         reader = previousYearLineReader;
         startDate = XDate.getAnyoAnterior(startDate);
         endDate	  = XDate.getAnyoAnterior(endDate);
      }
      else
      {  // Datos del ejercicio actual:
         // The current-year reader is attached to this report, so it shares this report's
         // connection.
         if (lineReader == null)
         {	lineReader = new RatioLineReader();
            lineReader.setParent(this);
         }
         reader = lineReader;
      }
      // Positional parameters for RatioLineReader: balance, group, epigraph, start, end, followed
      // by three flags whose meaning belongs to that reader. Only the reader's first row is used.
      XArray params = new XArray(8);
      params.add(balanceCode);
      params.add(groupCode);
      params.add(epigraphCode);
      params.add(startDate);
      params.add(endDate);
      params.add(false);
      params.add(false);
      params.add(true);
      reader.setParams(params);
      return reader.nextRow();
   }
   //..............................................................................
	 private void computeRatio (XDate startDate, XDate endDate)
											throws SQLException
   {	BigDecimal days = daysInPeriod(startDate, endDate);
      SQLRow ratioRow = newRow();
											String formula = ratioQuery.getString("FORMULA");
									    	String[] values = lib.util.Tokenizer.tokenize(ratioQuery.getString("FORMULA"));
											ratioRow.set("COLOR", 	 ratioQuery);
											ratioRow.set("FORMULA",  formula);
											ratioRow.set("OBSERV", 	 ratioQuery);
											// The same tokens are evaluated once per balance
											// column, so each column of the ratio row uses the
											// matching column of the lines.
											ratioRow.set("SALDO",	 evaluateFormula(values, days, "SALDO"));
											ratioRow.set("SALDO1",	 evaluateFormula(values, days, "SALDO1"));
											ratioRow.set("SALDO2",	 evaluateFormula(values, days, "SALDO2"));
   	// Enqueued after all line rows, so it is always the last row read.
   	resultStack.enqueue(ratioRow);
   }
   //..............................................................................
	 private BigDecimal evaluateFormula (String[] formulaTokens, BigDecimal days, String columnName)
											throws SQLException
   {
      try
      {  // Evaluación con pila; si se divide por cero, el resultado es nulo.
         lib.util.ObjectDeque operandStack  = new lib.util.ObjectDeque();
			// Evaluates postfix notation. Example: the tokens "A", "B", "/" push A's and B's
			// balances, then replace them with A divided by B.
			for (String token : formulaTokens)
			{
				if (isOperator(token))
				{
					applyOperator(operandStack, token);
				}
				else
				{  // Números o epígrafes:
               if (isNumber(token))
                  pushNumber(operandStack, token, days);
               else
                  pushLineValue(operandStack, token, columnName);
				}
	  		}
	      // A well-formed formula leaves exactly one value; leftover or missing operands are
	      // reported as an error.
	      if (operandStack.size() != 1)
		      throw new SQLException("La pila deber\u00eda tener tama\u00f1o 1.");
		   return (BigDecimal) operandStack.pop();
      }
      catch (ArithmeticException error) {}
      // Reached only on an ArithmeticException, such as division by zero, and makes that column of
      // the ratio row null.
      return null;
   }
   //..............................................................................
	 private void applyOperator (lib.util.ObjectDeque stack, String operator)
											throws SQLException
   {
      // The first value popped is the right operand, so "-" and "/" take the value below it as the
      // left operand.
      BigDecimal operand = (BigDecimal) stack.pop();
      switch (operator)
      {
         case  "+": stack.push(((BigDecimal) stack.pop()).add(      operand)); break;
         case  "-": stack.push(((BigDecimal) stack.pop()).subtract( operand)); break;
         // "-1" is unary negation and consumes only the one operand.
         case "-1": stack.push(                                    operand.negate()); break;
         case  "*": stack.push(((BigDecimal) stack.pop()).multiply( operand)); break;
         // Quotients are kept to 6 decimals, half-up; for example, 2 divided by 3 gives 0.666667.
         case  "/": stack.push(((BigDecimal) stack.pop()).divide(   operand, 6, RoundingMode.HALF_UP)); break;
         default:   throw new SQLException("Operador err\u00f3neo: "+ operator);
      }
   }
   //..............................................................................
	 private void pushNumber (lib.util.ObjectDeque stack, String number, BigDecimal days)
   {  // El número 365 se sustituye por los días del periodo.
      // Converts the thousands-dot, decimal-comma format, so "1.234,5" becomes 1234.5.
      number = number.replace(".", "").replace(',', '.');
      // Only a token that normalizes to exactly "365" is replaced by the period's day count, which
      // rescales yearly figures to partial periods.
      if (number.equals("365"))
         stack.push(days);
      else
         stack.push(new BigDecimal(number));
   }
   //..............................................................................
	 private void pushLineValue (lib.util.ObjectDeque stack, String epigraphCode, String columnName)
											throws SQLException
	{
      SQLRow row = (SQLRow) rowsByCode.get(epigraphCode);
      // A formula that names a code not among this ratio's lines fails the whole load.
      if (row == null)
		   throw new SQLException("No existe el ep\u00edgrafe: "+ epigraphCode);
      stack.push(row.getBigDecimal(columnName));
	}
   //..............................................................................
	 private BigDecimal daysInPeriod (XDate startDate, XDate endDate)
											throws SQLException
   {  // Ejercicio completo: 365 días.
      int days;
      XDate d0 = getYearDate(0);
      XDate d1 = getYearDate(12);
      // A range covering the whole fiscal year counts as 365 days, whatever the calendar length.
      if (startDate.equals(d0) && endDate.equals(d1))
         days = 365;
      else
         days = XDate.getElapsedDays(XDate.getFechaMenosUnDia(startDate), endDate);
      return BigDecimal.valueOf(days);
   }
   //..............................................................................
	 private XDate getYearDate (int monthCount)
											throws SQLException
   {
      // Created lazily and attached to this report, then reused by validation and the day count.
      if (dateProvider == null)
      {
         dateProvider = new PeriodLimits();
         dateProvider.setParent(this);
      }
      return dateProvider.getLimitDate(monthCount);
   }
   //..............................................................................
   public static boolean isOperator (String string)
   {
      switch (string)
      {
         case    "+":
         case    "-":
         case   "-1":
         case    "*":
         case    "/":
            return true;
      }
      return false;
   }
   //..............................................................................
	 private static boolean isNumber (String numberOrName)
   {
      // Only the first character is checked, so a line code starting with a digit would be read as
      // a number, not as a line reference.
      return Character.isDigit(numberOrName.charAt(0));
   }
   //---------------------------------------------------------------------------------------------------------------------------------------------------------
   // Resultado.
   public int getResultCount ()
   {
      // Counts rows still queued. Read right after load, it equals the number of lines plus the
      // ratio row.
      return resultStack.size();
   }
   //..............................................................................
   @Override // SQLRowReader
	 public SQLRow nextRow ()
   {
      // Returns rows in the order they were queued, then null once the queue is empty.
      return resultStack.isEmpty() ?
                   null
             : (SQLRow) resultStack.dequeue();
   }
   //..............................................................................
   @Override // SQLRowReader
	 public void close ()
   {
      // The queries and the previous-year connection are nulled, so a later load recreates them.
      closeQuietly(ratioQuery);
         ratioQuery = null;
      closeQuietly(ratioLinesQuery);
         ratioLinesQuery = null;
      closeQuietly(lineReader);
      closeQuietly(previousYearLineReader);
      closeQuietly(dateProvider);
      closeQuietly((AutoCloseable) previousYearConnection);
         previousYearConnection = null;
   }
}
