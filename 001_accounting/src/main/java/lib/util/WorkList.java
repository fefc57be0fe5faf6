package lib.util;

import java.util.ArrayDeque;

/** Lista de trabajo pendiente en orden de llegada: add al final, peek/remove del principio. */

public class WorkList<E> extends ArrayDeque<E> {
    private static final long serialVersionUID = 1L;
}
