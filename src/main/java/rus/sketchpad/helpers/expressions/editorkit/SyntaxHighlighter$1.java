package rus.sketchpad.helpers.expressions.editorkit;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reparses on text changes only; attribute changes are ignored, which keeps restyling from
 * triggering itself.
 */
class SyntaxHighlighter$1 implements DocumentListener {
    final SyntaxHighlighter highlighter;

    SyntaxHighlighter$1(SyntaxHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    public void insertUpdate(DocumentEvent e) {
        highlighter.onUpdated();
    }

    public void removeUpdate(DocumentEvent e) {
        highlighter.onUpdated();
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
