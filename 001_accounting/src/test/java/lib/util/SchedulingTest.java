/*
 * Checks the delay a DailyTask computes until its next run, and checks that Scheduler and
 * ScheduledTask run, repeat or stop as asked. The tests use latches and timers against the real
 * clock.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Cálculo de la próxima ejecución de las tareas diarias y ejecución de las tareas programadas. */

class SchedulingTest {

    @Test
    void dailyTaskWaitsUntilItsTimeTodayOrTomorrow() throws Exception
    {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is forced to UTC for this test and restored in finally, so later tests
        // see the original zone.
        TimeZone.setDefault (TimeZone.getTimeZone ("UTC"));
        try {
            Method delay = DailyTask.class.getDeclaredMethod ("delayUntilNext");
            // delayUntilNext is private, so the test reaches it through reflection.
            delay.setAccessible (true);
            long now = System.currentTimeMillis();
            DailyTask inOneHour = new DailyTask (new Scheduler(), new XTime (now + 3_600_000), () -> {});
            DailyTask anHourAgo = new DailyTask (new Scheduler(), new XTime (now - 3_600_000), () -> {});
            // The 2-second tolerance covers the time that passes between reading the clock and
            // invoking the method.
            assertEquals (3_600_000, (long) delay.invoke (inOneHour), 2_000);
            // A time already past today waits until tomorrow: 24 h minus 1 h gives 23 h.
            assertEquals (23 * 3_600_000, (long) delay.invoke (anHourAgo), 2_000);
        }
        finally {
            TimeZone.setDefault (zone);
        }
    }

    @Test
    void stoppedSchedulerSkipsItsPendingRun() throws Exception
    {
        XTime soon = new XTime (System.currentTimeMillis() + 2_000);
        CountDownLatch kept = new CountDownLatch (1);
        CountDownLatch stopped = new CountDownLatch (1);
        new Scheduler().start (soon, kept::countDown);
        Scheduler cancelled = new Scheduler();
        cancelled.start (soon, stopped::countDown);
        cancelled.stop();
        assertTrue (kept.await (4, TimeUnit.SECONDS));
        // After the kept task has fired, a further 300 ms with no count-down shows that the
        // stopped scheduler's pending run never happened.
        assertFalse (stopped.await (300, TimeUnit.MILLISECONDS));
    }

    @Test
    void scheduledTasksRunOnceOrUntilCancelled() throws Exception
    {
        CountDownLatch once = new CountDownLatch (1);
        long start = System.nanoTime();
        ScheduledTask.schedule (150, once::countDown);
        assertTrue (once.await (2, TimeUnit.SECONDS));
        // Checking for 140 ms rather than 150 leaves 10 ms of slack on the measured delay.
        assertTrue (System.nanoTime() - start >= 140_000_000L);

        AtomicInteger runs = new AtomicInteger();
        ScheduledTask periodic = ScheduledTask.schedulePeriodic (0, 30, runs::incrementAndGet);
        Thread.sleep (250);
        periodic.cancel();
        // This pause lets any run already in progress finish before the count is taken, so the
        // later check sees only runs after cancel.
        Thread.sleep (50);
        int count = runs.get();
        assertTrue (count >= 3, "ejecuciones: " + count);
        Thread.sleep (150);
        assertEquals (count, runs.get());
    }
}
