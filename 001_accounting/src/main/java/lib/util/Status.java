package lib.util;

/** Estado de una operación en curso: si el bloque termina sin dismiss() se ejecuta la acción de fallo. */

public class Status extends CloseGuard {
    public Status (Runnable onFailure) {super (onFailure::run);}

    public void dismiss() {release();}
}
