/*
 * Listens to the styled document of a text pane and recolours the whole text after edits. Each
 * insert or remove queues one highlight run on the Swing event thread. Edits that arrive before
 * that run share it. The run resets the text to the plain style, scans it with the JSScanner, and
 * paints each token with the attributes for its kind. When the pane gets a new document, the
 * listener moves to that document.
 */
package al;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the JavaScript in a text pane coloured: after every edit the text is scanned again and
 * the token kinds are painted as character attributes.
 */
public class ScriptEditorBinder implements DocumentListener {
    private static final Log log = LogFactory.getLog(ScriptEditorBinder.class);

    /**
     * Maps a token kind to its attributes. Kinds that have no entry, such as numbers a resolver
     * makes up, are skipped in highlight and keep the plain style.
     */
    private static final Map STYLES = new HashMap();

    static {
        STYLES.put(Integer.valueOf(JSScanner.PLAIN), style(Color.BLACK, false, false));
        STYLES.put(Integer.valueOf(JSScanner.KEYWORD), style(new Color(0x00, 0x00, 0x99), true, false));
        STYLES.put(Integer.valueOf(JSScanner.STRING), style(new Color(0x00, 0x80, 0x00), false, false));
        STYLES.put(Integer.valueOf(JSScanner.NUMBER), style(new Color(0x99, 0x33, 0x00), false, false));
        STYLES.put(Integer.valueOf(JSScanner.COMMENT), style(Color.GRAY, false, true));
        STYLES.put(Integer.valueOf(JSScanner.OPERATOR), style(Color.BLACK, false, false));
        STYLES.put(Integer.valueOf(JSScanner.IDENTIFIER), style(Color.BLACK, false, false));
        STYLES.put(Integer.valueOf(JSScanner.KNOWN_NAME), style(new Color(0x66, 0x00, 0x99), true, false));
    }

    private static SimpleAttributeSet style(Color color, boolean bold, boolean italic) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, color);
        StyleConstants.setBold(a, bold);
        StyleConstants.setItalic(a, italic);
        return a;
    }

    private final JSScanner scanner;
    private final JTextPane pane;
    private StyledDocument document;
    private boolean pending = false;

    /**
     * The listener on the "document" property moves this binder along when setDocument gives the
     * pane a new document.
     */
    public ScriptEditorBinder(JSScanner scanner, JTextPane pane) {
        this.scanner = scanner;
        this.pane = pane;
        attach(pane.getStyledDocument());
        pane.addPropertyChangeListener("document", new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                attach(ScriptEditorBinder.this.pane.getStyledDocument());
            }
        });
    }

    /**
     * The binder unhooks from the old document first, so the old document no longer triggers
     * colouring. It then queues a colouring of the new text.
     */
    private void attach(StyledDocument doc) {
        if (null != document)
            document.removeDocumentListener(this);
        document = doc;
        if (null != document) {
            document.addDocumentListener(this);
            schedule();
        }
    }

    public void insertUpdate(DocumentEvent e) {
        schedule();
    }

    public void removeUpdate(DocumentEvent e) {
        schedule();
    }

    /**
     * setCharacterAttributes in highlight fires this notification; scheduling here would recolour
     * endlessly.
     */
    public void changedUpdate(DocumentEvent e) {
        // attribute changes are what this binder makes itself
    }

    /** Attributes may not be changed inside a document notification: the colouring runs later. */
    private void schedule() {
        // While a run is already queued, further edits add nothing, so ten keystrokes before the
        // queued run give one highlight.
        if (pending)
            return;
        pending = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The flag is cleared before the run, so an edit that arrives after this point
                // queues a new run.
                pending = false;
                highlight();
            }
        });
    }

    public void highlight() {
        StyledDocument doc = document;
        if (null == doc)
            return;
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            log.warn("highlight", e);
            return;
        }
        // Replacing the attributes with the plain style first clears colours left by an earlier
        // scan. A word that stops being a keyword is an example. Tokens are then merged on top, so
        // whitespace stays plain.
        doc.setCharacterAttributes(0, text.length(), (SimpleAttributeSet) STYLES.get(Integer.valueOf(JSScanner.PLAIN)), true);
        List tokens = scanner.scan(text);
        for (Object o : tokens) {
            JSScanner.Token t = (JSScanner.Token) o;
            SimpleAttributeSet a = (SimpleAttributeSet) STYLES.get(Integer.valueOf(t.kind));
            if (null == a)
                continue;
            doc.setCharacterAttributes(t.start, t.length, a, false);
        }
    }

    public Document getDocument() {
        return document;
    }
}
