package lib.util;

import java.util.concurrent.atomic.AtomicBoolean;

/** Planificador de tareas diarias: cada tarea se ejecuta todos los días a su hora hasta llamar a stop(). */

public final class Scheduler {
    final AtomicBoolean running = new AtomicBoolean (true);

    /** Programa la tarea todos los días a la hora indicada. */
    public void start (XTime time, Runnable task)
    {
        new DailyTask (this, time, () -> {if (running.get()) task.run();}).reschedule();
    }

    /** Detiene las tareas: ni se ejecutan ni se reprograman más. */
    public void stop() {running.set (false);}
}
