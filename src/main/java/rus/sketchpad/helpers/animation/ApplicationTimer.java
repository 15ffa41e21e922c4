/*
 * Keeps one java.util.Timer and a synchronized map from each scheduled Task to the TimerTask that
 * wraps it, so a task can later be stopped through the same Task key. scheduleTask wraps the Task
 * in an animating or simple TimerTask, records it and hands it to the timer. stopTask and
 * stopAllTasks remove entries and cancel them, and hasRunningTasks reports whether any entry
 * remains.
 */
package rus.sketchpad.helpers.animation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IApplicationGlobal;

public final class ApplicationTimer {

    final static Log log = LogFactory.getLog(ApplicationTimer.class);

    /**
     * The timer thread is not a daemon thread.
     */
    private final Timer timer = new Timer(false);
    //Task -> TimerTask
    private final Map tasks = Collections.synchronizedMap(new HashMap(25));

    @SuppressWarnings("unused")
    public ApplicationTimer(IApplicationGlobal global) {
    }

    /*=============================================================================================*/
    /* Method: stopAllTasks() : void                                                               */
    /*=============================================================================================*/

    public void stopAllTasks() {
        // Each entry is removed through the iterator before its TimerTask is cancelled, so the map
        // ends up empty.
        for (Iterator i = tasks.entrySet().iterator(); i.hasNext();) {
            Map.Entry taskTimerTask = (Map.Entry)i.next();
            i.remove();
            ((TimerTask)taskTimerTask.getValue()).cancel();
        }
    }

    /*=============================================================================================*/
    /* Method: hasRunningTasks() : boolean                                                         */
    /*=============================================================================================*/

    public boolean hasRunningTasks() {
        // Only stopTask and stopAllTasks remove entries, so a one-shot task that has already fired
        // still counts here.
        return !tasks.isEmpty();
    }

    /*=============================================================================================*/
    /* Method: scheduleTask (Task task, boolean animating) : void                                  */
    /*=============================================================================================*/

    public void scheduleTask(Task task, boolean animating) {

        // Scheduling a Task that is already in the map is rejected, judged by Task's equals and
        // hashCode.
        if (tasks.containsKey(task)) {
            throw new IllegalArgumentException("Task " + task + " already scheduled");
        }

        TimerTask timerTask;
        if (animating) {
            timerTask = new AnimatingTimerTask(task);
        } else {
            timerTask = new SimpleTimerTask(task);
        }
        tasks.put(task, timerTask);
        // For periodic tasks the delay is also the period: a delay of 40 ms runs the task 40 ms
        // after scheduling and every 40 ms after that.
        if (task.getPeriodic()) {
            timer.schedule(timerTask, task.getDelay(), task.getDelay());
        } else {
            timer.schedule(timerTask, task.getDelay());
        }
    }

    /*=============================================================================================*/
    /* Method: stopTask (Task task) : boolean                                                      */
    /*=============================================================================================*/

    public boolean stopTask(Task task) {
        // Returns false when the task was never scheduled or has already been stopped.
        TimerTask timerTask = (TimerTask)tasks.remove(task);
        if (timerTask != null) {
            timerTask.cancel();
            return true;
        } else {
            return false;
        }
    }

}
