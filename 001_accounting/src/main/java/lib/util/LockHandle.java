package lib.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** Bloqueo adquirido con {@link LockFactory}; se libera al cerrarlo (try-with-resources).
 Mientras se tiene, permite esperar y avisar a otros threads sobre la condición del bloqueo. */

public final class LockHandle implements AutoCloseable {
    private final ReentrantLock lock;
    private final Condition condition;

    LockHandle (ReentrantLock lock)
    {
        this.lock = lock;
        this.condition = lock.newCondition();
    }

    /** Espera, liberando el bloqueo, hasta recibir un aviso. */
    public void await() throws InterruptedException {condition.await();}

    /** Espera como mucho millis milisegundos. */
    public void await (long millis) throws InterruptedException {condition.await (millis, TimeUnit.MILLISECONDS);}

    /** Avisa a todos los threads que esperan en este bloqueo. */
    public void signal() {condition.signalAll();}

    @Override
    public void close() {lock.unlock();}
}
