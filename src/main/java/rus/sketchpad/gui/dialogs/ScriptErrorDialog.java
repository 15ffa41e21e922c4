/*
 * Shows a non-modal error dialog for a throwable, built from its root cause. The headline depends
 * on the cause type. EcmaError and JavaScriptException are tested before their superclass
 * RhinoException, so each gets its own format with source, line, column and message;
 * JavaScriptException also adds the thrown value. Any other cause shows the given description, or
 * the cause's message when the description is empty. The detail area holds the message and stack
 * trace, and the More toggle shows or hides it.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;
import app.UiUtils;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.StackTraces;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/ScriptErrorDialog.xml")
public class ScriptErrorDialog extends SwixmlDialog {
    /**
     * Public so the SwiXml layout loaded by buildGUI can fill them; the constructor uses them
     * right after that call.
     */
    public JLabel lblIcon;
    public JLabel lblErrorDescription;
    public JTextArea txtDetailedDescription;
    public JScrollPane scrollPane;
    public JToggleButton btnMore;

    public ScriptErrorDialog(Throwable exception) {
        // An empty description makes the last branch fall back to the cause's own message.
        this("", exception);
    }

    public ScriptErrorDialog(String description, Throwable exception) {
        super(UiUtils.getRootFrame(), false);
        buildGUI();

        lblIcon.setIcon((Icon) UIManager.get("OptionPane.errorIcon"));

        Throwable cause = StackTraces.getRootCause(exception);
        // 2048 is only the initial buffer size; longer traces grow it.
        StringWriter sw = new StringWriter(2048);
        cause.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        if (cause instanceof EcmaError) {
            String errorMessage = ((EcmaError) cause).getErrorMessage();
            lblErrorDescription.setText(errorMessage);
        } else if (cause instanceof JavaScriptException) {
            JavaScriptException jse = (JavaScriptException) cause;
            // getValue is the value the script threw; a script that throws null yields the text
            // "null".
            String value = String.valueOf(jse.getValue());
            String message = jse.getLocalizedMessage();
            String sourceName = jse.lineSource();
            int columnNumber = jse.columnNumber();
            int lineNumber = jse.lineNumber();
            lblErrorDescription.setText(
                    ResourceHelper.formatMessage(
                            "invalid-script.script-error",
                            sourceName, lineNumber, columnNumber, message, value));
        } else if (cause instanceof RhinoException) {
            RhinoException re = (RhinoException) cause;
            String message = re.getLocalizedMessage();
            String sourceName = re.lineSource();
            int columnNumber = re.columnNumber();
            int lineNumber = re.lineNumber();
            lblErrorDescription.setText(
                    ResourceHelper.formatMessage(
                            "invalid-script.general",
                            sourceName, lineNumber, columnNumber, message));
        } else {
            if (description != null && description.length() != 0) {
                lblErrorDescription.setText(description);
            } else {
                lblErrorDescription.setText(cause.getMessage());
            }
        }
        // The detail text always uses the root cause, whichever headline branch ran.
        txtDetailedDescription.setText(cause.getMessage() + "\n" + stackTrace);
        // Scrolls the detail view to its top-left corner so the message is visible first.
        txtDetailedDescription.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
    }

    public final Action closeAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    /**
     * Shows the detail pane only while the toggle is selected, and repacks so the dialog resizes
     * to match.
     */
    public final Action moreAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            scrollPane.setVisible(btnMore.isSelected());
            pack();
        }
    };

    /**
     * Opens the dialog outside the application with a plain Exception, so the final headline
     * branch runs with that exception's message.
     */
    public static void main(String args[]) throws Exception {
        UiUtils.installLookAndFeel();
        ObjectViewLoader.registerComponents();
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");

        new ScriptErrorDialog(new Exception()).setVisible(true);
    }
}
