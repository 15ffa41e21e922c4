package rus.sketchpad.helpers.animation;

/**
 * A named piece of work for a timer: run once after the delay, or every delay ms when periodic.
 * Identity matters: a scheduler keys its entries by the Task object.
 */
public class Task {

    private final String name;
    private final long delay;
    private final boolean periodic;
    private final Runnable task;

    /**
     * Rejects a null runnable or a negative delay; a zero delay is accepted, and the name may be
     * null.
     */
    public Task(String name, long delay, boolean periodic, Runnable task) {
        if (task == null)
            throw new IllegalArgumentException("task is null");
        if (delay < 0)
            throw new IllegalArgumentException("negative delay " + delay);
        this.name = name;
        this.delay = delay;
        this.periodic = periodic;
        this.task = task;
    }

    public String getName() {
        return name;
    }

    public long getDelay() {
        return delay;
    }

    public boolean getPeriodic() {
        return periodic;
    }

    public Runnable getTask() {
        return task;
    }

    /**
     * Example: a periodic task "blink" with a 500 ms delay prints Task[blink, 500ms, periodic].
     */
    public String toString() {
        return "Task[" + name + ", " + delay + "ms" + (periodic ? ", periodic" : "") + "]";
    }
}
