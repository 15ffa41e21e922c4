/*
 * Builds text for error reports and debug logs: the root cause of an exception chain, full and
 * caller stack traces, rectangle bounds and pretty-printed JDOM XML.
 */
package rus.sketchpad.helpers;

import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for error reports and debug logging.
 */
public class StackTraces {

    private StackTraces() {
    }

    /**
     * The innermost cause of the chain; t itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable t) {
        if (t == null)
            return null;
        Throwable root = t;
        // The check against root itself stops at a throwable that reports itself as its cause; a
        // chain A caused by B caused by C gives C.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    public static String getStackTrace(Throwable t) {
        final StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The stack of the calling code, without this method's own frame.
     */
    public static String getCallerStackTrace() {
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        final StringBuilder sb = new StringBuilder();
        // Starts at 1 because frame 0 is this method, where the Throwable was made; each frame
        // goes on its own line.
        for (int i = 1; i < trace.length; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }

    public static String formatRectangle(Rectangle2D rect) {
        if (rect == null)
            return "null";
        return "[x=" + rect.getX() + ", y=" + rect.getY() + ", w=" + rect.getWidth() + ", h=" + rect.getHeight() + "]";
    }

    public static String toPrettyXml(Element element) {
        // Null gives the text "null", as formatRectangle does, so callers building log lines need
        // no check.
        if (element == null)
            return "null";
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }
}
