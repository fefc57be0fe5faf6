package lib.util;

import java.util.ArrayDeque;

/** Cola FIFO de objetos: add al final, poll del principio. */

public class FifoQueue<E> extends ArrayDeque<E> {
    private static final long serialVersionUID = 1L;
}
