/*
 * Shows JavaScript in a styled text pane inside a scroll pane, coloured by a binder. The binder's
 * token resolver marks the names found in the current scripting context. The resolver reads the
 * context field on every call, and setScriptingContext triggers highlighting itself, so a new
 * context is applied at once. Every text edit reaches textChanged through one document listener,
 * which setDocument moves to the new document, and is republished as the "scriptSource" and
 * "script" property changes.
 */
package rus.sketchpad.gui.components.expression;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

import al.JSScanner;
import al.ScriptEditorBinder;
import al.TokenResolver;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;

/**
 * The script editor (tag "script-editor"): a coloured JavaScript text pane. The names of the
 * scripting context are marked; the text is the "script" and, as a JS source, the bound
 * "scriptSource" property (changes are announced).
 */
public class JSEditorPanel extends JPanel {

    private final JTextPane editor = new JTextPane();
    private ScriptingContext scriptingContext;
    private final ScriptEditorBinder highlighter;
    /**
     * The old value of the first change announcement.
     */
    private ScriptSource lastSource = ScriptSource.EMPTY_JS;

    private final DocumentListener changeListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            textChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            textChanged();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    };

    public JSEditorPanel() {
        super(new BorderLayout());
        editor.setFont(new Font("Monospaced", Font.PLAIN, 13));
        JScrollPane scroll = new JScrollPane(editor);
        scroll.setPreferredSize(new Dimension(400, 200));
        add(scroll, BorderLayout.CENTER);
        highlighter = new ScriptEditorBinder(new JSScanner(new TokenResolver() {
            public int resolve(String image) {
                // Read once into a local, so both lookups use the same context. A name that is a
                // key of the context's variables, or a name known to its name context, is marked;
                // everything else gets -1.
                ScriptingContext context = scriptingContext;
                if (null != context) {
                    if (context.getVariables().containsKey(image))
                        return JSScanner.KNOWN_NAME;
                    if (null != context.getNameContext() && context.getNameContext().hasName(image))
                        return JSScanner.KNOWN_NAME;
                }
                return -1;
            }
        }), editor);
        editor.getDocument().addDocumentListener(changeListener);
    }

    public String getScript() {
        return editor.getText();
    }

    public void setScript(String script) {
        // setText fires document events, so textChanged announces the new text. The caret is moved
        // to 0 so the script is shown from its top.
        editor.setText(null == script ? "" : script);
        editor.setCaretPosition(0);
    }

    public ScriptSource getScriptSource() {
        return ScriptSource.ofScript(getScript());
    }

    /** Sources of other kinds are shown as their JS translation when they have one. */
    public void setScriptSource(ScriptSource source) {
        String text = "";
        if (null != source) {
            // A source whose conversion to JS fails is shown as its raw source text; a null source
            // is shown as empty.
            try {
                text = source.convert(rus.sketchpad.helpers.scripting.SourceType.JS);
            } catch (Exception e) {
                text = source.getSource();
            }
        }
        // Text equal to the current script is not written again. So when a listener sets back the
        // value it just received, the caret stays put and no further change is announced.
        if (!text.equals(getScript()))
            setScript(text);
    }

    public ScriptingContext getScriptingContext() {
        return scriptingContext;
    }

    public void setScriptingContext(ScriptingContext context) {
        this.scriptingContext = context;
        // marks the names of the new context
        highlighter.highlight();
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    public void setDocument(StyledDocument document) {
        // The listener is moved from the old document, so the old one no longer reports.
        // textChanged is called directly because swapping in a document fires no insert events.
        editor.getDocument().removeDocumentListener(changeListener);
        editor.setDocument(document);
        document.addDocumentListener(changeListener);
        textChanged();
    }

    public JTextPane getEditor() {
        return editor;
    }

    public void setEditable(boolean editable) {
        editor.setEditable(editable);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    private void textChanged() {
        ScriptSource old = lastSource;
        lastSource = getScriptSource();
        // Component.firePropertyChange skips the event when the old and new values are equal, so
        // an edit that leaves the text the same announces nothing.
        firePropertyChange("scriptSource", old, lastSource);
        firePropertyChange("script", null == old ? null : old.getSource(), lastSource.getSource());
    }

    /** Inserts text at the caret, replacing the selection. */
    public void insertText(String text) {
        try {
            // The removal and the insertion are separate document edits, so replacing a selection
            // announces two changes. A BadLocationException is rethrown unchecked.
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            Document doc = editor.getDocument();
            if (end > start)
                doc.remove(start, end - start);
            doc.insertString(start, text, null);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }
}
