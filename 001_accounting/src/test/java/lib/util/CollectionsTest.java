/*
 * Checks the ordered int collections IntBitSet and IntObjectMap. Keys inserted in descending order
 * must come back ascending, a duplicate add or an absent remove reports false or null, and the map
 * keeps null values as real entries.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Conjuntos y mapas de enteros: altas, bajas y recorrido en orden a través de varios bloques. */

class CollectionsTest {
    /**
     * Ascending keys placed at and beside 32 and 8192, plus values up to Integer.MAX_VALUE, so the
     * collections hold keys that lie far apart.
     */
    private static final int[] KEYS = {0, 5, 31, 32, 8191, 8192, 1 << 20, 123_456_789, Integer.MAX_VALUE};

    @Test
    void intBitSetKeepsOrderedUniqueKeys()
    {
        IntBitSet set = new IntBitSet();
        // Inserting from the last key down checks that iteration order comes from the keys, not
        // from the order of insertion.
        for (int i = KEYS.length - 1; i >= 0; --i) assertTrue (set.add (KEYS[i]));
        assertFalse (set.add (8192));
        assertEquals (toList (KEYS), keys (set));

        assertTrue (set.remove (8192));
        assertFalse (set.remove (8192));
        assertFalse (set.remove (77));
        assertTrue (set.remove (123_456_789));
        assertEquals (List.of (0, 5, 31, 32, 8191, 1 << 20, Integer.MAX_VALUE), keys (set));

        set.clear();
        assertEquals (List.of(), keys (set));
        set.add (40);
        assertEquals (List.of (40), keys (set));
    }

    @Test
    void intObjectMapStoresNullsAndIteratesByKey()
    {
        IntObjectMap<String> map = new IntObjectMap<>();
        for (int i = KEYS.length - 1; i >= 0; --i) map.put (KEYS[i], "v" + KEYS[i]);
        // put returns the previous value, which is null for the new key 77, yet the null value
        // still becomes an entry; that is why size is KEYS.length + 1.
        assertNull (map.put (77, null));
        assertEquals ("v8192", map.put (8192, "otro"));
        assertEquals (KEYS.length + 1, map.size());
        assertEquals ("otro", map.get (8192));
        assertNull (map.get (78));

        List<Object> values = new ArrayList<>();
        map.iterator().forEachRemaining (values::add);
        // Values follow ascending key order, so the null stored under 77 lands between the values
        // for 32 and 8191.
        assertEquals (Arrays.asList ("v0", "v5", "v31", "v32", null, "v8191", "otro", "v" + (1 << 20), "v123456789", "v" + Integer.MAX_VALUE), values);

        assertEquals ("v5", map.remove (5));
        assertNull (map.remove (5));
        assertNull (map.get (5));
        assertEquals (KEYS.length, map.size());
    }

    private static List<Integer> keys (IntBitSet set)
    {
        List<Integer> list = new ArrayList<>();
        set.intIterator().forEachRemaining ((int k) -> list.add (k));
        return list;
    }

    private static List<Integer> toList (int[] keys)
    {
        List<Integer> list = new ArrayList<>();
        for (int k : keys) list.add (k);
        return list;
    }
}
