package accounting;

import java.io.IOException;
import java.util.HashMap;

/**
Representa una entrada de índice: los valores de las columnas del índice y,
si hace falta, el RowId de la fila.
*/

@SuppressWarnings("serial")
public final class IndexEntry extends Tuple implements Comparable{
  private int rowId; //en: index rowid //:rowid del índice

//en: 0: entry can still be changed, 1: frozen, any other value: frozen with cached hash code
//:0: la entrada aún se puede cambiar, 1: congelada, otro valor: congelada con código hash guardado
  private int state;

//en: Create a new, still changeable index entry.
//param indexLayout the layout to be used
//:Crear una nueva entrada de índice que aún se puede cambiar
//param indexLayout el esquema a usar
  public IndexEntry(IndexSchema indexLayout) {
    super(indexLayout);
  }

//en: Create a new frozen index entry (cannot change fields)
//param original the unfrozen entry with the fields and Row ID to copy
  //:Crear un nuevo Índice, una entrada congelada (no se pueden cambiar sus columnas)
//param original la entrada no congelada con la(s) columna(s) y el RowId a copiar
  public IndexEntry(IndexEntry original) {
    super(original);
    assert original.state == 0;
    rowId = original.rowId;
    state = 1;
  }

//en: Create a new frozen Index Entry with the values in source and Row ID 0.
//param indexLayout the layout to be used
//@param source the source RowWriter from where to get the values (a row in a table)
//:Crear un nuevo Registro de un índice congelado con los valores de source y RowId 0.
//param indexLayout  el esquema para usar
//@param source el RowWriter fuente desde donde obtener los valores (una fila en una tabla)
  public IndexEntry(IndexSchema indexLayout, RowWriter source) {
    this (indexLayout, 0, source);
  }

//en: Create a new frozen Index Entry containing the values in source
//param indexLayout the layout to be used
//@param rowId to modify
//@param source the source RowWriter from where to get the values (a row in a table)
//:Crear un nuevo Registro de un índice congelado que contiene todos los valores de la fila
//que correspondan al indexLayout
//param indexLayout el esquema para usar
//@param rowId del índice para modificar
//@param source el RowWriter fuente desde donde se obtienen los valores (una fila en una tabla)
  public IndexEntry(IndexSchema indexLayout, int rowId, RowWriter source) {
    super(indexLayout, false);
    this.rowId = rowId;
    int n = indexLayout.columnCount();
    for (int i = 0; i < n; i++)
      setValue(i, source.getValue(indexLayout.columnPosition(i)));
    state = 1;
  }

//en: Create a new frozen Index Entry; the values are taken from source
//at the column positions given by layout2.
//:Crear un nuevo Registro de un índice congelado; los valores se toman de source
//en las posiciones de columna que indica layout2.
  public IndexEntry(IndexSchema indexLayout, RowWriter source, IndexSchema layout2) {
    super(indexLayout, false);
    int n = indexLayout.columnCount();
    for (int i = 0; i < n; i++)
      setValue(i, source.getValue(layout2.columnPosition(i)));
    state = 1;
  }

//en: Reads an IndexEntry from a RecordReader.
//param indexLayout the layout to be used
//@param source RecordReader; used for BTreeNode
//@param containsRowID true in case the source reader also provides a rowid
  //:Lee una IndexEntry desde un RecordReader.
//@param source El recordreader usado para BTreeNode
//@param containsRowID en caso True el RecordReader también proporciona un rowid
  public IndexEntry(IndexSchema indexLayout, RecordReader source, boolean containsRowID) throws IOException {
    super(indexLayout, source);
    if (containsRowID || !indexLayout.isUnique())
      rowId = source.readInt();
    state = 1;
  }

//en: Creates a new IndexEntry with the filled fields in the HashMap, 
//then this IndexEntry is used as a key to search a rowid in an index.
//param indexLayout the layout of this IndexEntry
//param uData The userdata, that it contains the fields and values that we will try to find
//:Crea una nueva IndexEntry con los campos llenos HashMap, 
//aquí se utilizará IndexEntry como una clave para buscar un rowid en un índice.
//param indexLayout esquema de este IndexEntry
//param uData La userdata, que contiene los campos y valores que tratará de encontrar
  public IndexEntry(IndexSchema indexLayout, HashMap uData) {
    super(indexLayout, false);
    int fields = indexLayout.columnCount();
    int forKey = uData.size();
    if (fields < forKey)
      throw new AssertionError("La tabla hash no define las primeras columnas del índice.");
    for (int i = 0; i < forKey; i++){
      String fName = indexLayout.columnName(i);
      if (uData.containsKey(fName))
        setValue(i, uData.get(fName));
      else
        throw new AssertionError("La tabla hash no define las primeras columnas del índice.");
    }
    /**las columnas restantes se llenan con null (ascendentes) o NullValue (descendentes)**/
    for (int i = forKey; i < fields; i++){
      setValue(i, indexLayout.getColumn(i).isAscending() ? null : NullValue.INSTANCE);
    }
    state = 1;
  } 
   
//en: Create new copy of the second parameter, filling with NullValue
// the missing values of descending columns added (projected)
//:Crear una nueva copia del segundo parámetro, rellenando con NullValue
//los valores faltantes de las columnas descendentes añadidas (proyectadas)
  public IndexEntry(IndexSchema intoLayout, IndexEntry original) {
    super(intoLayout, original);
    int columnCount1 = intoLayout.columnCount(), columnCount2 = original.columnCount();
    for (int i = Math.min(columnCount1, columnCount2); i < columnCount1; i++)
      if (!intoLayout.getColumn(i).isAscending())
        setValue(i, NullValue.INSTANCE);
    state = 1;
  }

//en: Store index entry (fields, and Rowid if required) in the writer.
//param w writer
//param alwaysRowId true if the writer always need this Row ID
  //:Almacenar index entry (campos y RowId si es necesario) en el writer.
//param w writer, entrada de escritura
//param alwaysRowId true si el writer siempre necesita este RowID
public void writeTo(RecordWriter w, boolean alwaysRowId) throws IOException {
    assert state != 0;
    super.writeFields(w);
    if (alwaysRowId || !getLayout().isUnique())
      w.writeInt(rowId);
  }

//@return columnCount
  public int columnCount() {
    return getSchema().columnCount();
  }

//at position indexed at col, stores value
//param col position (first column starts at zero)
//param value the value to be added that corresponds to this column
//:En la posición indexada en col, almacena valores
//param col la posición (empieza en cero, para la primera columna)
//param valor valor a agregar que corresponde a esta columna
  @Override
  public void setValue(int col, Object value) {
    assert state == 0;
    super.setValue(col, value);
  }

//en: Bulk copy from a specific columnnumber to another column number. 
//The numbering starts from 0 (first column) and goes up to allColumnCount
//param writer source; copy columns from writer into this entry.
//param fromColumn first column to copy.
  //:Copia a granel desde la columna especificada en la tabla de otra columna.
//La numeración comienza en 0 (primera columna) y va hasta allColumnCount.
//param escritor fuente; copia de las columnas desde el escritor en esta entrada.
//param fromColumn primera columna de copiar.
  @Override
  public void copyFrom(Tuple writer, int fromColumn) {
    assert state == 0;
    super.copyFrom(writer, fromColumn);
  }

//en: Gets the name corresponding to given column
//param columnNumber index number for this column or key
//@return name of the column
  //:Obtiene el nombre de acuerdo a la columna asignada
//param columnNumber El número de índice para esta columna o clave
//@return Nombre de la columna
  public String columnName(int columnNumber) {
    IndexSchema layout = getLayout();
    return layout.columnName(columnNumber);
  }

//en:  Gets the position in the table of the given column
//param columnNumber index number for this column
//@return the table position of the given column
  //:Obtiene la posición en la tabla de la columna asignada
//param columnNumber index number para esta columna
//@return la posición en la tabla de la columna determinada
  public int columnSpec(int columnNumber) {
    IndexSchema layout = getLayout();
    return layout.columnPosition(columnNumber);
  }

//en: are these two rows the same?  Used to avoid writing
//duplicate index entries.
//@param other index entry to be compared
//@return true if all columns of other match
//:¿Son estas dos filas iguales? Se utiliza para evitar la duplicidad de entradas de índice
//@param other El índice entry para comparar
//@return true si todas las columnas de other coinciden
  public boolean matchesAll(IndexEntry other) {
    return matchesPrefix(other, other.columnCount());
  }

//en: true if the first keyColumnCount columns match
//:true si las primeras keyColumnCount columnas coinciden
  public boolean matchesPrefix(IndexEntry other, int keyColumnCount) {
    for (int i = 0; i < keyColumnCount; i++)
      if (!matchesColumn(other, i))
        return false;
    return true;
  }

//@return true in case the IndexEntry has the same values in the fields. 
  //@param source source row from where we want to compare the corresponding values.
  //:true en caso de la IndexEntry tiene los mismos valores en los campos.
//param source origen con filas desde donde queremos comparar los valores correspondientes.
  public boolean matchesValues(RowWriter source) {
    IndexSchema layout = getLayout();
    int n = layout.columnCount();
    for (int i = 0; i < n; i++)
      if (!matchesValue(i, source.getValue(layout.columnPosition(i))))
        return false;
    return true;
  }

//en: comparing, descending columns invert the result; the rowID is only used to break ties
//when all the columns are equal and the index is not unique
//param other the IndexEntry to be compared
//@return 0 = same, < 0 this is smaller, > 0 this is larger.
  /**
Al comparar, las columnas descendentes invierten el resultado; el RowID sólo se usa para
romper empates cuando todas las columnas son iguales y el índice no es único
//param other el IndexEntry a comparar
//@return 0 = igual, < 0 this es más pequeño, > 0 this es más grande.
  **/
  public int compareKey(IndexEntry other) {
    if(this == other)
      return 0;
    IndexSchema layout = getLayout();
    assert layout == other.getLayout();
    int n = layout.columnCount();
    for (int diff, i = 0; i < n; i++)
      if ((diff = compareColumn(other, i)) != 0)
        return layout.getColumn(i).isAscending() ? diff : -diff;
    return layout.isUnique() ? 0 : Integer.compare(rowId, other.rowId);
  }

//en;
//@param other
//@return equals
  //:
//@param other
//@return  igual
  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof IndexEntry))
      return false;
    IndexEntry ie = (IndexEntry) other; 
    return getSchema() == ie.getSchema() && compareKey(ie) == 0;
  }

//@return hashCode, cached in state. 0 and 1 are state values, so they become -1.
  //:
// @return hashCode, guardado en state. 0 y 1 son valores de state, por eso se usan como -1.
  @Override
  public int hashCode()
  {
    if (state == 0 || state == 1) {
      state = super.hashCode(); // Tuple hashCode == 1 or 0 (if they are, use -1)
      if (state == 0 || state == 1)
        state = -1;
    }
    return state;
  }

public void freeze() {
  assert state == 0;
  state = 1;
}

public boolean isFrozen(){
  return state != 0;
}

//@param rowId
  public void setRowId(int rowId) {
    assert state == 0;
    this.rowId = rowId;
  }

//@return rowid
  public int getRowId() {
    return rowId;
  }

//@return key column count of the layout
  public int keyColumnCount() {
    return getLayout().keyColumnCount();
  }
  
//@return layout
  public IndexSchema getLayout() {
    return (IndexSchema) getSchema();
  }

  //@return the compact representation of the columns
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(int i = 0, allColumnCount = getSchema().columnCount(); i < allColumnCount; i++) {
      sb.append(", ");
      sb.append(getValue(i));
    }
    String ret = sb.toString();
    return (ret.length() < 2) ? "" : ret.substring(2);
  }

//@param other
//@return compare on key
  @Override
  public int compareTo(Object other) {
    return compareKey((IndexEntry) other);
  }
}
