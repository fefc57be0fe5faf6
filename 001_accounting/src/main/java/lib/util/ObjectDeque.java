package lib.util;

import java.util.LinkedList;

/** Doble cola de objetos (admite null): como cola (enqueue/dequeue) o como pila (push/pop). */

public class ObjectDeque<E> extends LinkedList<E> {
    private static final long serialVersionUID = 1L;

    public void enqueue (E value) {addLast (value);}

    public E dequeue() {return removeFirst();}
}
