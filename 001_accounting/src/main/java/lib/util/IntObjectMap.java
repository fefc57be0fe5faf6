/*
 * Maps int keys to objects through an eight-level trie of 16-slot Object arrays, one level per
 * 4-bit nibble from the top, with the values at the last level. A null slot means no entry, and a
 * stored null is kept as nullMarker so it differs from absence. put and get skip the upper levels
 * when the key's 4096-key range is cached, and remove prunes emptied arrays. findFirst and
 * findNext walk keys in order for ValueIterator and pass values back through a one-element holder.
 */
package lib.util;

import java.util.Arrays;
import java.util.Iterator;

public final class IntObjectMap<V> {

    /**
     * Indexed by key >>> 28, so slots 8..15 hold negative keys.
     */
    private final Object[] root = new Object[16];
    private Object[] leafCache;
    /**
     * -1 never equals a blockKey, whose low 12 bits are zero, so -1 means nothing is cached.
     */
    private int cachedKey = -1;
    private int size;

    /**
     * Counts a new entry only when the slot was empty. It returns the old value with the marker
     * turned back into null, so null comes back both for a new key and for a replaced null.
     * Example: key 0x1234 uses slots 0,0,0,0,1,2,3 and leaf index 4.
     */
    public V put(int key, V value) {
        int key2 = blockKey(key);
        final Object[] leafList;
        if (cachedKey == key2) {
            leafList = leafCache;
        } else {
            Object[] l1 = childOrCreate(root, key, 28);
            Object[] l2 = childOrCreate(l1, key, 24);
            Object[] l3 = childOrCreate(l2, key, 20);
            Object[] l4 = childOrCreate(l3, key, 16);
            leafList = childOrCreate(l4, key, 12);
            cachedKey = key2;
            leafCache = leafList;
        }
        Object[] list = childOrCreate(childOrCreate(leafList, key, 8), key, 4);
        int k = lowNibble(key);
        Object old = list[k];
        list[k] = (value == null) ? nullMarker : value;
        if (old == null) size++;
        return (old == nullMarker) ? null : (V)old;
    }

    /**
     * Creates nothing: a missing level returns null, which callers cannot tell apart from a stored
     * null.
     */
    public V get(int key) {
        int key2 = blockKey(key);
        final Object[] leafList;
        if (cachedKey == key2) {
            leafList = leafCache;
        } else {
            Object[] l1 = childOrNull(root, key, 28); 
            if (l1 == null) return null;
            Object[] l2 = childOrNull(l1, key, 24); 
            if (l2 == null) return null;
            Object[] l3 = childOrNull(l2, key, 20); 
            if (l3 == null) return null;
            Object[] l4 = childOrNull(l3, key, 16); 
            if (l4 == null) return null;
            leafList = childOrNull(l4, key, 12); 
            if (leafList == null) return null;
            cachedKey = key2;
            leafCache = leafList;
        }
        Object[] list = childOrNull(leafList, key, 8); 
        if (list == null) return null;
        list = childOrNull(list, key, 4); 
        if (list == null) return null;
        Object value = list[lowNibble(key)];
        return (value == nullMarker) ? null : (V)value;
    }

    /**
     * Walks from the root without the cache, clears the value, then unlinks each array left empty,
     * bottom up, until one still holds something. The root is kept even when empty.
     */
    public V remove(int key) {
       Object[] l1 = (Object[])
            (root[slot(key, 28)]);
        if (l1 == null) return null;
        Object[] l2 = (Object[])
            (l1[slot(key, 24)]);
        if (l2 == null) return null;
        Object[] l3 = (Object[])
            (l2[slot(key, 20)]);
        if (l3 == null) return null;
        Object[] l4 = (Object[])
            (l3[slot(key, 16)]);
        if (l4 == null) return null;
        Object[] list = (Object[])
            (l4[slot(key, 12)]);
        if (list == null) return null;
        Object[] list2 = (Object[])
            (list[slot(key, 8)]);
        if (list2 == null) return null;
        Object[] list3 = (Object[])
            list2[slot(key, 4)];
        if (list3 == null) return null;
        int k = lowNibble(key);
        Object value = list3[k];
        if (value == null) return null;
        if (value == nullMarker) value = null;
        list3[k] = null;
        size--;
        if (hasEntries(list3)) return (V) value;
        list2[slot(key, 4)] = null;
        if (hasEntries(list2)) return (V) value;
        list[slot(key, 8)] = null;
        if (hasEntries(list)) return (V) value;
        l4[slot(key, 12)] = null;
        // The array reached at shift 12, which the cache may name, has just been unlinked.
        cachedKey = -1;
        leafCache = null;
        if (hasEntries(l4)) return (V) value;
        l3[slot(key, 16)] = null;
        if (hasEntries(l3)) return (V) value;
        l2[slot(key, 20)] = null;
        if (hasEntries(l2)) return (V) value;
        l1[slot(key, 24)] = null;
        if (hasEntries(l1)) return (V) value;
        root[slot(key, 28)] = null;
        return (V) value;
    }

    public boolean isEmpty() {
        return (size == 0);
    }

    public int size() {
        return size;
    }

    /**
     * Clearing the low 12 bits names the 4096-key range served by one shift-8 array.
     */
    private int blockKey(int key) {
        return key & ~ 0xfff;
    }

    private Object[] childOrCreate(Object[] list, int key, int shift) {
        int _slot = slot(key, shift);
        Object[] child = (Object[])list[_slot];
        return (child == null)
                ? (Object[]) (list[_slot] = new Object[16])
                : child;
    }

    private Object[] childOrNull(Object[] list, int key, int shift) {
        int _slot = slot(key, shift);
        return (Object[])list[_slot];
    }

    private int slot(int key, int shift) {
        return lowNibble(key >>> shift);
    }

    private int lowNibble(int key) {
        return key & (16 - 1);
    }

    /**
     * Decides whether an array can be unlinked by scanning all of its slots.
     */
    private boolean hasEntries(Object[] list) {
        for (Object obj : list) {
            if (obj != null) return true;
        }
        return false;
    }

   private int indexOfNonNull(Object[] list, int firstIndex) {
        for (int i = firstIndex; i < list.length; ++i) {
            if (list[i] != null) return i;
        }
        return -1;
    }

    /**
     * The returned Iterable hands out a ValueIterator, the same as iterator(), so it yields
     * values.
     */
    public Iterable keys() {
        return () -> iterator();
    }

    public Iterator iterator() {
        return new ValueIterator(this);
    }

    /**
     * Emptying the root drops the whole tree, and with size 0 there is nothing to drop.
     */
    public void clear() {
        if (size != 0) {
            Arrays.fill(root, null);
            size = 0;
            cachedKey = -1;
            leafCache = null;
        }
    }

    /**
     * Returns the smallest key and, when holder is given, puts its raw stored value in it, marker
     * included. Backwards starts at root slot 8 to find the smallest negative key and falls back
     * to slot 0 when there is none. An empty map gives MIN_VALUE.
     */
    int findFirst(boolean backwards, Object[] holder) {
        cachedKey = -1;
        leafCache = null;
        int ki = 0;
        Object[] list = root;

        int i = indexOfNonNull(list, backwards ? 8 : 0);
        if (i < 0) {
            if (backwards) i = indexOfNonNull(list, 0);
            if (i < 0) return Integer.MIN_VALUE;
        }

        for (int li = 28; li >= 4; li -= 4) {
            ki |= (i << li);
            list = (Object[])list[i];
            i = indexOfNonNull(list, 0);
            assert(i >= 0);
            // At li 12 the array entered is the one put and get cache, and ki holds its blockKey.
            if (li == 12) {
                cachedKey = ki;
                leafCache = list;
            }
        }

        if (holder != null) {
            assert(holder.length == 1);
            holder[0] = list[i];
        }
        return (ki | i);
    }

    /**
     * Returns the next key above prev and sets holder to its value, or returns prev when none
     * remains. A result not above prev is rejected, which also covers prev + 1 wrapping to
     * MIN_VALUE. A negative prev with no negatives left wraps to findFirst(false).
     */
    int findNext(int prev, Object[] holder) {
        int key = prev + 1;
        if (cachedKey == blockKey(key)) {
            int key2 = cachedKey | findIn(key, holder, leafCache, 8);
            if (prev < key2) return key2;
        }

        cachedKey = -1;
        leafCache = null;
        int key2 = findIn(key, holder, root, 28);
        if (prev < key2) {
            cachedKey = blockKey(key2);
            return key2;
        }
        if (prev >= 0) return prev;
        assert(prev < 0);
        int first = findFirst(false, holder);
        return (prev < first) ? first : prev;
    }

    /**
     * Returns the low bits of the first key at or after key under list, or MIN_VALUE. A failed
     * search in key's own slot is retried once in the next nonempty slot from 0, which cannot fail
     * because linked arrays are never empty.
     */
    private int findIn(int key, Object[] holder, Object[] list, int li) {
        if (li == 0) {
            int i = indexOfNonNull(list, lowNibble(key));
            if (i < 0) return Integer.MIN_VALUE;
            if (holder != null) {
                assert(holder.length == 1);
                holder[0] = list[i];
            }
            return i;
        }

        int slot = slot(key, li);
        int i = indexOfNonNull(list, slot);
        if (i < 0) return Integer.MIN_VALUE;
        
        int i2 = (slot < i) ? 0 : key;
        i2 = findIn(i2, holder, (Object[])list[i], li - 4);
        // Partial keys from lower levels are below 1 << 28, so only MIN_VALUE is negative here.
        if (i2 < 0) {
            i = indexOfNonNull(list, i + 1);
            if (i < 0) return Integer.MIN_VALUE;
            i2 = findIn(0, holder, (Object[])list[i], li - 4);
            if (i2 == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        }
        // Records the shift-8 array on the way so that findNext can cache its range.
        if (li == 12) leafCache = (Object[])list[i];
        return (i2 | (i << li));
    }

    /**
     * Lets ValueIterator turn stored nulls back into null.
     */
    static Object sentinel() {
        return nullMarker;
    }

    private static final Object nullMarker = new Object();
}
