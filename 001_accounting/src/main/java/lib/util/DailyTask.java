/*
 * Runs a task every day at a fixed hour, minute and second by chaining one-shot ScheduledTask
 * runs. reschedule computes the delay to the next occurrence and schedules this object, and run
 * executes the task and then reschedules. The constructor schedules nothing, so reschedule must be
 * called once to start the cycle, and the chain stops once the owner's running flag is false.
 */
package lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Define una tarea que será ejecutada a una hora determinada todos los días. */

class DailyTask implements Runnable {
    final Scheduler owner;
    private final GregorianCalendar calendar;
    private final int hour;
    private final int minute;
    private final int second;
    private final Runnable task;

    DailyTask (Scheduler owner, XTime time, Runnable task)
    {
        this.owner = owner;
        this.calendar = new GregorianCalendar();
        this.hour = time.getHora();
        this.minute = time.getMinuto();
        this.second = time.getSegundo();
        this.task = task;
    }

    final void reschedule()
    {
        if (owner.running.get())
            ScheduledTask.schedule (delayUntilNext(), this);
    }

    private long delayUntilNext()
    {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set (Calendar.HOUR_OF_DAY, hour);
        calendar.set (Calendar.MINUTE, minute);
        calendar.set (Calendar.SECOND, second);
        long millis = calendar.getTimeInMillis();
        // A target equal to now counts as past. For example, at 14:00 a 09:30 target moves to
        // 09:30 the next day, 19.5 hours ahead.
        if (millis <= now) {
            calendar.add (Calendar.DATE, 1);
            millis = calendar.getTimeInMillis();
        }
        return millis - now;
    }

    @Override
    public void run()
    {
        // The finally block reschedules even when the task throws, so one failure does not end the
        // daily cycle.
        try {task.run();}
        finally {reschedule();}
    }
}
