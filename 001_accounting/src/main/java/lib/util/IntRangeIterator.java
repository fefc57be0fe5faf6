/*
 * Iterates an IntRange by position, calling get(0) up to get(size() - 1), and throws
 * NoSuchElementException once the positions run out.
 */
package lib.util;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

class IntRangeIterator implements PrimitiveIterator.OfInt {

    IntRangeIterator(IntRange owner) {
        this.owner = owner;
        hasMore = !owner.isEmpty();
        pos = 0;
    }

    public boolean hasNext() {
        return hasMore;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        Integer next = owner.get(pos++);
        // hasMore is recomputed after each call from the owner's current size.
        hasMore = (pos < owner.size());
        return next;
    }

    private final IntRange owner;
    private boolean hasMore;
    private int pos;
}
