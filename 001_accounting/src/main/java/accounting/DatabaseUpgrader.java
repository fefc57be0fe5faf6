/*
 * Backs up and upgrades a main database, then one database for each row of its BDDATOS table,
 * named as the main name plus "_" + ANYO + "_" + EMPRESA. Backups and the commit flag depend on an
 * update.txt properties file in the jar directory. Backups are made only when a main upgrader is
 * given and update.txt is newer than the existing copy. Once every yearly database has been
 * processed without an exception, the COMMIT key is removed from that file, after which
 * hasPendingCommit reports false. All connections use the base URL and password taken in the
 * constructor, log in as DBA and have auto-commit off.
 */
package accounting;

import bd4.jdbc.ConnectionFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import lib.util.SystemInfo;
import lib.util.Task;

/**
 Este runnable efectúa la actualización de la base de datos.
 */
public class DatabaseUpgrader implements Task
  {
  private String baseUrl ;
  private String databaseName ;
  private String password ;
  private Connection c ;
  private DbUpgrader mainUpgrade ;
  private DbUpgrader yearUpgrade ;

  /**
   * Runs the whole upgrade on the calling thread, starting from the connection returned by
   * ct.getConnection().
   */
  public static void upgrade(AppContext ct,DbUpgrader mainUpgrade,
    DbUpgrader yearUpgrade) throws SQLException
    {
    DatabaseUpgrader upgrader = new DatabaseUpgrader(ct,ct.getConnection(),
      mainUpgrade,yearUpgrade) ;
    upgrader.run() ;
    }

  public static void upgrade(AppContext ct,Connection c,
    DbUpgrader mainUpgrade,DbUpgrader yearUpgrade)
    throws EOFException,FileNotFoundException,
      InterruptedIOException,UnsupportedEncodingException,
      SocketException,SQLException
    {
    // Unlike the other overload, this one hands the work to ct.runTask with the given connection
    // instead of running it here.
    ct.runTask(new DatabaseUpgrader(ct,c,
      mainUpgrade,yearUpgrade)) ;
    }

  /**
   * True only when update.txt exists in the jar directory and holds a COMMIT key, whatever its
   * value. An IllegalArgumentException while locating the file counts as no pending commit, and
   * read errors are rethrown through SystemInfo.wrapIo.
   */
  public static boolean hasPendingCommit() throws SQLException 
    {
    try
      {
      final File f ;
      try
        {
        f = new File(JarInfo.getJarDirectory() + "update.txt") ;
        if (! f.exists())
          return false ;
        }
      catch (IllegalArgumentException ex)
        { 
        return false ;
        }
      try (InputStream is = new BufferedInputStream(new FileInputStream(f)))
        {
        Properties p = new Properties() ;
        p.load(is) ;
        return p.getProperty("COMMIT") != null ;
        }
      }
    catch (IOException ex)
      {
      throw SystemInfo.wrapIo(ex) ;
      }
    }
    
  private DatabaseUpgrader(AppContext ct,Connection c,
    DbUpgrader mainUpgrade,DbUpgrader yearUpgrade)
    throws SQLException
    {
    this.c = c ;
    baseUrl = this.c.getMetaData().getURL() ;
    int i = baseUrl.lastIndexOf('/') + 1 ;
    databaseName = baseUrl.substring(i) ;
    baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf('/') + 1) ;
    password = ct.getCredentials().getPassword() ;
    this.mainUpgrade = mainUpgrade ;
    this.yearUpgrade = yearUpgrade ;
    }

  @Override public void run() 
    {
    try
      {
      try
        {
        // When the main database is backed up, backupDatabase reuses this.c inside
        // try-with-resources and so closes it; the connection opened just below replaces it.
        backupDatabase(databaseName) ;
        if (mainUpgrade != null)
          {
          c = openConnection(databaseName) ;
          mainUpgrade.runUpgrade(c,password) ;
          // After the main upgrade a new connection is opened, and the BDDATOS query and shared
          // mode below run on it.
          c.close() ;
          c = openConnection(databaseName) ;
          }
        // Without a main upgrader, c is still the connection passed to the constructor.
        try (Statement st = c.createStatement())
          {
          setSharedMode(c) ;
          ResultSet rs = st.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA") ;
          while (rs.next())
            {
            // For main name ACC, ANYO 20 and EMPRESA 3 this gives ACC_20_3; this local shadows the
            // field for the rest of the loop body.
            String databaseName = this.databaseName + "_" +
              rs.getInt("ANYO") + "_" +
              rs.getInt("EMPRESA") ;
            backupDatabase(databaseName) ;
            try (Connection c2 = openConnection(databaseName))
              {
              yearUpgrade.runUpgrade(c2,password) ;
              // The connection can already be closed after the year upgrade, so shared mode is set
              // only on an open one; try-with-resources then closes it.
              if (! c2.isClosed())
                setSharedMode(c2) ;
              }
            }
          // Reached only if every yearly database was backed up and upgraded without an exception;
          // a failure leaves COMMIT in update.txt.
          clearCommitFlag() ;
          }
        }
      catch (IOException ex)
        {
        throw SystemInfo.wrapIo(ex) ;
        }
      }
    catch (SQLException ex)
      {
      // run() no declara SQLException: se relanza sin envolver.
      throw sneakyThrow(ex) ;
      }
    }

  /**
   * No backup is made without a main upgrader. The copy is written to a .bd4_ file first, and the
   * old .bd4 file is deleted only once that succeeds, just before the move. The finally block
   * removes any leftover temporary file, including one left by a failed backup.
   */
  private void backupDatabase(String databaseName) throws IOException, SQLException
    {
    if (mainUpgrade == null)
      return ;
    final String jarPath = JarInfo.getJarDirectory() ;
    final String programDirectory = new File(jarPath).getAbsolutePath() ;
    final File backupDirectory = new File(programDirectory,"backup") ;
    if (! backupDirectory.exists() && ! backupDirectory.mkdirs())
      throw new SQLException("No se ha podido crear: " + backupDirectory) ;
    File backupFile = new File(backupDirectory,databaseName + ".bd4") ;
    File tmpBackupFile = new File(backupDirectory,databaseName + ".bd4_") ;
    if (backupNotNeeded(backupFile))
      return ;
    try
      {
      // For the main database the existing this.c is reused, and this try-with-resources closes it
      // when the backup ends.
      try (Connection c = this.databaseName.equals(databaseName) ? this.c : openConnection(databaseName))
        {
        DatabaseBackup db = new DatabaseBackup(c,tmpBackupFile) ;
        db.backup() ;
        FileUtils.deleteRecursively(backupFile) ;
        if (! FileUtils.move(tmpBackupFile,backupFile))
          throw new SQLException("No se ha podido renombrar: " + tmpBackupFile) ;
        }
      }
    finally
      {
      FileUtils.deleteRecursively(tmpBackupFile) ;
      }
    }

  private Connection openConnection(String dataBaseName) throws SQLException
    {
    // Auto-commit is off, so statements on these connections need an explicit commit to persist.
    Connection result = ConnectionFactory.connect(baseUrl + dataBaseName,"DBA",password) ;
    result.setAutoCommit(false) ;
    return result ;
    }

  /* Devuelve true cuando no hace falta copia: no hay update.txt o la copia es más reciente. */
  private boolean backupNotNeeded(File backupFile)
    {
    File updateFile = new File(JarInfo.getJarDirectory() + "update.txt") ;
    if (! updateFile.exists())
      return true ;
    if (! backupFile.exists())
      return false ;
    // A backup modified after update.txt is kept; one older than, or exactly as old as, update.txt
    // is redone.
    return backupFile.lastModified() > updateFile.lastModified() ;
    }
  
  private void clearCommitFlag() throws SQLException
    {
    try
      {
      final File f ;
      try
        {
        f = new File(JarInfo.getJarDirectory() + "update.txt") ;
        if (! f.exists())
          return ;
        }
      catch (IllegalArgumentException ex)
        { 
        return ;
        }
      // The whole file is loaded and written back without COMMIT. Other keys are kept, but
      // comments in the file are lost, and Properties.store adds a timestamp comment line.
      final Properties p = new Properties() ;
      try (InputStream is = new BufferedInputStream(new FileInputStream(f)))
        {
        p.load(is) ;
        }
      // Opening the output stream truncates update.txt, which is why loading has to finish in the
      // block above.
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f)))
        {
        p.remove("COMMIT") ;
        p.store(os,null) ;
        }
      }
    catch (IOException ex)
      {
      throw SystemInfo.wrapIo(ex) ;
      }
    }

  private static void setSharedMode(Connection c) throws SQLException
    {
    try (Statement st = c.createStatement())
      {
      st.executeUpdate("SET SHARED MODE") ;
      }
    }

  /**
   * The cast to T is erased, so a checked exception such as SQLException leaves run() without
   * being declared. The RuntimeException return type only lets callers write throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    throw (T) thrown ;
    }
  }
