/*
 * Walks an IntBitSet in order, negative keys first, by holding the coming key in key2 and asking
 * findNext for the one after it; the walk ends when findNext returns no larger key.
 */
package lib.util;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

class IntSetIterator implements PrimitiveIterator.OfInt {

    IntSetIterator(IntBitSet set) {
        this.set = set;
        hasMore = true;
        key = Integer.MAX_VALUE;
        key2 = set.findFirst(true);
        // A positive result can only be MAX_VALUE, meaning there are no negative keys, so the walk
        // starts over from slot 0, where MIN_VALUE means the set is empty.
        if (key2 > 0) {
            key2 = set.findFirst(false);
            hasMore = (key2 >= 0);
        }
    }

    public boolean hasNext() {
        return hasMore;
    }

    public int nextInt() {
        if (!hasMore) throw new NoSuchElementException();
        key = key2;
        key2 = set.findNext(key);
        hasMore = (key < key2);
        return key;
    }

    public void remove() {
        assert(key <= key2);
        if (!set.remove(key)) throw new NoSuchElementException();
    }

    private final IntBitSet set;
    private boolean hasMore;
    private int key;
    private int key2;
}
