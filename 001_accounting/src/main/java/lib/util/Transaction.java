package lib.util;

/** Carga de un almacén que se descarta (se cierra) si el bloque termina sin commit(). */

public class Transaction extends CloseGuard {
    public Transaction (AutoCloseable store) {super (store);}

    public void commit() {release();}
}
