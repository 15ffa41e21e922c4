/*
 * Runs a Task's runnable on the Swing event thread at each firing and waits for it, logging any
 * error rather than letting it escape the timer thread.
 */
package rus.sketchpad.helpers.animation;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

final class SimpleTimerTask extends TimerTask {
    private final Runnable runnable;

    public SimpleTimerTask(Task task) {
        this.runnable = task.getTask();
    }

    public void run() {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Throwable e) {
            ApplicationTimer.log.error("Error in timer task", e);
        }
    }
}
