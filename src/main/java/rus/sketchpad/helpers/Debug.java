package rus.sketchpad.helpers;

/**
 * Older name of the debugging helpers; the work is done by {@link StackTraces}.
 */
public class Debug {

    private Debug() {
    }

    public static Throwable getRootCause(Throwable t) {
        return StackTraces.getRootCause(t);
    }

    /**
     * The call stack that led here.
     */
    public static String hierarchyLog() {
        // The result still starts with this method's frame, since getCallerStackTrace skips only
        // its own frame.
        return StackTraces.getCallerStackTrace();
    }

    /**
     * The stack recorded by source (e.g. a Throwable kept where an object was created).
     */
    public static String hierarchyLog(Throwable source) {
        // Null gives a placeholder, since StackTraces.getStackTrace needs a throwable.
        if (source == null)
            return "<unknown>";
        return StackTraces.getStackTrace(source);
    }
}
