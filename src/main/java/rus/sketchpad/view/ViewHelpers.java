package rus.sketchpad.view;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialogs the controllers show: errors, warnings, stack traces, script errors, questions and the
 * choice among several objects under the mouse.
 */
public final class ViewHelpers {
    private static final Log log = LogFactory.getLog(ViewHelpers.class);

    /**
     * No instances; static helpers only.
     */
    private ViewHelpers() {
    }

    public static void showErrorDialog(String message) {
        showErrorDialog(null, message);
    }

    public static void showErrorDialog(Component parent, String message) {
        // Logged first, so the message stays in the log whatever the dialog does.
        log.error(message);
        ErrorReporter.message(parent, message, JOptionPane.ERROR_MESSAGE, false);
    }

    public static void showWarningDialog(Component parent, String message) {
        log.warn(message);
        ErrorReporter.message(parent, message, JOptionPane.WARNING_MESSAGE, false);
    }

    /**
     * @return JOptionPane.OK_OPTION (0), or CANCEL_OPTION (2) also when the question is closed
     */
    public static int showConfirmOkCancelDialog(Component parent, String message) {
        // Every answer other than OK, closing the dialog too, comes back as CANCEL_OPTION.
        return ErrorReporter.ask(parent, message, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION
                ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
    }

    /**
     * Error with its stack trace, for failures nobody expected.
     */
    public static void showStackTrace(final Throwable error) {
        log.error(error.getMessage(), error);
        // Without a display only the log entry is left.
        if (GraphicsEnvironment.isHeadless())
            return;
        ErrorReporter.runAndWait(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(ErrorReporter.owner(null),
                        new Object[]{ErrorReporter.describe(error), ErrorReporter.stackTraceView(error)},
                        ErrorReporter.title(JOptionPane.ERROR_MESSAGE), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Error of a user script; shown after the current event, so a script run from a listener is
     * not blocked.
     *
     * @param source what ran the script, may be empty
     */
    public static void showScriptError(String source, Throwable error) {
        log.error("Script error " + source, error);
        String text = ErrorReporter.text("error.script", "Script error");
        // A null or empty source adds no parentheses.
        if (source != null && source.length() > 0)
            text += " (" + source + ")";
        ErrorReporter.message(null, text + ":\n" + ErrorReporter.describe(error), JOptionPane.ERROR_MESSAGE, true);
    }

    /**
     * Lets the user pick one of several objects.
     *
     * @param items   the objects, shown by their toString
     * @param initial the object chosen at first
     * @return the chosen object, or null when the dialog was closed
     */
    public static Object showSelectionDialog(final List items, final Object initial) {
        // Empty list gives null without a dialog; a single item is returned without asking.
        if (items.isEmpty())
            return null;
        if (items.size() == 1)
            return items.get(0);
        // Without a display the initial object is taken.
        if (GraphicsEnvironment.isHeadless())
            return initial;
        // One-element array lets the anonymous Runnable hand the choice out; captured locals must
        // be final.
        final Object[] result = {null};
        ErrorReporter.runAndWait(new Runnable() {
            public void run() {
                // showInputDialog returns null when the dialog is cancelled or closed.
                result[0] = JOptionPane.showInputDialog(ErrorReporter.owner(null),
                        ErrorReporter.text("gui.select-object", "Select an object:"),
                        ErrorReporter.text("gui.select-object.title", "Select"),
                        JOptionPane.QUESTION_MESSAGE, null, items.toArray(), initial);
            }
        });
        return result[0];
    }
}
