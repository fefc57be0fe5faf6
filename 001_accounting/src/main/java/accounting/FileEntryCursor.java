/*
 * Holds one database's side of the reconciliation: a connection with auto-commit off and FILES
 * locked exclusively, a cursor over FILES rows with CODE above 1 in code order, and one lookup
 * query per foreign key pointing at FILES. FileDebugger advances it with next2, asks isReferenced
 * before deleteCode, and ends it with commitAndClose, so a run's deletions become visible
 * together.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import bd4.jdbc.StatementFactory;
import lombok.SneakyThrows;

class FileEntryCursor {

  final FileDebugger owner;

  private final Connection connection;
  private final PreparedStatement listStatement;
  private final PreparedStatement markDeletedStatement;
  private final PreparedStatement deleteStatement;
  private final ResultSet rows;
  private boolean hasCurrentRow;
  // SELECT [referrer column] FROM [referrer table] WHERE [referrer column]=?
  private final ArrayList referenceQueries;

  /**
   * If any setup step fails, the transaction is rolled back and the connection closed before
   * rethrowing, with failures of those steps attached as suppressed exceptions.
   */
  FileEntryCursor(final FileDebugger resultados, String prefijoConexion) throws SQLException {
    this.owner = resultados;
    referenceQueries = new ArrayList();
    // Abrir la base de datos con autoCommit=false hasta que se borren todos los registros necesarios
    connection = owner.openDatabase(prefijoConexion, "DBA");
    try {
    connection.setAutoCommit(false); // Asegura que no se modifique la tabla FILES hasta completar el borrado

    try(var st = connection.createStatement()) {
      st.executeUpdate("LOCK TABLE FILES IN EXCLUSIVE MODE");
    }

    markDeletedStatement = StatementFactory.buildInsert(connection, "FILES", new String[]{"CODE"});
    deleteStatement = connection.prepareStatement("DELETE FROM FILES WHERE CODE=?");
    listStatement = connection.prepareStatement("SELECT CODE,NAME FROM FILES ORDER BY CODE INDEX CODE>1");

    try(var rst = connection.prepareStatement("SELECT TBNAME,TREESEQ FROM SYS.FOREIGNKEYS WHERE REFTBNAME='FILES' ORDER BY CREATOR,TBNAME")) {
      try(var columnNameStmt = connection.prepareStatement("SELECT COLNAME FROM SYS.COLSTREES ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ INDEX CREATOR='DBA',TBNAME=?,TREESEQ=?")) {
        var fks = rst.executeQuery();
        columnNameStmt.setFetchSize(1);
        // For each foreign key, the first column of its key tree in COLSEQ order is read, and a
        // query is prepared that selects rows whose value equals a given code.
        while(fks.next()) {
          String tbname = fks.getString(1);
          columnNameStmt.setObject(1, tbname);
          columnNameStmt.setObject(2, fks.getObject(2));
          var colStr = columnNameStmt.executeQuery();
          colStr.next();
          String colname = colStr.getString(1);
          var t = connection.prepareStatement("SELECT "+colname+" FROM "+tbname+" WHERE "+colname+"=?");
          t.setFetchSize(1);
          referenceQueries.add(t);
        }
      }
    }

    rows = listStatement.executeQuery();
    // Situar el cursor en el primer registro
    next2();
    } catch (SQLException e) {
      try {
        connection.rollback();
      } catch (SQLException e2) {
        e.addSuppressed(e2);
      } finally {
        try {
          connection.close();
        } catch (SQLException e3) {
          e.addSuppressed(e3);
        }
      }
      throw e;
    }
  }

  final boolean hasCurrentRow() {
    return hasCurrentRow;
  }

  @SneakyThrows
  final void next2() {
    hasCurrentRow = rows.next();
  }

  @SneakyThrows
  final int getCode() {
    return rows.getInt(1);
  }

  final String getName() throws SQLException {
    return rows.getString(2);
  }

  @SneakyThrows
  void deleteCode(final int code) {
    if (!hasCurrentRow()) return;
    if (code != getCode()) return;

    markDeletedStatement.setObject(1, -code);
    markDeletedStatement.executeUpdate();

    deleteStatement.setObject(1, code);
    if (deleteStatement.executeUpdate() == 0)  {
      String path = connection.getMetaData().getURL();
      String prefix = "jdbc:bd4://";
      if (path.startsWith(prefix)) path = path.substring(prefix.length());
      throw new SQLException("No se ha podido borrar en FILES: "+code+"\n"+"Base de datos: "+path);
    }
  }

  @SneakyThrows
  boolean isReferenced(final Integer code) {
    for(PreparedStatement o: (ArrayList<PreparedStatement>)referenceQueries) {
      o.setObject(1, code);
      if (o.executeQuery().next()) return true;
    }

    return false;
  }

  @SneakyThrows
  final void commitAndClose() {
    try {
      connection.commit();
    } finally {
      connection.close();
    }
  }

}
