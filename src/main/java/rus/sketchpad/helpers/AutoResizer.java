package rus.sketchpad.helpers;

/**
 * Older entry point of the sheet auto-resize; the work is done by {@link AutoResizeTask}.
 */
public final class AutoResizer {

    /**
     * No instances; only the static entry point is used.
     */
    private AutoResizer() {
    }

    /**
     * Asks the installed auto-resize task to fit the active sheet to its content; the resize runs
     * later on the event thread. Does nothing when no task is installed.
     */
    public static void queueCheck() {
        AutoResizeTask.checkNow();
    }
}
