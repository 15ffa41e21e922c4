/*
 * Shows the innermost cause of an exception together with Java and OS details, lets the user add a
 * report, and mails both. The four component fields must be filled while the superclass
 * constructor builds the form, because this constructor uses them right after super(). Recipient,
 * sender and subject come from the "support" node of the global settings, falling back to the
 * constants. The mailed text is cut to MAX_MSG_LENGTH characters.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.ErrorReporter;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/SendErrorDialog.xml")
public class SendErrorDialog extends SwixmlDialog {
    private static final Log log = LogFactory.getLog(SendErrorDialog.class);

    /**
     * Declared without initializers, so values assigned during the superclass constructor are
     * kept; an explicit "= null" would reset them once super() returns.
     */
    private JButton sendButton;
    private JButton btnCANCEL;
    private JTextArea stackTraceText;
    private JTextArea userReportText;

    public static final String SUPPORT_EMAIL = "hotline@support.example";
    public static final String FROM = "user-report@support.example";
    public static final String SUBJECT = "user-bug-report (SketchApp 2.0.0.10)";
    public static final int MAX_MSG_LENGTH = 1000;

    public SendErrorDialog(Throwable exception) {
        super();
        Throwable e = exception;
        // Example: a RuntimeException wrapping an IOException shows only the IOException's trace.
        while (e.getCause() != null){
            e = e.getCause();
        }
        final Throwable cause = e;


        // 200 is only the starting buffer capacity; the writer grows as needed.
        StringWriter sw = new StringWriter(200);

        sw.append(String.format("jre: %1$s %2$s\n", System.getProperty("java.version"), System.getProperty("java.vendor")));
        sw.append(String.format("OS: %1$s %2$s %3$s\n", System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version")));

        cause.printStackTrace(new PrintWriter(sw));
        stackTraceText.setText(sw.toString());

        btnCANCEL.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Only hides the dialog; it is not disposed here.
                setVisible(false);
            }
        });

        sendButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    // User text comes first, then the stack trace area's content, including any
                    // edits the user made there.
                    String msg = userReportText.getText() + "\n\nStackTrace:\n" + stackTraceText.getText();
                    int msgLength = msg.length();
                    SketchpadApplication app = SketchpadApplication.getApplication();
                    StorageReadNode root = app.getGlobalSettings().getLoadNode().getChild("support");
                    String to = root.getChild("email").getString(SUPPORT_EMAIL);
                    String from = root.getChild("from").getString(FROM);
                    String subject = root.getChild("subject").getString(SUBJECT);
                    // The cut applies to the combined text, so a long user report pushes the trace
                    // out: a 1200-character message is sent as its first 1000 characters.
                    String m = msg.substring(0, Math.min(msgLength, MAX_MSG_LENGTH));
                    // A false result from sendMail shows an error to the user, whereas exceptions
                    // thrown while gathering settings or sending are only logged.
                    if (!app.sendMail(to, from, subject, m)){
                        ErrorReporter.showError(ResourceHelper.getString("error.send-email"));
                    }
                } catch (Exception e) {
                    log.error("Error in sending user report", e);
                }
            }
        });
        getRootPane().setDefaultButton(sendButton);
    }

    public JButton getBtnSEND() {
        return sendButton;
    }

    public void setBtnSEND(JButton btnSEND) {
        this.sendButton = btnSEND;
    }

    public JButton getBtnCANCEL() {
        return btnCANCEL;
    }

    public void setBtnCANCEL(JButton btnCANCEL) {
        this.btnCANCEL = btnCANCEL;
    }

    public JTextArea getTextStackTrace() {
        return stackTraceText;
    }

    public void setTextStackTrace(JTextArea textStackTrace) {
        this.stackTraceText = textStackTrace;
    }

    public JTextArea getTextUserReport() {
        return userReportText;
    }

    public void setTextUserReport(JTextArea textUserReport) {
        this.userReportText = textUserReport;
    }
}
