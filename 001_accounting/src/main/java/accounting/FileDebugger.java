/*
 * Reconciles stored document files on disk with the FILES tables of the databases sharing their
 * prefix, either deleting mismatches or only listing them. A FileWalker supplies files one at a
 * time, and each path is parsed into a prefix, a numeric code and a name. When the prefix changes,
 * the previous prefix's cursors are drained and committed, and new FileEntryCursor objects are
 * opened. Files and the cursors' code-ordered rows then advance together like a merge, which
 * relies on files arriving in ascending code within each prefix.
 */
package accounting;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import bd4.jdbc.ConnectionFactory;
import bd4.jdbc.Procedure;
import lib.util.XArray;

public class FileDebugger extends Procedure {

  // Cursores sobre la tabla FILES de las bases de datos abiertas
  private ArrayList openCursors;
  // Borrar o sólo mostrar los ficheros erróneos
  private boolean deleteFiles;
  // Prefijo al que pertenece cada elemento openCursors
  private String prefix;
  // Si la última línea escrita estaba vacía
  private boolean lastLineEmpty;
  // Cuántos códigos de la tabla FILES se han borrado
  private int deletedCount;

  public FileDebugger() {
    openCursors = new ArrayList();
  }

  /**
   * Runs the FILES_DEBUG procedure on the server and prints each returned row. Login and password
   * are read only when the database argument contains a slash; otherwise DBA and SQL are used and
   * the second argument is taken as TRUE or FALSE.
   */
  public static void main(String[] args) throws SQLException {
    if (args.length < 1) {
      System.out.println("PARAMETROS:  [IP:PUERTO/]BD  [login password]  [TRUE/FALSE [RUTA]]");
      System.exit(0);
    }

    int argCont = 0;
    String database = args[argCont++];
    boolean hasSlash = database.indexOf('/')!=-1;
    String login = !hasSlash||argCont>=args.length?"DBA":args[argCont++];
    String password = !hasSlash||argCont>=args.length?"SQL":args[argCont++];
    String deleteFiles = argCont<args.length?args[argCont++]:"FALSE";
    String dir = argCont<args.length?args[argCont++]:null;
    if(!deleteFiles.equalsIgnoreCase("FALSE")&&!deleteFiles.equalsIgnoreCase("TRUE")) {
      System.out.println("Se esperaba TRUE o FALSE.");
      System.exit(0);
    }

    database = "jdbc:bd4://"+database;
    System.out.println("Conectando con "+database);
    try (var connection = ConnectionFactory.connect(database, login, password);
      var prs = connection.prepareStatement("CALL FILES_DEBUG (?,?)")) {
      prs.setFetchSize(1);
      prs.setObject(1, deleteFiles.equalsIgnoreCase("TRUE"));
      prs.setObject(2, dir);
      var rs = prs.executeQuery();
      while(rs.next()) System.out.println(rs.getObject(1));
    }

  }

  @Override
  public void execute(XArray params) throws SQLException {
    int paramIdx = 0;
    boolean deleteFiles = false;
    if (paramIdx < params.size()) deleteFiles = (Boolean)params.get(paramIdx++);

    String dir = null;
    if (paramIdx < params.size()) dir = (String)params.get(paramIdx++);

    assert paramIdx == params.size();

    checkDocuments(deleteFiles, dir);
  }

  public void checkDocuments(boolean deleteFiles, String dir) throws SQLException {
    // Commits and drops any cursors left from an earlier run and resets prefix and the deleted
    // counter.
    close();
    this.deleteFiles = deleteFiles;

    dir = resolveRoot(dir);

    if (!this.deleteFiles) {
      startOutput();
      addLine("DEPURACIÓN DE DOCUMENTOS");
    }

    if (!filesDir.isDirectory()) {
      addLine("No existe la ruta: " + filesDir.getPath());
    } else {

      if (!this.deleteFiles) {
        addLine("");
        addLine("    Inicio: " + new Date());
        addLine("Depuración: " + this.deleteFiles);
        if (dir != null) addLine("      Ruta: " + dir);
        addLine("");
      }

      // finish() runs before unlock, so the last prefix's FILES deletions are committed while
      // ADMIN is still held.
      lock("ADMIN");
      try {
        int count = 1;
        File filesDir = getTargetDir(dir);

        FileWalker fw = new FileWalker(this, filesDir);
        while(fw.findNext()) {
          File file = fw.nextFile();
          FileEntry fd = parseEntry(file);
          // Paths that do not fit the expected layout give null and are skipped, not removed.
          if (fd != null) checkEntry(fd);
          if (this.deleteFiles) addLine("Comprobando ficheros: "+(count++));
        }
      } finally {
        finish();
        unlock("ADMIN");
      }

      if (!this.deleteFiles) addLine("");
      if (!this.deleteFiles) addLine("       Fin: " + new Date());
    }

  }

  /**
   * Merge step for one file. Rows with a smaller code than the file can no longer match a file, so
   * each is deleted when unreferenced; with cursors at 5 and 9 (the first having no more rows) and
   * a file at 9, code 5 is checked and the minimum becomes 9. A file below every open row is
   * removed; at an equal code it is removed when no cursor holds its name, and both row and file
   * go when the code is unreferenced.
   */
  private void checkEntry(FileEntry fd) throws SQLException {
    if (!equal(prefix, fd.prefix)) {
      finish();
      openPrefix(fd.prefix);
    }

    int minCode = minOpenCode();

    // Borrar elementos de la tabla FILES de las bases de datos abiertas que no estén referenciados en ellas
    while(fd.code > minCode) {
      if (!containsCode(Integer.valueOf(minCode))) deleteCode(minCode);
      minCode = advancePast(minCode);
    }

    if (fd.code < minCode) {
      removeEntry(fd);
    } else {

      assert fd.code == minCode;
      if (!hasMatchingRecord(fd)) {
        removeEntry(fd);
      } else if (!containsCode(Integer.valueOf(minCode))) {
        deleteCode(minCode);
        removeEntry(fd);
        minCode = advancePast(minCode);
      }

    }

  }

  /**
   * Drains the rows left after a prefix's last file until the Integer.MAX_VALUE sentinel shows
   * every cursor exhausted. Cursors are committed and closed even if draining fails, and the list,
   * prefix and counter are reset even if a commit fails.
   */
  private void finish() {
    try {
      int code = minOpenCode();
      // Borrar elementos de la tabla FILES de las bases de datos abiertas que no estén referenciados en ellas
      while(code < Integer.MAX_VALUE) {
        if (!containsCode(Integer.valueOf(code))) deleteCode(code);
        code = advancePast(code);
      }

      if (!deleteFiles&&deletedCount!=0) {
        addLine("Borrados de la tabla FILES: "+deletedCount);
      }

    } finally {

      try {
        for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors) o.commitAndClose();
      } finally {
        openCursors.clear();
        prefix = null;
        deletedCount = 0;
      }

    }
  }


  /**
   * Opens one cursor per database directory whose relative path maps to this prefix through
   * PathUtils.toPrefix. For 12/ABC only the 12 folder is listed, for an all-digit prefix that
   * folder, otherwise the base directory; sorting fixes the opening order.
   */
  private void openPrefix(String prefix) throws SQLException {
    if (!deleteFiles) {
      addLine("");
      addLine("    Prefix: "+prefix);
    }
    assert openCursors.isEmpty();
    // Set before listFiles because isPrefixDir compares against this field.
    this.prefix = prefix;

    String dir = rootPrefix;
    {
      int idx = prefix.indexOf(File.separatorChar);
      if (idx != -1) dir += prefix.substring(0, idx);
      else if (isDigits(prefix, 0, prefix.length())) dir += prefix;
    }

    var dirs = new File(dir).listFiles((FileFilter) this::isPrefixDir);
    if (dirs != null) {
      Arrays.sort(dirs);
      for(File f: dirs) {
        String ruta = f.getPath().substring(rootPrefixLength);
        if (!deleteFiles) addLine("      Open: "+ruta);
        openCursors.add(new FileEntryCursor(this, ruta));
      }
    }
    if (!deleteFiles) addLine("");
  }

  /**
   * Uses the URL part before the first slash as the database number and makes dir start with it:
   * dir ABC becomes 12, separator, ABC; 12/ABC stays; null gives 12. A URL without a slash leaves
   * dir untouched.
   */
  private String resolveRoot(String dir) throws SQLException {
    String url = getConnection().getMetaData().getURL();
    String prefijo = "jdbc:bd4://";
    if (url.startsWith(prefijo)) url = url.substring(prefijo.length());
    int idx = url.indexOf('/');
    if (idx == -1) return dir;

    assert isDigits(url, 0, idx);
    String bd = url.substring(0, idx);
    if (dir == null) return bd;
    dir = normalizeSeparators(dir);
    if (!dir.equals(bd) && !dir.startsWith(bd+File.separator)) dir = bd+File.separator+dir;
    return dir;
  }

  private String normalizeSeparators(String dir) {
    char separator = File.separatorChar;
    return dir.trim().replace('\\', separator).replace('/', separator);
  }

  private boolean isPrefixDir(File file) {
    if (!file.isDirectory()) return false;
    String entryPrefix = file.getPath().substring(rootPrefixLength);
    return prefix.equals(PathUtils.toPrefix(entryPrefix));
  }

  /**
   * Accepts dir with no separator, or as digits, separator and prefix such as 12/ABC; 12/abc is
   * rejected because a prefix must start uppercase. Cursors for dir are opened here, and a missing
   * subdirectory is only reported.
   */
  private File getTargetDir(String dir) throws SQLException {
    if(!filesDir.isDirectory()) throw new SQLException("No existe la ruta: "+filesDir.getPath());
    if (dir==null) return filesDir;

    dir = normalizeSeparators(dir);
    int idx = dir.indexOf(File.separatorChar);
    boolean validDir = idx==-1||isDigits(dir, 0, idx)&&isValidPrefix(dir, idx+1, dir.length());
    if (!validDir) throw new SQLException("Ruta no válida: "+dir);
    // Las bases de datos se abrirán con el login por defecto DBA
    openPrefix(dir); // No dar error si no existe la ruta

    File result = new File(filesDir, dir);
    if(!deleteFiles&&!result.isDirectory()) addLine("No existe la ruta: "+dir);
    return result;
  }

  private boolean isDigits(String str, int idx, int len) {
    for(int i = idx; i < len; i++) {
      if (!Character.isDigit(str.charAt(i))) return false;
    }
    return true;
  }

  /**
   * An empty span fails; otherwise an uppercase letter followed by uppercase letters, digits or
   * underscores, such as AB_2.
   */
  private boolean isValidPrefix(String str, int idx, int len) {
    if (idx >= len) return false;
    if (!Character.isUpperCase(str.charAt(idx))) return false;
    for(int i = idx+1; i < len; i++) {
      char c = str.charAt(i);
      if (!(Character.isDigit(c)||c=='_')&&!Character.isUpperCase(c)) return false;
    }
    return true;
  }

  boolean isValidFile(File f) {
    return parseFile(f, null, null, null);
  }

  /**
   * Reads the path from its end: code1_name, folders code2 and code3, the prefix folder, and
   * optionally one more all-digit folder, and then requires the rest to equal filesDir. For
   * ABC/1/2/3_doc the code is (1<<21)+(2<<11)+3 = 2101251, the prefix ABC and the name doc; under
   * 12/ABC the prefix becomes 12, separator, ABC. Null result arrays mean validation only.
   */
  private boolean parseFile(File f, String[] resultPrefix, int[] resultCode, String[] resultName) {
    String path = f.getPath();
    int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
    if (lastSeparatorIndex < 0) return false;

    int idx = path.indexOf('_', lastSeparatorIndex+1);
    if (idx < 1) return false;
    if (!isDigits(path, lastSeparatorIndex+1, idx)) return false;
    if (resultName != null) resultName[0] = path.substring(idx+1);
    int code1 = parseDigits(path, lastSeparatorIndex+1, idx);

    int idx1 = path.lastIndexOf(File.separatorChar, lastSeparatorIndex-1);
    if (idx1<0||!isDigits(path, idx1+1, lastSeparatorIndex)) return false;
    int code2 = parseDigits(path, idx1+1, lastSeparatorIndex);

    int idx2 = path.lastIndexOf(File.separatorChar, idx1-1);
    if (idx2 < 0 || !isDigits(path, idx2+1, idx1)) return false;
    int code3 = parseDigits(path, idx2+1, idx1);

    if (resultCode != null) resultCode[0] = (code3<<21) + (code2<<11) + code1;

    int prev = path.lastIndexOf(File.separatorChar, idx2-1);
    if (prev < 0 || !isValidPrefix(path, prev+1, idx2)) return false;
    if (resultPrefix != null) resultPrefix[0] = path.substring(prev+1, idx2);

    if (filesDir.getPath().equals(path.substring(0, prev))) return true;

    int idx3 = path.lastIndexOf(File.separatorChar, prev-1);
    if (idx3 < 0 || !isDigits(path, idx3+1, prev)) return false;
    if (resultPrefix != null) resultPrefix[0] = path.substring(idx3+1, prev)+File.separatorChar+resultPrefix[0];
    return filesDir.getPath().equals(path.substring(0, idx3));
  }

  private FileEntry parseEntry(File f) {
    String[] entryPrefix = {null};
    String[] entryName = {null};
    int[] entryCode = {0};
    if (!parseFile(f, entryPrefix, entryCode, entryName)) return null;
    return new FileEntry(this, f, entryPrefix[0], entryCode[0], entryName[0]);
  }

  /**
   * Adds digits right to left with a growing power of ten: for 407 it adds 7, 0 and 400. len is an
   * end index, and callers check the span with isDigits first.
   */
  final int parseDigits(String s, int idx, int len) {
    int result = 0;
    int potencia = 1;
    for(int i = len-1; i >= idx; i--, potencia *= 10) {
      char c = s.charAt(i);
      assert Character.isDigit(c);
      result += (c-'0')*potencia;
    }
    return result;
  }

  /**
   * In listing mode, prints the code and the path relative to filesDir; the extra 1 in
   * filesDirPrefixLength drops the separator.
   */
  private void removeEntry(FileEntry fd) {
    if(deleteFiles) {
      FileUtils.deleteRecursively(fd.file);
    } else {
      String path = fd.file.getPath();
      addLine(fd.code+" : "+path.substring(filesDirPrefixLength));
    }
  }

  void removeFile(File file) {
    if(deleteFiles) {
      FileUtils.deleteRecursively(file);
    } else {
      addLine(file.getPath());
    }
  }

  /**
   * The counter grows in both modes, so listing mode reports how many rows a deleting run would
   * remove; each cursor acts only if it sits on this code.
   */
  private void deleteCode(int code) {

    if(deleteFiles) {
      for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors) o.deleteCode(code);
    }

    ++deletedCount;
  }

  private static final String rootPrefix = DbPaths.baseDir();
  private static final int rootPrefixLength = rootPrefix.length();
  /**
   * Root of the stored documents, a files folder beside the jar; parseFile accepts only paths
   * under it.
   */
  static final File filesDir = new File(JarInfo.getJarDirectory()+"files");
  private static final int filesDirPrefixLength = filesDir.getPath().length()+1;

  /**
   * True only when some cursor sits on the file's code with the same name; other names at that
   * code do not count.
   */
  private boolean hasMatchingRecord(FileEntry fd) throws SQLException {
    for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors) {
      if (!o.hasCurrentRow()) continue;
      if (fd.code != o.getCode()) continue;
      if (fd.name.equals(o.getName())) return true;
    }
    return false;
  }

  /**
   * True when any open database has a row in a table whose foreign key points to FILES with this
   * code.
   */
  private boolean containsCode(Integer code) {
    for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors)  if (o.isReferenced(code)) return true;
    return false;
  }

  /**
   * Integer.MAX_VALUE when no cursor has a row left, which ends the merge loops.
   */
  private int minOpenCode() {
    int result = Integer.MAX_VALUE;
    for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors)  if (o.hasCurrentRow()) result = Math.min(result, o.getCode());
    return result;
  }

  @Override
  protected void writeLine(String linea, boolean alinearDerecha) {
    boolean isEmptyLine = linea.isEmpty();
    if (isEmptyLine && lastLineEmpty) return;
    lastLineEmpty = isEmptyLine;
    super.writeLine(linea, alinearDerecha);
  }

  /**
   * Moves every cursor sitting on minCode forward and returns the new smallest code; databases
   * sharing a code advance together, so that code is not processed twice.
   */
  private int advancePast(int minCode) {
    int result = Integer.MAX_VALUE;
    for(FileEntryCursor o: (ArrayList<FileEntryCursor>)openCursors) {
      if (!o.hasCurrentRow()) continue;
      if (minCode == o.getCode()) o.next2();
      if (o.hasCurrentRow())  result = Math.min(result, o.getCode());
    }
    return result;
  }

  @Override
  public void close() {
    finish();
  }

}
