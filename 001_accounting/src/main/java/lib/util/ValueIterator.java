/*
 * Walks an IntObjectMap in key order, negative keys first, and returns values; the coming key and
 * its value are fetched one step ahead into key2 and valueHolder.
 */
package lib.util;

import java.util.Iterator;

class ValueIterator implements Iterator {

    ValueIterator(IntObjectMap map) {
        this.map = map;
        hasMore = !map.isEmpty();
        valueHolder = new Object[1];
        key = Integer.MAX_VALUE;
        key2 = map.findFirst(true, valueHolder);
    }

    public boolean hasNext() {
        return hasMore;
    }

    public Object next() {
        key = key2;
        Object value = valueHolder[0];
        key2 = map.findNext(key, valueHolder);
        // findNext returns the same key when nothing follows, which ends the walk.
        hasMore = (key < key2);
        // Turns the map's marker for a stored null back into null.
        return (value == IntObjectMap.sentinel()) ? null : value;
    }

    public void remove() {
        assert(key <= key2);
        map.remove(key);
    }

    private final IntObjectMap map;
    private boolean hasMore;
    private int key;
    private int key2;
    private Object[] valueHolder;
}
