/*
 * Tells the user about errors, warnings, notices and questions with Swing option dialogs, and
 * writes each one to the log at a level that matches its kind. Each public entry point logs first
 * and then goes down one of three paths. Plain reports go through message, warnings and notices
 * that can be switched off go through suppressible, and questions go through ask. Each path shows
 * its dialog on the event dispatch thread, either queued or through runAndWait, with owner
 * choosing the parent and title choosing the localized caption. The only shared state is the set
 * of suppressed keys, which is locked on itself because it is read on the caller's thread and
 * written on the event thread.
 */
package rus.sketchpad.view;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;

/**
 * Tells the user about errors, warnings and questions with message dialogs, and writes every
 * report to the log. Without a display (headless) only the log is written and questions get the
 * first answer.
 */
public final class ErrorReporter {
    private static final Log log = LogFactory.getLog(ErrorReporter.class);

    /**
     * Keys of the messages the user asked not to be shown again.
     */
    private static final Set suppressedKeys = new HashSet();

    private ErrorReporter() {
    }

    //
    // errors
    //

    public static void showError(String message) {
        log.error(message);
        message(null, message, JOptionPane.ERROR_MESSAGE, false);
    }

    public static void showError(Component parent, String message) {
        log.error(message);
        message(parent, message, JOptionPane.ERROR_MESSAGE, false);
    }

    /**
     * @param later true to show the dialog after the current event is handled, so the caller
     *              (e.g. a running computation) is not blocked
     */
    public static void showError(String message, boolean later) {
        log.error(message);
        message(null, message, JOptionPane.ERROR_MESSAGE, later);
    }

    /**
     * The log gets the full stack trace, while the dialog gets only the two texts joined. For
     * example, "Save failed" with an error whose message is "disk full" shows "Save failed\ndisk
     * full".
     */
    public static void showError(String message, Throwable error) {
        log.error(message, error);
        message(null, join(message, error), JOptionPane.ERROR_MESSAGE, false);
    }

    public static void showError(Throwable error) {
        showException(error);
    }

    public static void showException(Throwable error) {
        showException(error, false);
    }

    public static void showException(Throwable error, boolean later) {
        // The error must not be null, since getMessage is called on it directly. When it has no
        // message, the log line has none, but the dialog still shows describe's fallback.
        log.error(error.getMessage(), error);
        message(null, describe(error), JOptionPane.ERROR_MESSAGE, later);
    }

    public static void reportError(String message) {
        showError(message);
    }

    public static void reportError(String message, boolean later) {
        showError(message, later);
    }

    public static void reportException(Throwable error, boolean later) {
        showException(error, later);
    }

    public static void report(Throwable error) {
        showException(error);
    }

    public static void report(String message, Throwable error) {
        showError(message, error);
    }

    /**
     * @param later see {@link #showError(String, boolean)}
     */
    public static void report(String message, Throwable error, boolean later) {
        // Works like showError(String, Throwable), but can defer the dialog so that a caller off
        // the event thread does not wait for the user.
        log.error(message, error);
        message(null, join(message, error), JOptionPane.ERROR_MESSAGE, later);
    }

    /**
     * A warning the user reads but need not answer.
     */
    public static void report(String message, boolean later) {
        // Logged as a warning, not an error, and shown with the warning icon and title.
        log.warn(message);
        message(null, message, JOptionPane.WARNING_MESSAGE, later);
    }

    //
    // warnings and notices that the user may switch off
    //

    /**
     * @param later       show after the current event
     * @param canSuppress offer "do not show again"
     * @param key         names the message for "do not show again"
     */
    public static void showWarning(String message, boolean later, boolean canSuppress, String key) {
        log.warn(message);
        suppressible(message, JOptionPane.WARNING_MESSAGE, later, canSuppress, key);
    }

    public static void showNotice(String message, boolean later, boolean canSuppress, String key) {
        log.info(message);
        suppressible(message, JOptionPane.INFORMATION_MESSAGE, later, canSuppress, key);
    }

    public static void reportMessage(String message, boolean later, boolean canSuppress, String key) {
        showNotice(message, later, canSuppress, key);
    }

    //
    // information
    //

    public static void showMessage(Component parent, String message) {
        log.info(message);
        message(parent, message, JOptionPane.INFORMATION_MESSAGE, false);
    }

    public static void show(Component parent, String message) {
        showMessage(parent, message);
    }

    //
    // questions: the answer is a JOptionPane option (0 is yes)
    //

    public static int showConfirmDialog(String message) {
        return showConfirmDialog(null, message);
    }

    public static int showConfirmDialog(Component parent, String message) {
        return ask(parent, message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public static int confirm(Component parent, String message) {
        return showConfirmDialog(parent, message);
    }

    public static int askConfirm(Component parent, String message) {
        return showConfirmDialog(parent, message);
    }

    /**
     * Shows a yes/no or ok/cancel question and waits for the answer.
     */
    static int ask(final Component parent, final String message, final int optionType, final int messageType) {
        log.info("question: " + message);
        // Headless runs get 0, which is YES_OPTION and OK_OPTION, so unattended callers take the
        // first answer.
        if (GraphicsEnvironment.isHeadless())
            return 0;
        // A one-element array lets the anonymous Runnable store its result. It starts as
        // CLOSED_OPTION (-1), so the caller sees "closed" if the dialog never ran because the wait
        // was interrupted or failed.
        final int[] answer = {JOptionPane.CLOSED_OPTION};
        runAndWait(new Runnable() {
            public void run() {
                answer[0] = JOptionPane.showConfirmDialog(owner(parent), message, title(messageType),
                        optionType, messageType);
            }
        });
        return answer[0];
    }

    //
    // helpers
    //

    private static void suppressible(final String message, final int type, boolean later,
                                     final boolean canSuppress, final String key) {
        // This check ignores canSuppress. A key that was switched off once stays silent for every
        // later call with that key, while a null key never matches and is always shown.
        synchronized (suppressedKeys) {
            if (key != null && suppressedKeys.contains(key))
                return;
        }
        // The suppression check runs first, so in a headless run nothing is shown either way, and
        // the message has already been logged.
        if (GraphicsEnvironment.isHeadless())
            return;
        Runnable show = new Runnable() {
            public void run() {
                // The checkbox is offered only when suppression is allowed and a key exists to
                // remember it by; otherwise a plain dialog is shown.
                if (canSuppress && key != null) {
                    JCheckBox dontShow = new JCheckBox(text("error-reporter.do-not-show-again", "Do not show this message again"));
                    // An Object[] message makes JOptionPane stack the text above the checkbox.
                    // Because the dialog is modal, isSelected is read only after the user closes
                    // it.
                    JOptionPane.showMessageDialog(owner(null), new Object[]{message, dontShow}, title(type), type);
                    if (dontShow.isSelected()) {
                        synchronized (suppressedKeys) {
                            suppressedKeys.add(key);
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(owner(null), message, title(type), type);
                }
            }
        };
        // When later is true the call returns at once and the dialog appears after the current
        // event; otherwise the caller blocks until the dialog closes.
        if (later)
            SwingUtilities.invokeLater(show);
        else
            runAndWait(show);
    }

    static void message(final Component parent, final String message, final int type, boolean later) {
        if (GraphicsEnvironment.isHeadless())
            return;
        Runnable show = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(owner(parent), message, title(type), type);
            }
        };
        if (later)
            SwingUtilities.invokeLater(show);
        else
            runAndWait(show);
    }

    static void runAndWait(Runnable runnable) {
        // Calling invokeAndWait from the event thread itself throws an Error, so on that thread
        // the runnable runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it. The dialog may not
                // have been shown.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // A failure inside the dialog is logged with its cause and not rethrown, so
                // reporting an error never raises a new one.
                log.error("Can't show a message", e.getCause());
            }
        }
    }

    /**
     * The given component, else the focused window, else the shared root frame of option panes.
     */
    static Component owner(Component parent) {
        if (parent != null)
            return parent;
        // With no explicit parent, the dialog is centred on the window that has focus.
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null)
            return active;
        // The first frame that is still showing is used. Returning null lets JOptionPane fall back
        // to its shared root frame.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isShowing())
                return frames[i];
        }
        return null;
    }

    /**
     * INFORMATION_MESSAGE, PLAIN_MESSAGE and any other type fall through to the generic "Message"
     * title.
     */
    static String title(int type) {
        switch (type) {
            case JOptionPane.ERROR_MESSAGE:
                return text("error-reporter.title.error", "Error");
            case JOptionPane.WARNING_MESSAGE:
                return text("error-reporter.title.warning", "Warning");
            case JOptionPane.QUESTION_MESSAGE:
                return text("error-reporter.title.question", "Confirm");
            default:
                return text("error-reporter.title.message", "Message");
        }
    }

    /**
     * The message resource under key, or the fallback text when there is none.
     */
    static String text(String key, String fallback) {
        // Both a null result and a result equal to the key count as missing. Any runtime failure
        // of the lookup also gives the English fallback, so titles work before resources are
        // loaded.
        try {
            String value = ResourceHelper.getString(key);
            if (value != null && !value.equals(key))
                return value;
        } catch (RuntimeException e) {
            // resources are not loaded
        }
        return fallback;
    }

    static String describe(Throwable error) {
        String message = error.getMessage();
        // An error with a null or empty message falls back to toString. For example, a
        // NullPointerException without a message shows "java.lang.NullPointerException".
        return message == null || message.length() == 0 ? error.toString() : message;
    }

    private static String join(String message, Throwable error) {
        if (error == null)
            return message;
        // A null error leaves the message as it is, and a null message leaves only the error's
        // description; otherwise the two are joined by a newline.
        return message == null ? describe(error) : message + "\n" + describe(error);
    }

    /**
     * Stack trace of the error in a scrollable text area, for a dialog.
     */
    static Component stackTraceView(Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        // A preferred size of 15 rows by 60 columns keeps the dialog bounded for long traces. The
        // scroll pane shows the rest.
        JTextArea area = new JTextArea(trace.toString(), 15, 60);
        area.setEditable(false);
        // Moves the caret to the start so the view opens at the top of the trace, with the
        // exception line first, rather than at the end.
        area.setCaretPosition(0);
        return new JScrollPane(area);
    }
}
