package lib.util;

import java.util.ArrayList;

/** Lista de objetos que se va llenando al final; last() y top() devuelven el último elemento. */

public class ObjectList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public void append (E value) {add (value);}

    public E last() {return get (size() - 1);}

    public E top() {return last();}
}
