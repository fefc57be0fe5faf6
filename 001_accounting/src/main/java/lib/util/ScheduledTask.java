package lib.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Ejecuta un agente una o más veces en un thread de background. */

public class ScheduledTask {
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicLong nextRunTime;
    private final long period;
    private final Runnable task;
    private final Thread thread;

    private ScheduledTask (long delay, long period, Runnable task)
    {
        long now = System.currentTimeMillis();

        if (delay < 0) throw new IllegalArgumentException ("'delay' < 0");
        if (delay + now < 0) throw new IllegalArgumentException ("'delay' demasiado grande");
        if (task == null) throw new NullPointerException ("'task' null");

        this.nextRunTime = new AtomicLong (now + delay - period);
        this.period = period;
        this.task = task;
        this.thread = BackgroundRunner.start (this::runLoop);
    }

    /** Crea una tarea ejecutada una sola vez.
     @param delay tiempo en milisegundos hasta la ejecución de la tarea.
     @param task la tarea. */

    public static ScheduledTask schedule (long delay, Runnable task) {return new ScheduledTask (delay, 0, task);}

    /** Crea una tarea ejecutada periódicamente.
     @param delay tiempo en milisegundos hasta la primera ejecución de la tarea.
     @param period tiempo en milisegundos entre ejecuciones.
     @param task la tarea. */

    public static ScheduledTask schedulePeriodic (long delay, long period, Runnable task)
    {
        if (period <= 0) throw new IllegalArgumentException ("'period' <= 0");
        return new ScheduledTask (delay, period, task);
    }

    /** Parada permanente del Thread. */

    public void cancel ()
    {
        running.set (false);
        thread.interrupt();
    }

    public void resetToNow() {setNextRunTime(System.currentTimeMillis());}
    public void setNextRunTime (long time) {this.nextRunTime.set(time);}
    private long getNextRunTime() {return nextRunTime.get();}

    private void runLoop()
    {
        try {
            for (;;) {
                if (running.get()) {
                    long now = System.currentTimeMillis();
                    long waitUntil = getNextRunTime() + period;
                    if (waitUntil > now) {Thread.sleep(waitUntil - now); continue;}
                }

                if (!running.get()) break;
                task.run();
                resetToNow();
                if (period == 0) break;
            }
        }
        catch (InterruptedException ex) {}
    }
}
