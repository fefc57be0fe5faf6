/*
 * Decides whether the connected database must be brought up to the version the program expects
 * and, if so, applies registered upgrade steps in version order under exclusive mode. runUpgrade
 * first calls checkAndUpgrade, which reads the stored version through DbVersion and, when it
 * differs, requires a newer program, the DBA user and a local host, then calls migrate so the
 * subclass can register steps with addUpgrade or addBlockedVersion. Any failure goes to
 * handleError, which closes the connection; runUpgrade then sees the closed connection and stops.
 */
package accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import lib.util.SystemInfo;
import lib.util.Version;
import lombok.SneakyThrows;

/**
 * Checks the version of the connected SQL database against the programVersion and,
 * if necessary, performs an upgrade as a database administrator user.
 */
public abstract class DbUpgrader {

  private PrintStream log;
  private Connection connection;
  private String password;
  private StackTraceElement[] callerStack;
  private Version programVersion; // the version that the program expects
  private Version databaseVersion; // the version of the connected database
  /**
   * Maps each Version to a LinkedList of steps; the TreeMap keeps versions sorted, so lastKey is
   * the newest registered version.
   */
  private TreeMap upgrades = new TreeMap(); // all available upgrades

  public abstract void migrate();

  public DbUpgrader( ConnectionManager cm, String programVersion ) {
    this.log = cm == null ? System.out : cm.getLogStream();
    this.programVersion = new Version( programVersion );
  }
  
  private void checkAndUpgrade( Connection connection, String password ) {
    try {
      this.connection = connection;
      this.password = password;
      // Captured here so handleError can append the frames where the check was entered to the
      // stack of any later error.
      this.callerStack = new Exception().getStackTrace();
      this.databaseVersion = new DbVersion( connection );
      upgrades.clear();
      if( !programVersion.equals( databaseVersion ) ) {
        checkProgramNotOlder();
        checkProgramNotNewer();
        checkRemoteHost();
        migrate();
        checkLatestVersion();
      }
    } catch( AssertionError | Exception error ) {
      handleError( error );
    }
  }
  
  private void checkProgramNotOlder() throws SQLException {
    if( programVersion.compareTo( databaseVersion ) < 0 ) {
      throw new SQLException( "La versión del programa (" + programVersion
        + ") es inferior a la de la base de datos (" + databaseVersion + ")." );
    }
  }
  
  /**
   * Reached only when the versions differ and the program is not older, so the program is newer;
   * only the DBA user may go on.
   */
  private void checkProgramNotNewer() throws SQLException {
    if( !isDba() ) {
      throw new SQLException( "La versión del programa (" + programVersion
        + ") es superior a la de la base de datos (" + databaseVersion + ")."
        + "\n\nConecte de nuevo para actualizar la base de datos, pero esta vez como "
        + "administrador (usuario DBA)." );
    }
  }
  
  private void checkRemoteHost() throws UnknownHostException, SQLException {
    String url = connection.getMetaData().getURL();
    int i0 = url.indexOf( "//" );
    int i1 = url.indexOf( ":", i0 + 2 );
    if( i0 > 0 && i1 > 0 ) {
      InetAddress address = InetAddress.getByName( url.substring( i0 + 2, i1 ) );
      if( !address.isLoopbackAddress() && !address.isSiteLocalAddress() ) {
        throw new SQLException( "No se permite actualizar la versión de la base de datos "
          + "con una conexión remota." );
      }
    }
  }
  
  private void checkLatestVersion() {
    // An empty upgrades map makes lastKey throw NoSuchElementException, which checkAndUpgrade also
    // routes to handleError.
    if( !programVersion.equals( upgrades.lastKey() ) ) {
      throw new AssertionError();
    }
  }

  public void addUpgrade( String version, DbAccess upgrade ) {
    Version v = new Version( version );
    // Several steps may share one version; they run in the order they were added.
    LinkedList list = (LinkedList)upgrades.get( v );
    if( list == null ) {
      upgrades.put( v, list = new LinkedList() );
    }
    list.add( upgrade );
  }

  public void addBlockedVersion( String version ) {
    // Registers a step whose upgrade() always throws, so any upgrade that passes through this
    // version stops with an error.
    addUpgrade( version,  new UnsupportedUpgrade( this, version ) );
  }

  public void update( Connection connection, String password )
    throws DbException, EOFException, FileNotFoundException, InterruptedIOException,
           UnsupportedEncodingException, SocketException
  {
    SystemInfo.runLogged( log, () -> runUpgrade( connection, password ) );
  }

  /**
   * SneakyThrows lets the checked SQLException from isClosed, commit and close escape without
   * being declared.
   */
  @SneakyThrows
  public void runUpgrade( final Connection connection, final String password ) {
    checkAndUpgrade( connection, password );
    if( this.connection.isClosed() ) {
      return;
    }
    if( programVersion.equals( databaseVersion ) ) {
      this.connection.commit();
      return;
    }
    boolean closeConnection = false;
    try {
      System.out.println( "Actualizando base de datos..." );
      setExclusiveMode();
      checkVersionConsistency();
      applyUpgrades();
      saveVersion();
      setSharedMode();
      this.connection.commit();
      // The connection is closed after a successful upgrade as well as after a failure; only the
      // path with equal versions leaves it open.
      closeConnection = true;
    } catch( AssertionError | Exception error ) {
      handleError( error );
      return;
    } finally {
      if( closeConnection ) {
        this.connection.close();
      }
    }
  }

  private boolean isDba() throws SQLException {
    return connection.getMetaData().getUserName().equals( "DBA" );
  }
  
  private void setExclusiveMode() throws SQLException {
    try( Statement st = connection.createStatement() ) {
      st.executeUpdate( "SET EXCLUSIVE MODE" );
    }
  }

  private void setSharedMode() throws SQLException {
    try( Statement st = connection.createStatement() ) {
      st.executeUpdate( "SET SHARED MODE" );
    }
  }

  private void checkVersionConsistency() throws SQLException {
    // Checked only when assertions are enabled; rereads the stored version to confirm it has not
    // changed since the first read.
    assert databaseVersion.equals( new DbVersion( connection ) );
    if( !programVersion.equals( upgrades.lastKey() ) ) {
      throw new AssertionError();
    }
  }

  /**
   * Updates the database with all upgrades that are newer than database version.
   */
  private void applyUpgrades() throws SQLException {
    Version version = null;
    // tailMap excludes databaseVersion itself: with database 1.2 and steps for 1.2, 1.3 and 1.4,
    // only 1.3 and then 1.4 run.
    for( Iterator i = upgrades.tailMap( databaseVersion, false ).entrySet().iterator()
       ; i.hasNext()
       ; )
    {
      Map.Entry e = (Map.Entry)i.next();
      version = (Version)e.getKey();
      System.out.println( "Actualizando... versión " + version );
      for( Iterator k = ((LinkedList)e.getValue()).iterator(); k.hasNext(); ) {
        DbAccess upgrade = (DbAccess)k.next();
        // Each step receives the shared connection and password right before it runs, so its
        // helpers work on this same connection.
        upgrade.setConnection( connection, password );
        upgrade.upgrade();
      }
    }
    assert programVersion.equals( version );
  }

  private void saveVersion() throws SQLException {
    try( PreparedStatement updater
         = connection.prepareStatement( "UPDATE VERSION SET NOMBRE=? WHERE CODIGO=1" ) )
    {
      updater.setObject( 1, programVersion.toString() );
      // Zero updated rows means the VERSION row is missing and is treated as failure;
      // databaseVersion changes only after a successful update.
      if( updater.executeUpdate() == 0 ) {
        throw new SQLException();
      }
      databaseVersion = programVersion;
    }
  }

  private void handleError( Throwable error ) {
    try {
      connection.close();
    } catch( AssertionError | Exception ignore ) {
    }
    StackTraceElement[] es = error.getStackTrace();
    // The error's own frames come first, followed by the frames captured in checkAndUpgrade.
    StackTraceElement[] newEs = new StackTraceElement[ es.length + callerStack.length ];
    System.arraycopy( es, 0, newEs, 0, es.length );
    System.arraycopy( callerStack, 0, newEs, es.length, callerStack.length );
    error.setStackTrace( newEs );
    SystemInfo.reportError( error );
    SystemInfo.showErrors();
  }
}
