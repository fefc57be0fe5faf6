package lib.util;

/** Acción que se ejecuta cuando cambia el valor de un campo. */

@FunctionalInterface
public interface ChangeHandler {
    void changed();
}
