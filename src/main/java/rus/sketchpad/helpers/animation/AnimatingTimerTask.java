/*
 * Runs a scheduled task's runnable on the Swing event thread and, about every two seconds, logs
 * the frame rate achieved, scaled by ten.
 */
package rus.sketchpad.helpers.animation;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

final class AnimatingTimerTask extends TimerTask {

    private final Runnable runnable;
    long lastTime;
    private long frameCount;

    public AnimatingTimerTask(Task task) {
        this.runnable = task.getTask();
        frameCount = 0;
        lastTime = System.currentTimeMillis();
    }

    public void run() {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Throwable e) {
            ApplicationTimer.log.error("Error in timer", e);
        }

        long currentTime = System.currentTimeMillis();
        frameCount++;
        // For example, 45 frames over 2250 ms give 10000*45/2250 = 200, which is 20 frames per
        // second, logged as FPS*10=200.
        if (currentTime - lastTime > 2000) {
            ApplicationTimer.log.info("FPS*10="
                + 10000 * frameCount / (currentTime - lastTime));
            frameCount = 0;
            lastTime = System.currentTimeMillis();
        }
    }
}
