/*
 * Reads the version string from row 1 of the VERSION table and passes it to Version; when the DBA
 * user is connected and the table or row is missing, it creates them with version "0" and commits.
 */
package accounting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.Version;

/**
 * This class supports database versioning by providing
 * an easy way to get the version number of the connected database.
 * Additionally, the database is automatically prepared for versioning.
 */
public class DbVersion extends Version {

  public DbVersion( Connection connection ) throws SQLException {
    super( readOrCreateVersion( connection ) );
  }

  private static String readOrCreateVersion( Connection connection )
    throws SQLException
  {
    String result = "0";
    try( Statement stmt = connection.createStatement() ) {
      boolean tableExists = false;
      try {
        String lockPrefix = "";
        // The DBA user reads with an exclusive lock prefix; other users read without one.
        if( connection.getMetaData().getUserName().equals( "DBA" ) ) {
          lockPrefix = "EXCLUSIVE ";
        }
        ResultSet rs = stmt.executeQuery( "SELECT " + lockPrefix
          + "NOMBRE FROM VERSION WHERE CODIGO=1" );
        tableExists = true;
        rs.next();
        result = rs.getString( 1 );
      } catch( SQLException trouble ) {
        if( connection.getMetaData().getUserName().equals( "DBA" ) ) {
          // If the table exists but has no row, rs.next() is false, getString fails, and only the
          // row is inserted with "0". Non-DBA users get the original error rethrown.
          if( !tableExists ) {
            stmt.executeUpdate( "CREATE TABLE VERSION "
              + "(CODIGO INTEGER,NOMBRE CHAR(40) NOT NULL,PRIMARY KEY(CODIGO))" );
          }
          stmt.executeUpdate( "INSERT INTO VERSION (CODIGO,NOMBRE) VALUES ("
            + "1" + ",'" + result + "')" );
          connection.commit();
        } else {
          throw trouble;
        }
      }
    }
    return result;
  }
}
