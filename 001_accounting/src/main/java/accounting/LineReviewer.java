/*
 * Toggles the reviewed flag on account lines and reports the account's unreviewed balance. A call
 * starting with an Integer names one line together with the values the caller last saw; the line
 * is reread with an exclusive select and changed only if all four values still match. A call
 * starting with an account code flips every line of that account whose flag equals the given
 * value, except concepts 2 and 3, after locking the lines and accounts tables. Both paths end by
 * loading RDEBE minus RHABER for the account into the single output row.
 */
package accounting;

import bd4.jdbc.SQLQueryTask;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

/**
 * Cambia el estado de los apuntes ya repasados.
 *
 */
public class LineReviewer extends SQLQueryTask {

  /**
   * Each statement is prepared on first use, then closed and nulled by close.
   */
  private PreparedStatement selectLineStatement;
  private PreparedStatement updateReviewStatement;
  private PreparedStatement accountReviewStatement;
  private PreparedStatement unreviewedLinesStatement;
  private Statement lockStatement;
  /**
   * Created on the first flip and sharing this task's connection.
   */
  private EntryAccumulator balanceUpdater;
  /**
   * Set by loadAccountReview and cleared by nextRow, so each call hands out one row.
   */
  private boolean rowReady = false;

  /**
   * Fila de salida que indica los importes sin repasar de la cuenta
   * indicada.
   */
  private final SQLRow reviewRow = newRowFor(ROW_TYPE);

  /**
   * Tipo del resultado de esta tarea.
   */
  private static final SQLRowType ROW_TYPE = new SQLRowType();

    static {
      // The static block runs when the class loads, so ROW_TYPE is complete before any instance
      // builds reviewRow, even though reviewRow is declared above it.
      ROW_TYPE.add("REPASO", Types.DECIMAL);
    }

  @Override public void executeBatch(
    lib.util.XArray parameters)
    throws SQLException
  {
    Iterator iterator = parameters.iterator();
    Object o = iterator.next();
    if (o instanceof Integer)
      {
        Integer asiento = (Integer)o;
        Integer linea = (Integer)iterator.next();
        String cuenta = (String)iterator.next();
        Boolean debe = (Boolean)iterator.next();
        BigDecimal valor = (BigDecimal)iterator.next();
        Boolean repasado = (Boolean)iterator.next();
        assert !iterator.hasNext();
        // Verification comes first, so a line changed since the caller read it throws before any
        // total or flag is touched.
        verifyLine(asiento, linea, cuenta, debe, valor, repasado);
        updateLineReview
          (asiento, linea, cuenta, debe.booleanValue(), valor, repasado);
        loadAccountReview(cuenta);
      }
    else
      {
        String cuenta = (String)o;
        boolean repasado = ((Boolean)iterator.next()).booleanValue();
        assert !iterator.hasNext();
        reviewAccountLines(cuenta, repasado);
        loadAccountReview(cuenta);
      }
    finishBatch();
  }

  private void verifyLine(
    Integer asiento,
    Integer linea,
    String cuenta,
    Boolean debe,
    BigDecimal valor,
    Boolean repasado)
    throws SQLException
  {
    if (selectLineStatement == null)
      {
        selectLineStatement = prepareStatement(
          "SELECT EXCLUSIVE CUENTA,ESDEBE,VALOR,REPASO FROM APUNTES " +
          "WHERE ASIENTO=? AND LINEA=?");
      }
    selectLineStatement.setObject(1, asiento);
    selectLineStatement.setObject(2, linea);
    ResultSet rs = selectLineStatement.executeQuery();
    rs.next();
    // Comparing account, side, amount and flag catches a change to any of them made elsewhere
    // since the caller read the line.
    if (valuesEqual(cuenta, rs.getObject("CUENTA")) &&
      valuesEqual(debe, rs.getObject("ESDEBE")) &&
      valuesEqual(valor, rs.getObject("VALOR")) &&
      valuesEqual(repasado, rs.getObject("REPASO"))) return;
    throw new SQLException
      ("El apunte seleccionado ha sido modificado por otro usuario.");
  }

  private void updateLineReview(
    Integer asiento,
    Integer linea,
    String cuenta,
    boolean debe,
    BigDecimal valor,
    boolean repasado)
    throws SQLException
  {
    if (balanceUpdater == null)
      {
        balanceUpdater = new EntryAccumulator();
        balanceUpdater.shareConnection(this);
      }
    // The two calls move the amount from the old state to the new one: the negated amount under
    // the current flag, then the amount under the flipped flag. For example, 100 on a reviewed
    // line passes -100 with true and 100 with false.
    balanceUpdater.updateAccountRealized(cuenta, debe, valor.negate(), repasado);
    balanceUpdater.updateAccountRealized(cuenta, debe, valor, !repasado);
    if (updateReviewStatement == null)
      {
        updateReviewStatement = prepareStatement(
          "UPDATE APUNTES SET REPASO=? WHERE ASIENTO=? AND LINEA=?");
      }
    int index = 1;
    // Writes the inverse of the flag passed in; if no row matches the entry and line, the call
    // fails.
    updateReviewStatement.setObject(index++, Boolean.valueOf(!repasado));
    updateReviewStatement.setObject(index++, asiento);
    updateReviewStatement.setObject(index++, linea);
    if (updateReviewStatement.executeUpdate() == 0) throw new SQLException();
  }

  private void loadAccountReview(String cuenta)
    throws SQLException
  {
    if (accountReviewStatement == null)
      {
        accountReviewStatement = prepareStatement(
          "SELECT RDEBE-RHABER FROM CUENTAS WHERE CODIGO=?");
      }
    accountReviewStatement.setObject(1, cuenta);
    ResultSet rs = accountReviewStatement.executeQuery();
    rs.next();
    reviewRow.set("REPASO", rs.getBigDecimal(1));
    rowReady = true;
  }

  private void reviewAccountLines(String cuenta, boolean repasado)
    throws SQLException
  {
    if (lockStatement == null) lockStatement = createStatement();
    // Both tables are locked exclusively before the account's lines are scanned and flipped.
    lockStatement.executeUpdate("LOCK TABLE APUNTES IN EXCLUSIVE MODE");
    lockStatement.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
    if (unreviewedLinesStatement == null)
      {
        unreviewedLinesStatement = prepareStatement(
          "SELECT ASIENTO,LINEA,ESDEBE,VALOR,REPASO FROM APUNTES " +
          "WHERE CONCEP<>2 AND CONCEP<>3 AND REPASO=? ORDER BY CUENTA " +
          "INDEX CUENTA=?");
      }
    // Only lines still carrying the given flag are selected, so calling with false marks every
    // unreviewed line of the account as reviewed, and calling with true reverses that.
    unreviewedLinesStatement.setObject(1, Boolean.valueOf(repasado));
    unreviewedLinesStatement.setObject(2, cuenta);
    ResultSet rs = unreviewedLinesStatement.executeQuery();
    while (rs.next())
      {
        Integer asiento = (Integer)rs.getObject("ASIENTO");
        Integer linea = (Integer)rs.getObject("LINEA");
        boolean debe = rs.getBoolean("ESDEBE");
        BigDecimal valor = rs.getBigDecimal("VALOR");
        updateLineReview
          (asiento, linea, cuenta, debe, valor, repasado);
      }
  }

  /**
   * Hands out the shared row once per call, then returns null.
   */
  @Override public SQLRow nextRow()
  {
    boolean ready = rowReady;
    rowReady = false;
    return ready ? reviewRow : null;
  }

  /**
   * Libera los recursos reservados por esta tarea.
   */
  @Override public void close()
  {
    closeQuietly(selectLineStatement);
    selectLineStatement = null;
    closeQuietly(updateReviewStatement);
    updateReviewStatement = null;
    closeQuietly(accountReviewStatement);
    accountReviewStatement = null;
    closeQuietly(lockStatement);
    lockStatement = null;
    closeQuietly(unreviewedLinesStatement);
    unreviewedLinesStatement = null;
    closeQuietly(balanceUpdater);
  }

}
