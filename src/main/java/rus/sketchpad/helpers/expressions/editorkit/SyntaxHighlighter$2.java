package rus.sketchpad.helpers.expressions.editorkit;

/**
 * Deferred task that restyles the document after an edit.
 */
class SyntaxHighlighter$2 implements Runnable {
    final SyntaxHighlighter highlighter;

    SyntaxHighlighter$2(SyntaxHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    public void run() {
        highlighter.rehighlight();
    }
}
