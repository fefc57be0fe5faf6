/*
 * Walks an IntList from index 0 and keeps in hasMore whether elements remain, recomputing it
 * against the list's current size after each read.
 */
package lib.util;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

class IntListIterator implements PrimitiveIterator.OfInt {
    final IntList list;
    private int index;
    private boolean hasMore;

    IntListIterator (IntList list)
    {
        this.list = list;
        // An empty list starts exhausted.
        this.hasMore = !list.isEmpty();
        this.index = 0;
    }

    @Override
    public boolean hasNext() {return hasMore;}

    @Override
    public int nextInt()
    {
        if (!hasMore) throw new NoSuchElementException();
        Integer i = list.get (index++);
        hasMore = index < list.size;
        return i;
    }
}
