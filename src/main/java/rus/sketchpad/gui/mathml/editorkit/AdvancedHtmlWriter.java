package rus.sketchpad.gui.mathml.editorkit;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * HTML writer that chooses which characters beyond ASCII are written as numeric entities: the
 * ones the escape filter accepts are escaped as the standard writer does, the others are written
 * as they are (for example Cyrillic text stays readable).
 */
public class AdvancedHtmlWriter extends HTMLWriter {
    private final CharFilter escapeFilter;

    public AdvancedHtmlWriter(Writer w, HTMLDocument doc, int pos, int len, CharFilter escapeFilter) {
        super(w, doc, pos, len);
        // A null filter is replaced here so accepts can be called without a null check.
        this.escapeFilter = null == escapeFilter ? CharFilter.ACCEPT_NONE : escapeFilter;
    }

    /**
     * Runs of characters are handed to the standard writer, which escapes markup characters and
     * characters beyond ASCII; a character beyond ASCII that the filter does not accept is
     * written straight to the output instead.
     */
    protected void output(char[] chars, int start, int length) throws IOException {
        int last = start;
        int end = start + length;
        for (int i = start; i < end; i++) {
            char c = chars[i];
            // Characters up to 127 always go to the standard writer, so markup characters such as
            // < and & are still escaped.
            if (c > 127 && !escapeFilter.accepts(c)) {
                // The pending run is flushed first to keep the output order. For "aЖb" with Ж not
                // accepted, "a" is escaped as usual, then Ж is written raw, then "b".
                if (i > last)
                    super.output(chars, last, i - last);
                getWriter().write(chars, i, 1);
                last = i + 1;
            }
        }
        if (end > last)
            super.output(chars, last, end - last);
    }
}
