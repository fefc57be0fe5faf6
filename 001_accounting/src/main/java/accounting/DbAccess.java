/*
 * Gives a database upgrade step a held JDBC connection and the DBA password, plus helpers to run
 * SQL, build inserts, open a sibling database and test whether tables or columns exist. Subclasses
 * implement upgrade(), which is meant to run after setConnection has supplied the connection.
 */
package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import bd4.jdbc.BaseConnection;
import bd4.jdbc.DbSession;

/**
 * Wraps accesses to the database (connection) using JDBC by providing
 * convenient methods.
 */
public abstract class DbAccess {

  private BaseConnection connection;
  private String password;

  public abstract void upgrade() throws SQLException;

  public void setConnection( Connection conn, String password ) {
    // The cast requires a BaseConnection; any other Connection implementation fails here with
    // ClassCastException.
    this.connection = (BaseConnection)conn;
    this.password = password;
  }

  public Connection getConnection() {
    return connection;
  }

  public Connection connectDatabase( String name ) throws SQLException {
    String url = connection.getCachedMetaData().getURL();
    // Replaces the last path segment of the current URL, e.g. ".../main" with name "archive"
    // becomes ".../archive", then logs in as DBA with the stored password.
    String newUrl = url.substring( 0, url.lastIndexOf( '/' ) + 1 ) + name;
    return new BaseConnection( connection, newUrl, "DBA", password );
  }

  public Statement createStatement() {
    return connection.createStatement();
  }

  public PreparedStatement prepareStatement( String sql ) {
    return connection.prepareStatement( sql );
  }

  public PreparedStatement prepareInsert( String table, String... columns ) throws SQLException {
    return DbSession.buildInsert( connection, table, columns );
  }

  public boolean hasTable( String name ) {
    return hasTable( connection, name );
  }

  public boolean hasTable( Connection connection, String name ) {
    return DbSession.tableExistsIn( connection, name );
  }

  public boolean hasColumn( String table, String column ) throws SQLException {
    return hasColumn( connection, table, column );
  }

  public boolean hasColumn( Connection connection, String table, String column )
    throws SQLException
  {
    return DbSession.columnExistsIn( connection, table, column );
  }
}
