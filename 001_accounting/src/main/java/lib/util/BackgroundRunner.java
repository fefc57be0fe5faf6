package lib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Ejecución de trabajos en threads de background (daemon). */

public final class BackgroundRunner {
    private static final ExecutorService pool = Executors.newCachedThreadPool (task -> daemon (task, "background"));

    private BackgroundRunner() {}

    /** Ejecuta un trabajo corto en el pool de background. */
    public static void submit (Runnable task) {pool.execute (task);}

    /** Arranca un thread propio para un trabajo de larga duración y lo devuelve. */
    public static Thread start (Runnable task)
    {
        Thread thread = daemon (task, "background-task");
        thread.start();
        return thread;
    }

    /** Arranca un servicio que atiende durante toda la vida de la JVM. */
    public static void register (Runnable service) {daemon (service, service.getClass().getSimpleName()).start();}

    private static Thread daemon (Runnable task, String name)
    {
        Thread thread = new Thread (task, name);
        thread.setDaemon (true);
        return thread;
    }
}
