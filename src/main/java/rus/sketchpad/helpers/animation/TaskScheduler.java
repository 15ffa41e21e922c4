package rus.sketchpad.helpers.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IApplicationGlobal;

/**
 * Runs Task objects on one background timer thread. A task that requires the event dispatch
 * thread is handed to it for each run; any other runs on the timer thread. A one-shot task leaves
 * the scheduler once it has run; a periodic one stays until it is cancelled.
 */
public class TaskScheduler {
    private static final Log log = LogFactory.getLog(TaskScheduler.class);

    private final IApplicationGlobal application;

    /** Created on first use, and again after stop(). */
    private Timer timer;

    // Task -> TimerTask
    private final Map tasks = new HashMap();

    public TaskScheduler(IApplicationGlobal application) {
        this.application = application;
    }

    public IApplicationGlobal getApplication() {
        return application;
    }

    /**
     * Schedules the task; a task already scheduled is refused.
     */
    public synchronized void schedule(final Task task, boolean requiresEDT) {
        // Entries are keyed by the Task object, so scheduling the same task again before it has
        // run or been cancelled fails here.
        if (tasks.containsKey(task))
            throw new IllegalArgumentException("Task " + task + " already scheduled");

        // Periodic work on the event thread is animation: its frame rate is logged.
        final TimerTask body = !requiresEDT ? (TimerTask) new DirectTimerTask(task)
                : task.getPeriodic() ? (TimerTask) new AnimatingTimerTask(task) : new SimpleTimerTask(task);
        // A one-shot task is wrapped so that it removes its own entry before it runs; a periodic
        // task keeps its entry until it is cancelled.
        final TimerTask timerTask = task.getPeriodic() ? body : new TimerTask() {
            public void run() {
                synchronized (TaskScheduler.this) {
                    // Cancelled meanwhile: the entry is gone or belongs to a later scheduling.
                    if (tasks.get(task) != this)
                        return;
                    tasks.remove(task);
                }
                // The body runs outside the lock, so it may schedule or cancel tasks itself.
                body.run();
            }
        };
        // The timer runs as a daemon thread, so pending tasks do not keep the JVM alive.
        if (timer == null)
            timer = new Timer("task-scheduler", true);
        // The entry goes in first, and the catch below takes it out again if Timer.schedule
        // throws.
        tasks.put(task, timerTask);
        try {
            // Timer rejects a period of 0, so a periodic task with zero delay runs every 1 ms.
            if (task.getPeriodic())
                timer.schedule(timerTask, task.getDelay(), Math.max(1, task.getDelay()));
            else
                timer.schedule(timerTask, task.getDelay());
        } catch (RuntimeException e) {
            tasks.remove(task);
            throw e;
        }
    }

    /**
     * @return whether the task was scheduled
     */
    public synchronized boolean cancel(Task task) {
        // The entry is removed first, so a one-shot run already waiting for the lock finds no
        // entry and skips its body.
        final TimerTask timerTask = (TimerTask) tasks.remove(task);
        if (timerTask == null)
            return false;
        // A run already in progress finishes; only later runs are stopped.
        timerTask.cancel();
        return true;
    }

    public synchronized void cancelAll() {
        // The values are copied first, because clear() would also empty the map's values view.
        final List all = new ArrayList(tasks.values());
        tasks.clear();
        for (Iterator i = all.iterator(); i.hasNext();) {
            ((TimerTask) i.next()).cancel();
        }
        // purge drops the cancelled tasks from the timer queue; the timer and its thread keep
        // running.
        if (timer != null)
            timer.purge();
    }

    public void stopAllTasks() {
        cancelAll();
    }

    /**
     * The older timer interface: every task runs on the event dispatch thread; animating ones
     * have their frame rate logged.
     */
    public void scheduleTask(Task task, boolean animating) {
        schedule(task, true);
    }

    public boolean stopTask(Task task) {
        return cancel(task);
    }

    public boolean hasRunningTasks() {
        return hasScheduledTasks();
    }

    public synchronized boolean hasScheduledTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Stops every scheduled task (e.g. when the applet's page is left); the scheduler stays usable.
     */
    public void pause() {
        cancelAll();
    }

    /**
     * Stops every task and ends the timer thread; a later schedule starts a new one.
     */
    public synchronized void stop() {
        cancelAll();
        // A cancelled Timer accepts no more tasks, so the field is cleared and the next schedule
        // creates a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs the task on the timer thread itself.
     */
    private static final class DirectTimerTask extends TimerTask {
        private final Runnable runnable;

        DirectTimerTask(Task task) {
            this.runnable = task.getTask();
        }

        public void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                // Logged and swallowed, so one failure does not end the shared timer thread.
                log.error("Error in timer task", e);
            }
        }
    }
}
