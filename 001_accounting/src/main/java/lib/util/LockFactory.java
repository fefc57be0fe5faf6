package lib.util;

import java.util.concurrent.locks.ReentrantLock;

/** Bloqueo reentrante que se usa con try-with-resources:
 <code>try (LockHandle h = factory.acquire()) {...}</code>. */

public final class LockFactory {
    private final ReentrantLock lock = new ReentrantLock();
    private final LockHandle handle = new LockHandle (lock);

    public LockHandle acquire()
    {
        lock.lock();
        return handle;
    }

    public LockHandle lock() {return acquire();}
}
