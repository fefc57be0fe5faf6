/*
 * Walks every database under the data directory and, for each company a subclass accepts, opens a
 * connection on that company's most recent fiscal year and hands it to the subclass. runBatch
 * opens a log, lists databases and numeric group directories in name order, and reads EMPRESAS and
 * BDDATOS on a DBA connection per database. Failures are caught per database and per company and
 * logged, so the walk goes on. Subclasses supply the eligibility test, the per-company work and
 * the log name, and write to the same log through writeLine.
 */
package accounting;

import bd4.jdbc.DbSession;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import lib.util.SystemInfo;

public abstract class DatabaseBatchTask extends DbSession
{
  /**
   * Called with the EMPRESAS cursor on the current company; only accepted companies are looked up
   * in BDDATOS and processed.
   */
  protected abstract boolean isEligibleCompany(ResultSet rs) throws SQLException;
  /**
   * Gets a DBA connection on the per-company alias with auto-commit off, plus the same EMPRESAS
   * row; whatever it throws is logged under that alias.
   */
  protected abstract void processCompany(Connection conn, ResultSet rs) throws SQLException;
  protected abstract String logFileName();

  private PrintWriter log;

  /**
   * Recorrido por las empresas de todas las bases de datos.
   */
  protected void runBatch()
  {
    // Opened before the try, so a log file that cannot be created propagates without closeLog
    // running.
    openLog();

    try
    {
      FileFilter filter = databaseFileFilter();

      for (File base : listSortedFiles(new File(getDataRoot()), filter))
      {
        // Top-level non-numeric entries are databases; a numeric directory is a group whose
        // databases get aliases such as 12/ACME, while numeric directories nested in it are
        // skipped.
        if (!isNumericDirectory(base))
        {
          processDatabase(stripExtension(base));
        }
        else
        {
          for (File child : listSortedFiles(base, filter))
          {
            if (!isNumericDirectory(child))
              processDatabase(base.getName()+"/"+stripExtension(child));
          }
        }
      }
    }
    finally
    {
      closeLog();
    }
  }
  private String getDataRoot()
  {
    String s = DbPaths.baseDir();
    if (s.length() == 0)
      s = "."+File.separator;
    return s;
  }
  private static File[] listSortedFiles(File dir, FileFilter filter)
  {
    File[] files = dir.listFiles(filter);
    // Sorting by name gives a stable processing order, as listFiles promises none.
    Arrays.sort(files,
      (a, b) -> a.getName().compareTo(b.getName()));
    return files;
  }
  private FileFilter databaseFileFilter()
  {
    return file ->
    {
      try
      {
        // The link target is what gets tested, yet the listed entry stays the link, so its alias
        // is the link name without extension; an unresolvable link is left out.
        if (file.getName().toUpperCase().endsWith(".LNK"))
          file = new File(ShortcutResolver.resolveLink(file));

        return (file.isDirectory() && isNumericDirectory(file))
           || isDatabaseFile(file);
      }
      catch (IOException ignored)
      {
        return false;
      }
    };
  }
  private boolean isNumericDirectory(File file)
  {
    String sName = file.getName();
    for (int i = 0; i < sName.length(); i++)
    {
      if (!Character.isDigit(sName.charAt(i)))
        return false;
    }
    // The round trip rejects leading zeros: 007 parses to 7, and 7 differs from 007.
    return sName.equals(Integer.toString(Integer.parseInt(sName)));
  }
  private boolean isDatabaseFile(File file)
  {
    String sName = file.getName().toUpperCase();

    // Names with an underscore are rejected; per-company aliases use underscores as separators.
    if (sName.indexOf('_') != -1)
      return false;
    if (sName.endsWith(".BD4"))
      return true;
    if (sName.indexOf('.') != -1)
      return false;

    return new File(file, "PAGES.dat").exists();
  }
  private String stripExtension(File file)
  {
    String name = file.getName();
    int pos = name.indexOf('.');
    if (pos != -1)
      name = name.substring(0, pos);
    return name;
  }

  private void processDatabase(String alias)
  {
    try (Connection master = open(alias, "DBA"))
    {
      // A database without BDDATOS has no fiscal years and is skipped quietly.
      if (!tableExistsIn(master, "BDDATOS"))
        return;

      try (
        /*
         * En la tabla BDDATOS se almacenan los ejercicios de cada empresa;
         * se toma el más reciente.
         */
        Statement stEmpresas = master.createStatement();
        PreparedStatement pstAnyoActivo = master.prepareStatement(
          "SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=?")
      )
      {
        /*
         * Recorremos las empresas de la base de datos.
         */
        ResultSet rsEmpresas = stEmpresas.executeQuery("SELECT * FROM EMPRESAS ORDER BY CODIGO");
        // Only the first row is read, which by the DESC ordering is the latest year.
        pstAnyoActivo.setFetchSize(1);

        while (rsEmpresas.next())
        {
          if (isEligibleCompany(rsEmpresas))
          {
            Integer codemp = (Integer)rsEmpresas.getObject("CODIGO");
            pstAnyoActivo.setObject(1, codemp);
            ResultSet rsAnyo = pstAnyoActivo.executeQuery();
            if (rsAnyo.next())
            {
              Integer year = (Integer)rsAnyo.getObject("ANYO");
              // Database alias, year and company code are joined by underscores, e.g. ACME with
              // code 5 gives ACME_<year>_5.
              processCompanyInTransaction(alias+"_"+year+"_"+codemp, rsEmpresas);
            }
          }
        }
      }
    }
    catch (AssertionError | Exception ex)
    {
      // Assertion errors are caught too, so any failure in this database is logged and the next
      // one still runs.
      logError(alias, ex);
    }
  }
  private void processCompanyInTransaction(String alias, ResultSet companyRow)
  {
    try (Connection conn = open(alias, "DBA"))
    {
      // Auto-commit is off before processCompany runs, so committing is up to processCompany.
      conn.setAutoCommit(false);
      processCompany(conn, companyRow);
    }
    catch (AssertionError | Exception ex)
    {
      logError(alias, ex);
    }
  }

  private void openLog()
  {
    try
    {
      log = new PrintWriter(new FileOutputStream(
        DbPaths.baseDir() +logFileName()));

      log.println("INICIO  "+ new java.util.Date() +"\n");
    }
    catch (IOException ex)
    {
      throw SystemInfo.unchecked(ex);
    }
  }
  private void closeLog()
  {
    log.println("\nFIN  "+ new java.util.Date());
    log.close();
  }
  protected void writeLine(String msg)
  {
    log.println(msg);
  }
  private void logError(String alias, Throwable ex)
  {
    // Echoes a short line to standard output, then logs timestamp, alias and full stack trace.
    System.out.println("ERROR: "+ ex);
    log.println();
    log.println(new java.util.Date());
    log.print("Base de datos: ");
    log.println(alias);

    ex.printStackTrace(log);
    log.println();
    log.println();
  }
}
