/*
 * A modal Swing dialog that runs JavaScript against a Rhino scope supplied by the caller. Source
 * typed into the lower text area is evaluated on Ctrl+Enter, and the input together with its
 * result or error message is appended to the read-only transcript above it. Evaluation happens
 * only when Rhino judges the text a complete compilable unit, and the input is cleared only after
 * a successful run. The constructor makes the dialog visible itself, and because the dialog is
 * modal that call blocks until the dialog is closed.
 */
package rus.sketchpad.gui.components.editors.scripteditor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import rus.sketchpad.global.ResourceHelper;

public class JSConsole extends JDialog {
    private static final Log log = LogFactory.getLog(JSConsole.class);
    /**
     * Shared by every evaluation, so variables and functions defined in one input remain visible
     * to later inputs.
     */
    private final Scriptable scope;
    private final JTextArea inputArea = new JTextArea();
    private final JTextArea outputArea = new JTextArea();
    private JScrollPane scrollOutput;

    public JSConsole(Frame ownerFrame, Scriptable scope) {
        super(ownerFrame, ResourceHelper.getString("javascript.console.title"), true);
        this.scope = scope;
        inputArea.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown()) {
                    String src = inputArea.getText();
                    Context cx = Context.enter();
                    try {
                        // Incomplete source, such as an unclosed brace, returns without evaluating
                        // so the user can keep typing; the finally block still exits the Context.
                        if (!cx.stringIsCompilableUnit(src)) return;
                    } finally {
                        Context.exit();
                    }
                    if (executeScript(src)) {
                        inputArea.setText("");
                    }
                    inputArea.requestFocus();
                }
            }
        });
        inputArea.setColumns(60);
        inputArea.setRows(10);
        outputArea.setColumns(60);
        outputArea.setRows(20);
        outputArea.setEditable(false);
        scrollOutput = new JScrollPane(outputArea);
        JScrollPane scrollInput = new JScrollPane(inputArea);
        JSplitPane splitPane;
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, scrollOutput, scrollInput);
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(splitPane, BorderLayout.CENTER);
        setSize(600, 600);
        setResizable(true);
        pack();
        // The dialog is modal, so setVisible does not return and the constructor does not finish
        // until the dialog is closed.
        setVisible(true);
    }

    private boolean executeScript(String src) {
        Context cx = Context.enter();
        String outText = outputArea.getText();
        // The buffer is presized to hold the old transcript, the new input and 100 characters of
        // slack for the prompt, separators and result.
        StringWriter out = new StringWriter(outText.length() + src.length() + 100);
        out.write(outText);
        out.write("js> ");
        out.write(src);
        out.write('\n');
        try {
            Object result = cx.evaluateString(scope, src, "<input>", 0, null);
            out.write("---------- output -----------\n");
            // The result is converted to a Java String, and String.valueOf turns a null conversion
            // into the text "null".
            out.write(String.valueOf(Context.jsToJava(result, String.class)));
            out.write('\n');
            return true;
        } catch (Throwable e) {
            out.write("---------- error -----------\n");
            out.write(e.getMessage());
            out.write('\n');
            return false;
        } finally {
            // This runs on both the success and the error path, so the transcript always shows the
            // input; it then scrolls to the bottom by requesting a 1x1 rectangle at the current
            // height of the output area.
            Context.exit();
            outputArea.setText(out.toString());
            int height = outputArea.getHeight();
            scrollOutput.getViewport().scrollRectToVisible(new Rectangle(0, height, 1, 1));
        }
    }

    public static void main(String[] args) throws Exception {
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
        Context cx = Context.enter();
        // initStandardObjects needs an entered Context, but the scope it returns stays usable
        // after exit because each evaluation enters its own Context.
        ScriptableObject scope = cx.initStandardObjects();
        Context.exit();
        new JSConsole(null, scope);
    }
}
