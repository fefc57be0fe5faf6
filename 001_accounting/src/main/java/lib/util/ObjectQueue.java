package lib.util;

import java.util.LinkedList;

/** Cola de objetos con acceso por posición; last() es el último añadido. */

public class ObjectQueue<E> extends LinkedList<E> {
    private static final long serialVersionUID = 1L;

    public E last() {return getLast();}
}
