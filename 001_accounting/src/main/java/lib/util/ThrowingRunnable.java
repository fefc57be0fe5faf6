package lib.util;

/** Código a ejecutar que puede lanzar cualquier excepción. */

@FunctionalInterface
public interface ThrowingRunnable {
    void run() throws Exception;
}
