/*
 * Packs a trie into the int array: a 128-slot root at index 0, then 16-word blocks whose nonzero
 * entries hold the array index of a child block, down to words used as 32-bit masks. add and
 * remove split a key into its 7 top bits, five 4-bit groups and a 5-bit bit position. findFirst
 * and findNext walk the same trie in key order for IntSetIterator. Several methods share a cached
 * pointer to the block covering the current 8192-key range.
 */
package lib.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.PrimitiveIterator;

/**
 * Set of ints kept as a bit tree inside one int array.
 * Freed blocks go to a free list for reuse; the array itself never shrinks.
 */
public class IntBitSet implements Iterable {

    /**
     * Zeroes only words[0..nextFree), the part handed out since the allocator was last reset, and
     * the array keeps its length.
     */
    public void clear() {
        for (int i = 0; i < nextFree; i++) {
            words[i] = 0;
        }
        nextFree = 128; 
        freeHead = 0;
        size = 0;
        cachedKey = -1;
    }

    /**
     * Returns true only if the key was absent, and the top four levels are skipped when the key's
     * 8192-key range is the cached one. Example: key 100 takes slot 0 at every level down to shift
     * 9, word slot 100 >>> 5 = 3 and bit 100 & 31 = 4.
     */
    public boolean add(int key) {
        int key2 = blockKey(key);
        final int leaf;
        if (cachedKey == key2) {
            leaf = cachedWord;
        } else {
            // The root slot is key >>> 25, so negative keys fall in slots 64..127.
            int l1 = childOrCreate(/* mask: */ 128 - 1, /* mbase: */ 0, key, 25);
            int l2 = childOrCreate(16 - 1, l1, key, 21);
            int l3 = childOrCreate(16 - 1, l2, key, 17);
            leaf = childOrCreate(16 - 1, l3, key, 13);
            cachedKey = key2;
            cachedWord = leaf;
        }

        int leaf2 = childOrCreate(16 - 1, leaf, key, 9);
        int i = childIndex(16 - 1, leaf2, key, 5);
        int word = words[i];
        int bit = bitOf(key);
        boolean added = (bit & word) == 0;
        if (added) {
            words[i] = word | bit;
            size++;
        }
        return added;
    }

    /**
     * Creates nothing and returns false at the first empty link or clear bit. When a word becomes
     * 0, blocks are freed bottom up until releaseBlock finds data, and only a freed block's parent
     * link is zeroed, so no link ever points at an empty block.
     */
    public boolean remove(int key) {
        int i0 = childIndex(128 - 1, 0, key, 25);
        int l1 = words[i0];
        if (l1 == 0) return false;

        int i1 = childIndex(/* mask: */ 16 - 1, l1, key, 21);
        int l2 = words[i1];
        if (l2 == 0) return false; 

        int i2 = childIndex(16 - 1, l2, key, 17);
        int l3 = words[i2];
        if (l3 == 0) return false; 

        int i3 = childIndex(16 - 1, l3, key, 13);
        int leaf = words[i3];
        if (leaf == 0) return false;

        int i4 = childIndex(16 - 1, leaf, key, 9);
        int leaf2 = words[i4];
        if (leaf2 == 0) return false; 

        int i5 = childIndex(16 - 1, leaf2, key, 5);
        int word = words[i5];
        if (word == 0) return false;

        int bit = bitOf(key);
        if ((word & bit) == 0) return false;
        word &= ~ bit;
        words[i5] = word;
        size--;
        if (word != 0) return true; 

        if (releaseBlock(leaf2)) return true; 
        words[i4] = 0; 
        if (releaseBlock(leaf)) return true; 
        words[i3] = 0; 
        cachedKey = -1;
        if (releaseBlock(l3)) return true; 
        words[i2] = 0; 
        if (releaseBlock(l2)) return true; 
        words[i1] = 0; 
        if (releaseBlock(l1)) return true; 
        words[i0] = 0; 

        // With no keys left every block is free, so allocation restarts at 128; any stale
        // free-list link left in an old block is overwritten by allocBlock.
        if (size == 0) {
            nextFree = 128; 
            freeHead = 0;
        }
        return true; 
    }

    private int blockKey(int key) {
        return key & ~ 0x1fff;
    }

    /**
     * Index 0 can mean no child because it is the root, which is never anyone's child.
     */
    private int childOrCreate(int mask, int mbase, int key, int _shift) {
        int i = childIndex(mask, mbase, key, _shift);
        int i2 = words[i];
        return (i2 == 0)
            ? allocBlock(i)
            : i2;
    }

    private int childIndex(int mask, int mbase, int key, int _shift) {
        return mbase + slotAt(mask, key, _shift);
    }

    private int slotAt(int mask, int key, int _shift) {
        return maskBits(mask, (key >>> _shift));
    }

    private int maskBits(int mask, int key) {
        return (key & mask);
    }

    private int bitOf(int key) {
        return (1 << maskBits(31, key));
    }

    /**
     * Returns true and keeps the block if any of its 16 words is nonzero; otherwise it pushes the
     * block on the free list through its first word.
     */
    private boolean releaseBlock(int i) {
        for (int j = i + 16 - 1; j >= i; j--) {
            if (words[j] != 0) return true; 
        }
        words[i] = freeHead;
        freeHead = i;
        return false;
    }

    /**
     * The initial 208 words are the root plus five blocks, one full path. Only the first word is
     * zeroed because it may hold a free-list link; the other 15 are already zero, since only empty
     * blocks are freed.
     */
    private int allocBlock(int i) {
        int j;
        if (freeHead == 0) {
            j = nextFree;
            nextFree += 16;
            if (nextFree > words.length) {
                words = Arrays.copyOf(words, words.length * 2);
            }
        } else {
            j = freeHead;
            freeHead = words[j];
        }
        words[j] = 0;
        words[i] = j;
        return j;
    }

    /**
     * Takes the first nonzero slot at each level and the lowest set bit at the bottom. Backwards
     * starts at root slot 64, so it finds the smallest negative key. If nothing is found, it
     * returns MAX_VALUE when backwards and MIN_VALUE otherwise.
     */
    int findFirst(boolean backwards) {
        cachedKey = -1;
        int i2 = nextSlot(0, backwards ? 64 : 0);
        if (i2 < 0) return backwards ? Integer.MAX_VALUE : Integer.MIN_VALUE;

        int key2 = 0;
        int leaf2 = 0;
        for (int shift = 25; shift >= 5; shift -= 4) {
            key2 |= (i2 << shift);
            leaf2 = words[leaf2 + i2];
            i2 = (shift != 5) ? nextSlot(leaf2, 0) : trailingBitIndex(leaf2, 0);
            assert(i2 >= 0);
            if (shift == 13) {
                cachedKey = key2;
                cachedWord = leaf2;
            }
        }
        return (key2 | i2);
    }

    /**
     * Returns the next key above prev, or the first nonnegative key after the last negative one,
     * or prev itself when none remains. A result not above prev is rejected, which also covers
     * prev + 1 wrapping to MIN_VALUE.
     */
    final int findNext(int prev) {
        int key = prev + 1;
        if (cachedKey == blockKey(key)) {
            int key2 = cachedKey | findIn(16 - 1, key, cachedWord, 9);
            if (prev < key2) return key2;
        }

        cachedKey = -1;
        int key2 = findIn(128 - 1, key, 0, 25);
        if (prev < key2) {
            cachedKey = blockKey(key2);
            return key2;
        }
        // The negative keys are used up, so the search restarts from slot 0; if that finds only a
        // negative key, it is not above prev and iteration ends.
        if (prev >= 0) return prev;
        assert(prev < 0);
        int first = findFirst(false);
        return (prev < first) ? first : prev;
    }

    /**
     * Returns the low bits of the first key at or after key under leaf, or MIN_VALUE. A single
     * retry in the next nonempty slot from 0 suffices, because every linked block holds a key.
     */
    private int findIn(int mask, int key, int leaf, int li) {
        if (li == 1) {
            int bit = maskBits(31, key);
            int pos = trailingBitIndex(leaf, bit);
            if (pos < 0) return Integer.MIN_VALUE;
            return pos;
        }

        int slot = slotAt(mask, key, li);
        int i4 = nextSlot(leaf, slot);
        if (i4 < 0) return Integer.MIN_VALUE;
        
        int i5 = (slot < i4) ? 0 : key;
        key = findIn(16 - 1, i5, words[leaf + i4], li - 4);
        
        if (key == Integer.MIN_VALUE) {
            i4 = nextSlot(leaf, i4 + 1);
            if (i4 < 0) return Integer.MIN_VALUE;
            key = findIn(16 - 1, 0, words[leaf + i4], li - 4);
            if (key == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        }
        if (li == 13) cachedWord = words[leaf + i4];
        return (key | (i4 << li));
    }

    private int nextSlot(int leaf, int i4) {
        int count = (leaf == 0) ? 128 : 16;
        for (int i5 = i4; i5 < count; i5++) {
            if (words[leaf + i5] != 0) return i5;
        }
        return -1;
    }

    private int trailingBitIndex(int leaf, int bit) {
        // The arithmetic shift only fills high bits, so the trailing-zero count still gives the
        // first set bit at or above bit, and 32 means none.
        int bi = Integer.numberOfTrailingZeros(leaf >> bit);
        return (bi == 32) ? -1 : (bit + bi);
    }

    public PrimitiveIterator.OfInt intIterator() {
        return new IntSetIterator(this);
    }

    @Override
    public Iterator iterator() {
        return intIterator();
    }

    /**
     * -1 never equals a blockKey, whose low 13 bits are zero, so -1 means nothing is cached.
     */
    private int cachedKey = -1;
    private int cachedWord;
    private int[] words = new int[208];
    private int nextFree = 128; 
    /**
     * Free blocks are chained through their first word, and 0 ends the chain.
     */
    private int freeHead;
    private int size;
}
