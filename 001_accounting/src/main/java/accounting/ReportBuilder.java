package accounting;

import java.util.Iterator;

import lib.util.ObjectList;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * Contenidos de la cabecera de un informe.
 * <p>
 * Consta de una serie de líneas de texto que pueden consistir en parejas
 * "título: valor", que se alinean al volcarlas a las líneas, o en texto suelto.
 */
public class ReportBuilder implements Iterable<String> {
  
  /**
   * Pending "title: value" pairs, each a two-element String array. They become lines only in
   * flushEntries, so one alignment width covers the whole batch.
   */
  private ObjectList entries = new ObjectList();
  
  private ObjectList lines = new ObjectList();

  /** Añade entrada a la cabecera. */
  public void addEntry(String title, Object value) {
    // A null value drops the whole entry, title included.
    if (value == null) {
      return;
    }
    entries.add(new String[] { title, TextUtil.toText(value) });
  }

  /** Añade entrada de "from : to" a la cabecera 
   * Si "from" es nulo, no hay nada que añadir. */
  public void addRangeEntry(String title, Object from, Object to) {
    // Only a null "from" skips the entry. A null "to" is still rendered through TextUtil.toText.
    if (from == null) {
      return;
    }
    addEntry(title, TextUtil.toText(from) + " : " + TextUtil.toText(to));
  }

  public void addDateRange(String title, Object from, Object to) {
    // With both ends the text reads "desde X  hasta Y". With only one end, only that half is
    // written.
    if (from == null && to == null) {
      return;
    }
    StringBuilder buf= new StringBuilder();
    if (from != null) {
      buf.append("desde  ");
      buf.append(TextUtil.toText(from));
    }
    if (to != null) {
      if (from != null) {
        buf.append("  ");
      }
      buf.append("hasta  ");
      buf.append(TextUtil.toText(to));
    }
    addEntry(title, buf);
  }

  /** Añade una entrada con la clasificación y los tipos. */
  public void addTypes(boolean include, final XArray types) {
    addTypesNamed(include, types, null);
  }

  /** Añade una entrada con la clasificación y los tipos. */
  public void addTypesNamed(boolean include, final XArray types, String typeName) {
    if (types == null || types.isEmpty()) {
      return;
    }
    // Flushing before and after puts the type entries in their own aligned block, so they don't
    // share a title width with the entries around them.
    flushEntries();
    String clss= include ? "todos los tipos" : "alguno de los tipos";
    StringBuilder buf= new StringBuilder();
    for (int ii= 0; ii < types.size(); ++ii) {
      if (ii > 0) {
        buf.append(", ");
      }
      buf.append(types.get(ii));
    }
    if (typeName == null) {
      addEntry("Clasificación", clss);
      addEntry("Tipos", buf);
    }
    else {
      addEntry("Clasificación de " + typeName, clss);
      addEntry("Tipos de " + typeName, buf);
    }
    flushEntries();
  }

  /** Añade una entrada con la clasificación y los nombres asociados. */
  public void addTypeNames(boolean include, final XArray typeNames, String inclusionLabel, String exclusionLabel) {
    if (typeNames == null || typeNames.isEmpty()) {
      return;
    }
    String label= include ? inclusionLabel : exclusionLabel;
    StringBuilder buf= new StringBuilder();
    for (Object value: typeNames) {
      if (buf.length() > 0) {
        buf.append(", ");
      }
      buf.append(TextUtil.toText(value));
    }
    addEntry(label, buf);
  }

  /** Devuelve el número de líneas de cabecera. */
  public int count() {
    flushEntries();
    return lines.size();
  }

  /** Indica si no hay líneas en la cabecera. */
  public boolean isEmpty2() {
    return count() == 0;
  }

  public void closeSection() {
    flushEntries();
    // A blank line is added only when the last line is not already blank, so repeated calls never
    // stack blank lines.
    if (!lines.isEmpty() && !((String) lines.last()).isEmpty()) {
      lines.add("");
    }
  }

  /** Añade una línea en blanco, la "SELECCIÓN:" y otra línea en blanco. */
  public void addSelectionHeader() {
    // isEmpty2 flushes pending entries, so the selection header always goes after them.
    if (isEmpty2()) {
      return;
    }
    lines.append("");
    lines.append("SELECCIÓN:");
    lines.append("");
  }

  /** Devuelve la última línea de la cabecera. */
  public String getLastLine() {
    return (String) lines.top();
  }

  /**
   * Pending entries are flushed first so iteration sees every line.
   */
  @Override public Iterator<String> iterator() {
    flushEntries();
    return lines.iterator();
  }

  /** Vuelca las entradas, alineadas por el título, a la lista de líneas. */
  public void flushEntries() {
    if (entries.isEmpty()) {
      return;
    }
    if (!lines.isEmpty() && !((String) lines.last()).isEmpty()) {
      lines.add("");
    }
    // Width of the longest title; shorter titles are left-padded so the colons line up. With
    // titles "Tipos" and "Clasificación" (13 chars), "Tipos" gets 8 leading spaces.
    int lftWidth= 0;
    for (String[] entry: (Iterable<String[]>) entries) {
      assert entry.length == 2;
      if (lftWidth < entry[0].length()) {
        lftWidth= entry[0].length();
      }
    }
    StringBuilder buf= new StringBuilder(lftWidth);
    for (String[] entry: (Iterable<String[]>) entries) {
      assert entry.length == 2;
      buf.setLength(0);
      int nn= entry[0].length();
      for (int ii= nn; ii < lftWidth; ++ii) {
        buf.append(' ');
      }
      buf.append(entry[0]);
      // An empty title gets three spaces instead of ":  ", so untitled text still starts in the
      // value column.
      buf.append(nn == 0 ? "   " : ":  ");
      buf.append(entry[1]);
      lines.add(buf.toString());
    }
    entries.clear();
  }

  public void addSelection(Selection sel) {
    addTypes(sel.getInclude().booleanValue(), sel.getTypes());
  }

  public void addSelectionNamed(Selection sel, String typeName) {
    addTypesNamed(sel.getInclude().booleanValue(), sel.getTypes(), typeName);
  }

  public void addInclusionExclusion(Selection sel, String typeName) {
    addTypeNames(sel.getInclude().booleanValue(), sel.getTypes(), "Incluir " + typeName, "Excluir " + typeName);
  }

}
