/*
 * Parses TeX markup into layout lists by feeding the source string through a tokenizer bound to a
 * fresh parse stack, and wraps parse errors with their position.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import java.util.List;

import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXTokenizer;

/**
 * LaTeX markup parser.
 *
 */
public class TeXFormulaParser {
    public static List parseTeX(String source) throws TeXParseException {
        TeXParseStack stack = new TeXParseStack(false);
        TeXTokenizer tk = new TeXTokenizer(stack);
        tk.parse(source);
        List result = tk.finishAll();

        return result;
    }

    /**
     * Unlike parseTeX, this lets the caller allow nested dollar signs, and it ends with finish
     * rather than finishAll.
     */
    public static List parseTeXWithOptions(String source,
                                           boolean allow_nested_dollars) throws TeXParseException {
        TeXParseStack stack = new TeXParseStack(allow_nested_dollars);
        TeXTokenizer tk = new TeXTokenizer(stack);

        tk.parse(source);

        return tk.finish();
    }

    public static class TeXParseException extends Exception {
        private final int lineNumber;
        private final int so;

        @Deprecated
        public TeXParseException() {
            super();
            lineNumber = -1;
            so = -1;
        }

        public TeXParseException(String text) {
            super(text);
            lineNumber = -1;
            so = -1;
        }

        /**
         * Wraps an earlier parse exception as the cause, together with a line number and so, which
         * getMessage places in the localized text.
         */
        public TeXParseException(TeXParseException ex, int lineNumber, int so) {
            super(ex);
            this.lineNumber = lineNumber;
            this.so = so;
        }

        @Override
        public String getMessage() {
            // With a cause, the message comes from the from-tex.tex-parse-exception-with-cause
            // pattern, filled with the cause's message, the line number and so. The other
            // constructors set no cause, so their own text is returned.
            if (null != getCause()) {
                return ParserMessages.formatMessage("from-tex.tex-parse-exception-with-cause",
                    getCause().getMessage(), lineNumber, so);
            } else {
                return super.getMessage();
            }
        }

    }
}
