/*
 * Holds a run of consecutive integers as just its first and last value, so indexing and size are
 * arithmetic on two fields. Growth happens only at the top end, by one value or by an adjacent
 * range, and anything leaving a gap throws.
 */
package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

/**
 * Class representing a continuous range of integers.
 * Guarantees unique values and order.
 */
public class IntRange implements Iterable {

    public void add(int sid) {
        if (isEmpty()) {
            // On empty, the single value becomes both ends, e.g. add(5) gives 5..5.
            start = end = sid;
        } else if (end + 1 == sid) {
            end = sid;
        } else {
            // A value other than end + 1, such as 7 after 5..5 or a duplicate 5, is rejected,
            // keeping values ordered and unique.
            throw new IllegalArgumentException();
        }
    }

    public void append(IntRange range) {
        if (range.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            start = range.start;
            end = range.end;
        } else if (end + 1 == range.start) {
            end = range.end;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int get(int index) {
        if (index < 0 || index >= size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Index maps linearly: in 10..14, get(2) is 12.
        return start + index;
    }

    public int first() {
        if (isEmpty()) throw new NoSuchElementException();
        return start;
    }

    public int last() {
        if (isEmpty()) throw new NoSuchElementException();
        return end;
    }

    public int size() {
        // The empty state, start 0 and end -1, gives 0 here.
        return end - start + 1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        start = 0;
        end = -1;
    }

    public PrimitiveIterator.OfInt intIterator() {
        return new IntRangeIterator(this);
    }

    public IntRange tailFrom(int index) {
        return subRange(index, size());
    }

    public IntRange subRange(int index, int limit) {
        int sz = size();
        // Bounds are half-open: limit may equal size, and index == limit yields an empty range.
        if (index < 0 || index > sz || limit < 0 || limit > sz || index > limit) {
            throw new ArrayIndexOutOfBoundsException();
        }

        IntRange range = new IntRange();
        if (index != limit) {
            assert(index < limit);
            range.start = get(index);
            // limit is exclusive, so for 10..14, subRange(1, 3) gives 11..12.
            range.end = get(limit - 1);
        }
        return range;
    }

    @Override
    public Iterator iterator() {
        return intIterator();
    }

    private int start = 0;
    private int end = -1;
}
