package lib.util;

import java.util.ArrayDeque;

/** Cola FIFO de objetos con put al final y take del principio. */

public class FifoList<E> extends ArrayDeque<E> {
    private static final long serialVersionUID = 1L;

    public void put (E value) {addLast (value);}

    public E take() {return removeFirst();}
}
