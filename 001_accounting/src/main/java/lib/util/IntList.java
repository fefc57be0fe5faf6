/*
 * A growable list of primitive ints backed by an array that starts at 10 slots and expands when
 * full. Iteration goes through IntListIterator, which reads the package-visible size field.
 */
package lib.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.PrimitiveIterator;

/** Lista de elementos enteros primitivos tipo int. */

public class IntList implements Iterable<Integer> {
    private int[] elements = new int[10];
    int size;

    public void add (int value)
    {
        if (size == elements.length) grow();
        elements[size++] = value;
    }

    public int get (int index)
    {
        if (index >= size) throw new ArrayIndexOutOfBoundsException (index);
        return elements[index];
    }

    private void grow()
    {
        assert size == elements.length;
        // Grows by about half plus one, so 10 slots become 10 + 5 + 1 = 16, then 16 + 8 + 1 = 25.
        int newLength = size + (size >> 1) + 1;
        elements = Arrays.copyOf (elements, newLength);
    }

    public boolean isEmpty() {return size == 0;}
    public PrimitiveIterator.OfInt primitiveIterator() {return new IntListIterator (this);}

    @Override
    public Iterator<Integer> iterator() {return primitiveIterator();}
}
