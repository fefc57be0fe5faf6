package accounting;

import java.io.IOException;

import lib.util.Sizes;

/**
* Un nodo de un árbol B+ de índice.
*
* Nodos internos (índice)
 * entradas: count entradas de índice
 * punteros: count + 1 páginas hijas
 *
* Hojas
 * entradas: count entradas de índice, cada una con su RowId <BR>
 * NextPage: siguiente página hoja
*/
public final class BTreeNode {
  /**
   * Only the first count slots are live. They are kept in ascending compareKey order, and search,
   * every insert and every split rely on that order. Slots past count may still hold stale
   * references.
   */
  private final IndexEntry[] entries;

  /**
   * For internal nodes, pointers[i] is the child left of entries[i] and pointers[count] is the
   * rightmost child, so count + 1 slots are live.
   */
  private final int pointers[]; //en: pointers to children. null for leaves //:indicadores de sus hijos. Si null, es nodo-hoja.
  private int count; //en: number of entries in node //:número de inputs en este nodo
  private int nextPage; //en: next page if leaf //:siguiente página si es hoja

//crear nuevo nodo
//@param capacity maximum number of entries in this node
//@param isLeaf true in case this node is a leaf node
//@param numberOfEntries initial number of entries of this node
  //crear un nuevo nodo
//@param capacity número máximo de entradas en este nodo
//@param isLeaf true en caso de que este nodo es un nodo hoja
//@param numberOfEntries número inicial de entradas de este nodo
public BTreeNode(IndexSchema layout, int capacity, boolean isLeaf, int numberOfEntries) {
   entries = new IndexEntry[capacity];
   count = numberOfEntries;
   // One extra slot, because an internal node with capacity entries has capacity + 1 children. The
   // entry slots start as null even when numberOfEntries is above zero, so the caller must fill
   // them.
   pointers = isLeaf ? null : new int[capacity + 1]; //:indicadores a nodos hijos
}

//en: Reads a node from pageReader. A count <= 0 marks a leaf.
//param layout
//param leafcapacity capacity when the node is a leaf
//param nodecapacity capacity when the node is internal
//param pageReader
//throws IOException
  //:Lee un nodo desde pageReader. Un count <= 0 indica una hoja.
//param leafcapacity capacidad si el nodo es hoja
//param nodecapacity capacidad si el nodo es interno
public BTreeNode(IndexSchema layout, int leafcapacity, int nodecapacity, RecordReader pageReader) throws IOException {
   // The sign of the stored short marks the node type, so a stored 0 always reads as a leaf. An
   // internal node must hold at least one entry when written to read back as internal.
   count = pageReader.readShort();
   boolean isLeaf = count <= 0;
   int size = (isLeaf) ? leafcapacity : nodecapacity;
   entries = new IndexEntry[size];
   if (isLeaf)
       count = -count; // leaves store the negated count
   // Field order (count, entries, then nextPage or pointers) must match writeTo exactly.
   for (int i = 0; i < count; i++)
       entries[i] = new IndexEntry(layout, pageReader, isLeaf); // leaf entries always carry their RowId
   if (isLeaf){
       pointers = null;
       nextPage = pageReader.readInt();
   } else {
   // internal nodes have one more pointer than entries
   pointers = new int[size + 1];
   // The array is sized for the full capacity, but only the count + 1 live pointers are on the
   // page.
   pageReader.readInts(pointers, count + 1); //leer todos los indicadores
   }
}
   
//write your contents on the page
//@param pageWriter the writer by which the contents should be written
//throws IOException
  public void writeTo(RecordWriter pageWriter) throws IOException {
    boolean isLeaf = this.isLeaf();
    // Mirror of the reading constructor: a value of zero or below means leaf.
    pageWriter.writeShort(isLeaf ? -count : count); //-- las hojas guardan el conteo negado

    for (int i = 0; i < count; i++)
      entries[i].writeTo(pageWriter, isLeaf); //las hojas siempre guardan el RowId
    if (isLeaf)
      pageWriter.writeInt(nextPage);
    else
      pageWriter.writeInts(pointers, count + 1); //guarda todos los indicadores
  }

  /**Calcula la capacidad de un nodo a partir del tamaño de página.
  * @param schema
  * @param pageSize
  * @param isLeaf true si el nodo es hoja
  * @return la capacidad de entradas del nodo
  */
  public static int capacityFor(IndexSchema schema, int pageSize, boolean isLeaf) {
    int nColumns = schema.columnCount();
    int rowSize = Sizes.rowOverhead(nColumns);
    for (int i = 0; i < nColumns; i++)
      rowSize = rowSize + schema.columnSize(i);
    // Page budget: a 2-byte count, then either a 4-byte NextPage (leaf) or one extra 4-byte
    // pointer (internal), plus rowSize bytes per entry.
    pageSize -= 2; // drop the 2 bytes that store the count
    if (isLeaf) {
      pageSize -= 4; // NextPage is needed in leaves
      rowSize += 4; // RowId of each leaf entry
    }
    else {
      // Internal entries are sized with a RowId only for non-unique indexes.
      if (!schema.isUnique())
        rowSize += 4; // RowId for non-leaves of non-unique indexes
      // Each internal entry is charged one 4-byte child pointer. The one pointer left over is
      // taken from pageSize below.
      rowSize += 4; // hay un puntero mas que tuplas
      pageSize -= 4; // The extra 4 bytes are for the extra pointer entry
    }
    return ((pageSize / rowSize) * 2);
  }

//@return true if this node holds as many entries as it can.
/*<P>@return true si el nodo tiene tantas entradas como puede.*/
  public boolean isFull() {
    // Leaf and internal nodes have different capacities, so fullness is measured against this
    // node's own array.
    return count == entries.length;
  }

//@return  Whether this node is empty, ie there are no keys.
/**@return  Si su contenido está vacío, es decir, no hay claves.*/
  public boolean isEmpty() {
        return count == 0;
  }

//@return true if this node is a leaf (it has no child pointers).
/**@return true si este nodo es una hoja (no tiene punteros a hijos).*/
  public boolean isLeaf() {
    return pointers == null;
  }

//Insert an IndexEntry in an internal node and its corresponding pointer to son.
//@param indexEntry the added indexEntry
//@param pointerToLeft the child pointer stored right after the added entry.
  //Inserte un índice de entrada en un nodo interno y su puntero correspondiente a un hijo.
//@param indexEntry el índice de entrada se añade
//@param pointerToLeft el puntero al hijo que se guarda justo después de la entrada añadida.
public void insertWithPointer(IndexEntry indexEntry, int pointerToLeft) {
   // Precondition: the node is not full. Nothing here checks for room, so a full node must go
   // through splitInternal instead.
   assert !isLeaf(); //has children
   // search returns -1 - position for an absent key. A key already present therefore gives a
   // negative entryPos and ends in CorruptIndexException, so duplicates are never inserted.
   int entryPos = -1 - search(indexEntry); // -- insert position for indexEntry
   int pointerPos = entryPos + 1;

   // At entryPos == count the entry is appended and nothing shifts. Example: count 3, entryPos 1
   // moves entries[1..2] to [2..3] and pointers[2..3] to [3..4], freeing pointers[2].
   if (entryPos < count) {
      if (entryPos < 0)
         throw new CorruptIndexException();
      int pointerPos2 = entryPos + 2;
      int sc = count - entryPos;
      System.arraycopy(entries, entryPos, entries, pointerPos, sc);
      System.arraycopy(pointers, pointerPos, pointers, pointerPos2, sc);
   }

   entries[entryPos] = indexEntry;
   // The new pointer sits right of the new entry, so it leads to keys at or above indexEntry.
   // pointers[entryPos] keeps its child.
   pointers[pointerPos] = pointerToLeft;
   ++count;
}

//Insert an indexEntry in a leaf node
//@param indexEntry principal keys which will be added.
/** Inserte un indexEntry en un nodo hoja
@param indexEntry principales llaves que va a ser añadidas*/
public void insertEntry(IndexEntry indexEntry) {
  assert isLeaf();
  // Same encoding as insertWithPointer: an equal key already present throws, and the node must not
  // be full.
  int entryPos = -1 - search(indexEntry);
  if (entryPos < count) {
    if (entryPos < 0)
      throw new CorruptIndexException();
    int sc = count - entryPos;
    System.arraycopy(entries, entryPos, entries, entryPos + 1, sc);
  }

  entries[entryPos] = indexEntry;
  ++count;
}

//Removes an entry from a leaf node
//param indexEntry the entry removed
//@return rowid from the indexEntry removed.
/** Quita una entrada de un nodo hoja
* param indexEntry la entrada se retiró
@return rowid de la entrada retirada; KeyNotFoundException si no se encuentra **/
public int removeEntry(IndexEntry indexEntry) {
  assert isLeaf();
  int i = search(indexEntry);
  // An absent key throws rather than returning a rowid.
  if (i < 0)
    throw new KeyNotFoundException();
  int retRowId = entries[i].getRowId();
  --count;
  // Removing the last live entry needs no shift. The vacated slot past count is left as it is.
  if (i < count)
    System.arraycopy(entries, i + 1, entries, i, count - i);
  return retRowId;
}

//Divide una hoja en dos y agrega la entrada.
//param nextNodeITE new next page of this leaf
//param sibling new node that stores the second half of the keys
//param indexEntry the key to insert
//@return the first key of sibling
  public IndexEntry splitLeaf(int nextNodeITE, BTreeNode sibling, IndexEntry indexEntry) {
      assert (isLeaf());
      // Example with count 4, mid 2: entryPos 0 leaves [new, e0, e1] here and [e2, e3] in the
      // sibling. entryPos 3 gives [e0, e1] and [e2, new, e3]. entryPos 2 gives [e0, e1] and [new,
      // e2, e3].
      int mid = count / 2;
      int entryPos = -1 - search(indexEntry);

      if (entryPos < mid) { //en la primera mitad
          // A negative entryPos (key already present) is always below mid, so this one check
          // covers duplicates for every branch.
          if (entryPos < 0)
              throw new CorruptIndexException();
          sibling.count = count - mid;
          // The second half must be copied out before the shift below, which overwrites slot mid.
          System.arraycopy(entries, mid, sibling.entries, 0, sibling.count); // copiar al hermano (segunda mitad)
          //desplazar las demás llaves del nodo en la primera mitad
          System.arraycopy(entries, entryPos, entries, entryPos + 1, mid - entryPos);
          entries[entryPos] = indexEntry;
          count = mid + 1;
      }
      else if (entryPos > mid) { //en la segunda mitad
          int nMovements = entryPos - mid;
          System.arraycopy(entries, mid, sibling.entries, 0, nMovements); //copiar al hermano lo que va antes de la entrada
          //copiar el resto al hermano, después de la entrada
          System.arraycopy(entries, entryPos, sibling.entries, nMovements + 1, count - entryPos);
          sibling.entries[nMovements] = indexEntry;
          sibling.count = count - mid + 1;
          count = mid;
      }
      else { // la entrada va al principio del hermano
          sibling.count = count - mid;
          System.arraycopy(entries, mid, sibling.entries, 1, sibling.count); // copiar la segunda mitad al hermano (desplazada 1)
          sibling.entries[0] = indexEntry;
          count = mid;
          ++sibling.count;
      }

      // The sibling is linked right after this leaf. It inherits the old NextPage, so nextNodeITE
      // must be the sibling's own page.
      sibling.nextPage = nextPage;
      nextPage = nextNodeITE;
      // Leaves keep the separator: it stays as the sibling's first key and a copy goes up. This
      // matches childPointerFor, which sends equal keys right.
      return sibling.entries[0];
  }

  //Splits an internal node and inserts indexEntry with its right pointer.
  //sibling: new node that stores the second half of the keys
  //@return the separation key that goes up to the parent.
  public IndexEntry splitInternal(BTreeNode sibling, IndexEntry indexEntry, int rightPage) {
      assert !isLeaf();
      // Unlike splitLeaf, the key that goes up leaves both nodes. In every branch this node ends
      // with mid entries and the sibling with count - mid.
      int mid = count / 2;
      int entryPos = -1 - search(indexEntry);
      IndexEntry separationKey;

      if (entryPos < mid) { // the entry goes into this node's first half
         if (entryPos < 0)
            throw new CorruptIndexException();
         // entries[mid - 1] goes up, which frees room for the new key. Example: count 4, entryPos
         // 0: e1 goes up, the sibling gets e2 and e3 with p2, p3, p4, and this node becomes p0 new
         // rightPage e0 p1.
         separationKey = entries[mid - 1];
         sibling.count = count - mid;
         System.arraycopy(entries, mid, sibling.entries, 0, sibling.count);
         System.arraycopy(pointers, mid, sibling.pointers, 0, sibling.count + 1);
         // Only entries[entryPos..mid-2] and pointers[entryPos+1..mid-1] shift. Slot mid - 1 is
         // free because its key went up.
         int entryPos2 = entryPos + 1;
         int d = mid - entryPos - 1;
         if (d > 0) { //keys within the 1st half are shifted
            System.arraycopy(entries, entryPos, entries, entryPos2, d);
            System.arraycopy(pointers, entryPos2, pointers, entryPos2 + 1, d);
         }
         count = mid;

         entries[entryPos] = indexEntry;
         pointers[entryPos2] = rightPage;
     } else if (entryPos > mid) { // the entry goes into the sibling
         // Example: count 4, mid 2, entryPos 3: e2 goes up and the sibling becomes p3 new
         // rightPage e3 p4.
         separationKey = entries[mid];
         int mid2 = mid + 1;
         int dAux = entryPos - mid;
         int d1 = dAux - 1;
         if (d1 > 0)
            System.arraycopy(entries, mid2, sibling.entries, 0, d1);
         System.arraycopy(pointers, mid2, sibling.pointers, 0, dAux);
         sibling.count = count - mid;
         sibling.entries[d1] = indexEntry;
         sibling.pointers[dAux] = rightPage;
     //half1
     count = mid;

         // second half
     int d2 = sibling.count - dAux;
     if (d2 > 0) {
        System.arraycopy(entries, entryPos, sibling.entries, dAux, d2);
        System.arraycopy(pointers, entryPos + 1, sibling.pointers, d1 + 2, d2);
     }
    } else { // case (mid insertion)
      assert (entryPos == mid);
         // A new key falling exactly at mid is itself the separator, and rightPage becomes the
         // sibling's leftmost child. This node keeps pointers[0..mid].
         separationKey = indexEntry; // the inserted entry goes up
         sibling.count = count - mid;
         System.arraycopy(entries, mid, sibling.entries, 0, sibling.count);
     System.arraycopy(pointers, mid + 1, sibling.pointers, 1, sibling.count);
         count = mid;
         sibling.pointers[0] = rightPage; //left side of the sibling, first pointer
      }
      return separationKey;
   }

  /**
  * Redistribute entries between two sibling children when one of them has less than half of its capacity,
  * or merge both into the left one when they fit in a single node.
  * Both parameters must be leaf nodes or both non-leaf nodes, not a mixture of both.
  * @param parentPos position in this node of the separation key between the children.
  * @param left left child.
  * @param right right child.
  * @return true in case there were changes in the children and in this node.
  */
  public boolean rebalanceWith(int parentPos, BTreeNode left, BTreeNode right) {
      boolean isLeaf = left.isLeaf();

      assert (isLeaf == right.isLeaf());
      // Callers pass the child at pointers[parentPos] as left and its neighbour as right. The
      // neighbour is the next child, or the previous one when parentPos == count.
      return isLeaf ? redistributeLeaves(parentPos, left, right) :
                      redistributeInternal(parentPos, left, right);
   }

  //returns true in case the leaves were merged or balanced
  //param parentPos: position of the separation key in this node.
  private boolean redistributeLeaves(int parentPos, BTreeNode left, BTreeNode right) {
      int halfCapacity = left.entries.length / 2;

      if (left.count >= halfCapacity && right.count >= halfCapacity)
          return false;

      // The rightmost child has no key at parentPos, so the pair is swapped and the key at
      // parentPos - 1 is used.
      if (count == parentPos) { // last position: swap the children
         BTreeNode aux = left;
         left = right;
         right = aux;
         --parentPos;
      }

      // Strict < keeps a free slot after the merge. Two under-half nodes always fit, so the
      // borrowing branches only take from a side holding at least half.
      if (left.count + right.count < left.entries.length) {
          // opción 1, poner lo de la derecha a la izquierda.
          System.arraycopy(right.entries, 0, left.entries, left.count, right.count);
          // The merged leaf takes over the right leaf's NextPage so the chain skips the emptied
          // node. right.count = 0 marks it empty.
          left.nextPage = right.nextPage;
          left.count += right.count;
          right.count = 0;
         // The parent drops the separator and the right child's pointer. Example: count 3 before,
         // parentPos 1: entries[2] moves to [1] and pointers[3] moves to [2].
         --count;
         if (parentPos < count) {
         int nextParentPos = parentPos + 1;
         int nextParentPos2 = parentPos + 2;
         int d = count - parentPos;
            System.arraycopy(entries, nextParentPos, entries, parentPos, d);
         System.arraycopy(pointers, nextParentPos2, pointers, nextParentPos, d);
         }
     } else if (left.count < halfCapacity) {
         // move the first key of the right side to the left side;
         // the next key of the right side becomes the separation key.
         left.entries[left.count] = right.entries[0];
         // The right node's new first key becomes the separator, keeping separator equal to the
         // right leaf's first key.
         entries[parentPos] = right.entries[1];
         --right.count;
         ++left.count;
      System.arraycopy(right.entries, 1, right.entries, 0, right.count);
     } else {
      // move the last key of the left side to the right side; it becomes the separation key.
      assert (right.count < halfCapacity);
         --left.count;
         System.arraycopy(right.entries, 0, right.entries, 1, right.count);
         right.entries[0] = left.entries[left.count];
         entries[parentPos] = left.entries[left.count];
         ++right.count;
      }

      return true;
  }

  //it can change the parameters (left and right brother) and itself.
  //@return true in case the children were merged or balanced.
  //param parentPos position of the separation key in this node
  //param left left child
  //param right right child
  private boolean redistributeInternal(int parentPos, BTreeNode left, BTreeNode right) {
      // This uses the parent's capacity, which relies on parent and children having the same
      // capacity.
      int halfCapacity = entries.length / 2;

      if (left.count >= halfCapacity && right.count >= halfCapacity)
          return false;

      if (count == parentPos) { // the brothers (left and right) are repositioned.
         BTreeNode aux = left;
         left = right;
         right = aux;
         --parentPos;
      }

      // The separator comes down, so the merged node holds left.count + 1 + right.count entries.
      // The strict < keeps that within capacity. Example: capacity 4, counts 1 and 2 merge into 4.
      if (left.count + right.count < entries.length) {
          // merge the right side into the left side
          left.entries[left.count] = entries[parentPos]; // the separation key comes down
          ++left.count;
          // After the increment, left.count is the slot past left's old last pointer, where
          // right's count + 1 pointers start.
          System.arraycopy(right.pointers, 0, left.pointers, left.count, right.count + 1);
          System.arraycopy(right.entries, 0, left.entries, left.count, right.count);
          left.count += right.count;
          right.count = 0;

          // updating the parent
          --count;
          if (parentPos < count) {
              int nextParentPos = parentPos + 1 ;
              int nextParentPos2 = parentPos + 2 ;
              int d = count - parentPos;
              System.arraycopy(entries, nextParentPos, entries, parentPos, d);
              System.arraycopy(pointers, nextParentPos2, pointers, nextParentPos, d);
          }
      } else if (left.count < halfCapacity) {
         // Rotation through the parent: the separator comes down to the left, right's first child
         // moves across, and right's first key goes up.
         left.entries[left.count] = entries[parentPos]; // take the key of the parent
      ++left.count;

         // Add the first child of the right side to the left
      left.pointers[left.count] = right.pointers[0];

         // the first key of the right side goes up to the parent
      entries[parentPos] = right.entries[0];
      // Pointers shift before right.count drops so that all count + 1 of them move.
      System.arraycopy(right.pointers, 1, right.pointers, 0, right.count);
      --right.count;
      System.arraycopy(right.entries, 1, right.entries, 0, right.count);
      } else {
         assert (right.count < halfCapacity);

      // make room at the beginning of the right side
         System.arraycopy(right.entries, 0, right.entries, 1, right.count);
      // The increment sits between the shifts: entries move count slots and pointers move count +
      // 1.
      ++right.count;
      System.arraycopy(right.pointers, 0, right.pointers, 1, right.count);
         // the last child of the left side becomes the first child of the right side
      right.pointers[0] = left.pointers[left.count];
      // After the decrement, left.count indexes left's last live key, which goes up. Its right
      // pointer has already moved.
      --left.count;

         // the parent key comes down to the right side, the last key of the left side goes up
         right.entries[0] = entries[parentPos];
         entries[parentPos] = left.entries[left.count];
     }

      return true;
  }

 //@return número de entradas en este nodo
  public int size() {
    return count;
  }

 //@param index position of the entry to replace
  public void setEntry(int index, IndexEntry indexEntry) {
    assert index < count;
    entries[index] = indexEntry;
  }

//@param index position of the entry
public IndexEntry getEntry(int index) {
   assert index < count;
   return entries[index];
}

//Binary search of an index entry in this node.
//@return <0: the entry doesn't exist in this node, its insertion position (encoded as -1 - position);
//>= 0: the position of the entry in this node.
  //:Búsqueda binaria de una entrada de índice en este nodo.
//@return <0: la entrada no existe en este nodo, su posición de inserción (codificada como -1 - posición);
//>= 0: la posición de la entrada en este nodo.
  public int search(IndexEntry indexEntry) {
    int first = 0;
    int last = count - 1;

    while (first <= last) {
        // This requires entries[0..count) to be sorted. An equal key returns at whichever matching
        // slot is probed first.
        int middle = (first + last) >> 1;
        int cmp = entries[middle].compareKey(indexEntry);
        if (cmp < 0)
            first = middle + 1;
        else if (cmp > 0)
            last = middle - 1;
        else
           return middle;
        }
    // first is the insertion position, so the result is at most -1 and never collides with a found
    // position. A result of -1 means insert at 0.
    return -1 - first;
}

//Search for the child pointer for an IndexEntry.
//@return child pointer for indexEntry
  //:Buscar el puntero al hijo para una entrada del índice
//@return puntero al hijo para la entrada
  public int childPointerFor(IndexEntry indexEntry) {
   int i = search(indexEntry);
// A key equal to entries[i] follows pointers[i + 1]. An absent key with insertion position p
// follows pointers[p].
return getPointer(i >= 0 ? i +1 : -i - 1);
}

//param investigationIndex position of the child pointer.
//@return the child pointer.
public int getPointer(int investigationIndex) {
   // There are count + 1 live pointers, hence <= rather than <.
   assert investigationIndex <= count;
   return pointers[investigationIndex];
}

//Set a child pointer
//param investigationIndex position of the child pointer.
//param where the child pointer
public void setPointer(int investigationIndex, int where) {
   assert investigationIndex <= count;
   pointers[investigationIndex] = where;
}

//@return next page of this leaf
public int getNextPage() {
   return nextPage;
}

  //@return compact representation of data contained in this node
  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    // Example: a leaf with keys a and b prints as L_a_b.
    ret.append(isLeaf() ? 'L' : 'i'); //L -> leaf, i -> internal
    for (int i = 0; i < count; i++) {
         ret.append("_" + entries[i]); 
    }
    ret.append('.');
    return ret.toString();
  }
}
