/*
 * Renumbers the lines of one journal entry in the order ESDEBE descending, then account. First an
 * update on the header must touch exactly one row, otherwise the call fails. Each line's new
 * position is then written as a negative number, so a new number never clashes with an old
 * positive one still in use. Finally any lines still numbered above zero, highest first, have
 * their numbers negated.
 */
package accounting;

import bd4.jdbc.SQLTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Renumerador de apuntes.
 */
public class EntryLineRenumberer extends SQLTask {

  /**
   * All four are prepared together on the first call, detected through maxLineStatement, and
   * closed and nulled by close.
   */
  private PreparedStatement updateHeaderStatement;
  private PreparedStatement updateLineStatement;
  private PreparedStatement lineNumbersStatement;
  private PreparedStatement maxLineStatement;

  @Override public void executeBatch(lib.util.XArray parameters)
    throws java.sql.SQLException
  {
    if (parameters.size() != 1) throw new SQLException();
    Integer asiento = (Integer)parameters.get(0);
    if (maxLineStatement == null)
      {
        updateHeaderStatement = prepareStatement(
          "UPDATE ASIENTOS WHERE CODIGO=?");
        updateLineStatement = prepareStatement(
          "UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
        lineNumbersStatement = prepareStatement(
          "SELECT LINEA FROM APUNTES ORDER BY ASIENTO," +
          "ESDEBE DESC,CUENTA INDEX ASIENTO=?");
        maxLineStatement = prepareStatement(
          "SELECT LINEA FROM APUNTES " +
          "ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?,LINEA>0");
      }
    updateHeaderStatement.setObject(1, asiento);
    if (updateHeaderStatement.executeUpdate() != 1) throw new SQLException();
    // The entry is bound once; each following update reuses that binding and changes only the new
    // and old numbers.
    updateLineStatement.setObject(2, asiento);
    lineNumbersStatement.setObject(1, asiento);
    ResultSet rs = lineNumbersStatement.executeQuery();
    // For example, lines numbered 5, 2 and 7 in query order become -1, -2 and -3. The loop stops
    // at the first number below one.
    int newNumber = 1;
    while (rs.next())
      {
        int linea = rs.getInt(1);
        if (linea < 1) break;
        updateLineStatement.setObject(1, Integer.valueOf(-newNumber));
        updateLineStatement.setObject(3, Integer.valueOf(linea));
        if (updateLineStatement.executeUpdate() == 0)
          throw new SQLException();
        ++newNumber;
      }
    maxLineStatement.setObject(1, asiento);
    rs = maxLineStatement.executeQuery();
    while (rs.next())
      {
        int linea = rs.getInt(1);
        updateLineStatement.setObject(1, Integer.valueOf(-linea));
        updateLineStatement.setObject(3, Integer.valueOf(linea));
        if (updateLineStatement.executeUpdate() == 0) throw new SQLException();
      }
  }

  @Override
  public void close()
  {
    closeQuietly(updateHeaderStatement);
    updateHeaderStatement = null;
    closeQuietly(updateLineStatement);
    updateLineStatement = null;
    closeQuietly(lineNumbersStatement);
    lineNumbersStatement = null;
    closeQuietly(maxLineStatement);
    maxLineStatement = null;
  }
}
