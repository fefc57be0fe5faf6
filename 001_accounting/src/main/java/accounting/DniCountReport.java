/*
 * Counts the rows of an EMPRESAS table in each database found under a data directory and keeps the
 * totals in a static map keyed by company folder code. Top-level databases are counted under the
 * empty code. All access to the map goes through one static lock, so every instance shares the
 * same cache. executeBatch turns the cache into (CODIGO, NUMERO) rows in a queue, and nextRow
 * hands them out one at a time.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import java.util.ArrayDeque;
import lib.util.LockFactory;
import lib.util.LockHandle;
import lib.util.XArray;

public class DniCountReport extends TypedDbSession {
  
  private static final LockFactory lock = new LockFactory();
  /**
   * A null map means the counts are not loaded yet, so each reader loads it lazily while holding
   * the lock.
   */
  private static HashMap counts;

  public void increment() throws SQLException {
    // The key is worked out before taking the lock because it reads the connection's metadata.
    final String key = databaseKey();
    try (LockHandle h = lock.acquire()) {
      if (counts == null) loadCounts();
      Integer cnt = (Integer)counts.get(key);
      // If the key has not been seen before, its count starts at 1.
      counts.put(key, (cnt == null? 1 : cnt + 1));
    }
  }

  public int getCount() throws SQLException {
    final String key = databaseKey();
    try (LockHandle h = lock.acquire()) {
      if (counts == null) loadCounts();
      Integer cnt = (Integer)counts.get(key);
      return cnt == null? 0 : cnt;
    }
  }

  private String databaseKey() throws SQLException {
    return DbPaths.dbFolder(DbPaths.parseDbUrl(getConnection().getMetaData().getURL()));
  }
  
  protected ArrayDeque rows = new ArrayDeque();
  
  @Override
  public void prepareExecution() throws SQLException {
    // Drops the cache and rebuilds it from disk before any batch runs.
    try (LockHandle lck = lock.acquire()) {
      counts = null;
      loadCounts();
    }
  }
  
  @Override
  public void executeBatch(XArray recs) throws SQLException {
    // Empty recs leave mode null, which takes the all-codes branch and uses the cached counts.
    rows.clear();
    String mode = null;
    if (!recs.isEmpty()) {
      assert recs.size() == 1;
      mode = (String)recs.get(0);
      assert "CALCULAR".equals(mode) || "CODIGO".equals(mode);
    }
    final String key = databaseKey();
    try (LockHandle lck = lock.acquire()) {
      // CALCULAR forces a reload of the counts from disk before the rows are built.
      if ("CALCULAR".equals(mode)) {
        counts = null;
      }
      if (counts == null) loadCounts();
      if ("CODIGO".equals(mode)) {
        SQLRow row = newRow();
        row.set("CODIGO", key);
        // If the current key was never counted, NUMERO is set to null.
        row.set("NUMERO", counts.get(key));
        rows.add(row);
      }
      else {
        // For example, counts {"":3, "12":5} give one row per code plus Total 8. The order of the
        // per-code rows follows the HashMap.
        int total = 0;
        for (Object o : counts.entrySet()) {
          Map.Entry me = (Map.Entry)o;
          Integer cnt = (Integer)me.getValue();
          total += cnt;
          SQLRow row = newRow();
          row.set("CODIGO", me.getKey());
          row.set("NUMERO", cnt);
          rows.add(row);
        }
        SQLRow row = newRow();
        row.set("CODIGO", "Total");
        row.set("NUMERO", total);
        rows.add(row);
      }
    }
  }
  
  private void loadCounts() throws SQLException {
    counts = new HashMap();
    FileFilter ff_dba = this::isCompanyDatabase;
    // The outer filter accepts company folders and databases at the top level. Anything that is
    // not a company folder is counted under the empty code.
    FileFilter ff = (File pathname) -> {
      return (pathname.isDirectory() && isCompanyDir(pathname)) || isCompanyDatabase(pathname);
    };
    for (File f : listSorted(dataDirectory(), ff)) {
      if (!isCompanyDir(f)) {
        countDatabase("", f.getName());
      }
      else {
        final String code = f.getName();
        for (File db : listSorted(f, ff_dba)) {
          countDatabase(code, code + '/' + db.getName());
        }
      }
    }
  }
  
  private void countDatabase(String code, String fileUrl) throws SQLException {
    try (Connection cn = open(fileUrl, "DBA"); ) {
      // Databases without a DNICIF column add nothing and create no key.
      if (columnExistsIn(cn, "EMPRESAS", "DNICIF")) {
        try (Statement st = cn.createStatement()) {
          final String query = "SELECT COUNT FROM EMPRESAS WHERE DNICIF<>NULL";
          ResultSet rs = st.executeQuery(query);
          rs.next();
          int cnt = rs.getInt(1);
          Integer oldCnt = (Integer)counts.get(code);
          counts.put(code, (oldCnt == null)? cnt : oldCnt + cnt);
        }
      }
    }
  }
  
  private File dataDirectory() {
    final String dir = DbPaths.baseDir();
    // An empty base directory falls back to the current directory.
    return new File(dir.length() == 0 ? "." + File.separator : dir);
  }
  
  // Sólo dígitos y sin ceros a la izquierda
  private boolean isCompanyDir(File dir) {
    final String name = dir.getName();
    for (int i = 0; i < name.length(); i++) {
      if (!Character.isDigit(name.charAt(i))) return false;
    }
    // For example, "012" parses to 12, which becomes "12", so it is rejected.
    return name.equals(Integer.toString(Integer.parseInt(name)));
  }
  
  private boolean isCompanyDatabase(File dir) {
    final String name = dir.getName();
    // A name must be all upper case, contain no dot or underscore, and hold a PAGES.dat file.
    if (!name.toUpperCase().equals(name)) return false;
    if (name.indexOf('.') >= 0 || name.indexOf('_') >= 0) return false;
    return new File(dir, "PAGES.dat").exists();
  }
  
  private File[] listSorted(File dir, FileFilter ff) {
    File[] files = dir.listFiles(ff);
    // Sorting by path makes the traversal order stable.
    Arrays.sort(files, (File left, File right) -> {
      return left.getPath().compareTo(right.getPath());
    });
    return files;
  }
  
  
  private static final SQLRowType ROW_TYPE = new SQLRowType();
  
  static {
    ROW_TYPE.add("CODIGO", Types.CHAR);
    ROW_TYPE.add("NUMERO", Types.INTEGER);
  }
  
  public DniCountReport() {
    setRowType(ROW_TYPE);
  }
  
  @Override
  public SQLRow nextRow() {
    // Rows come out in the order they were added, and null marks the end.
    return rows.isEmpty()? null : (SQLRow)rows.poll();
  }
  
}
