package lib.util;

import java.util.ArrayDeque;

/** Pila de objetos (push/pop) sin sincronización, a diferencia de java.util.Stack. */

public class Stack<E> extends ArrayDeque<E> {
    private static final long serialVersionUID = 1L;
}
