/*
 * Walks a directory tree breadth-first through a queue and hands out files one at a time.
 * Directory entries are sorted by leading number, then by name. Rejected files, and directories
 * left with no valid entries, are deleted through the owner.
 */
package accounting;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import java.util.ArrayDeque;

class FileWalker {

  final FileDebugger owner;

  private final ArrayDeque q;

  FileWalker(FileDebugger resultados, File dir) {
    this.owner = resultados;
    q = new ArrayDeque();
    q.add(dir);
  }

  final File nextFile() {
    return findNext() ? (File) q.remove() : null;
  }

  final boolean findNext() {
    while(!q.isEmpty()) {
      // A file at the head ends the search, while a directory is replaced by its entries.
      if (!((File) q.peek()).isDirectory()) return true;

      File dir = (File) q.remove();
      // Ordenar por el número inicial del nombre y luego por el nombre completo
      File[] files = dir.listFiles((FileFilter) this::isNotPartFile);
      int validCount = files.length;
      if (validCount != 0) {
        Arrays.sort(files, this::compareFiles);
        for(File f: files) {
          // La carpeta dir se borrará si no contiene archivos válidos
          if (f.isDirectory()||owner.isValidFile(f)) q.add(f);
          else { owner.removeFile(f);  --validCount; }
        }
      }

      // This also runs when the listing is empty or holds only .part entries.
      if (validCount == 0)  owner.removeFile(dir);
    }

    return false;
  }

  private boolean isNotPartFile(File p) {
    return !p.getPath().endsWith(".part");
  }

  private int compareFiles(File a, File b) {
    String as = a.getName();
    String bs = b.getName();
    int digitsA = digitPrefixLength(as);
    int digitsB = digitPrefixLength(bs);
    if (digitsA > 0 && digitsB > 0) {
      // Only names that both have a digit prefix compare numerically, so "9_a" comes before
      // "10_b".
      int numeric = Integer.compare(owner.parseDigits(as, 0, digitsA), owner.parseDigits(bs, 0, digitsB));
      if (numeric != 0) return numeric;
    }
    return as.compareTo(bs);
  }

  /**
   * "12_x" gives 2 and "1a" gives 0, while an all-digit name gives its full length.
   */
  private int digitPrefixLength(String s) {
    int len = s.length();
    for(int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c == '_') return i;
      if (!Character.isDigit(c)) return 0;
    }
    return len;
  }

}
