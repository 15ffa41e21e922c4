/*
 * Breaks a script into a list of tokens in one left-to-right pass, with no lookback and no state
 * kept between calls. Each token records its kind and its span in the text. Keywords come from a
 * fixed set. Other identifiers go to the optional resolver, whose answer can be any kind number.
 */
package al;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits JavaScript source into coloured tokens: comments, strings, numbers, keywords, operators
 * and identifiers. The resolver may give identifiers a kind of their own (e.g. 11 for the names
 * of the scripting context).
 */
public class JSScanner {

    public static final int PLAIN = 0;
    public static final int KEYWORD = 1;
    public static final int STRING = 2;
    public static final int NUMBER = 3;
    public static final int COMMENT = 4;
    public static final int OPERATOR = 5;
    public static final int IDENTIFIER = 10;
    public static final int KNOWN_NAME = 11;

    /**
     * The literals true, false, null and undefined are in this set, so they are coloured as
     * keywords.
     */
    private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "break", "case", "catch", "continue", "default", "delete", "do", "else", "false", "finally",
        "for", "function", "if", "in", "instanceof", "new", "null", "return", "switch", "this",
        "throw", "true", "try", "typeof", "var", "void", "while", "with", "undefined",
    }));

    /** A token: kind, start offset and length in the scanned text. */
    public static final class Token {
        public final int kind;
        public final int start;
        public final int length;

        Token(int kind, int start, int length) {
            this.kind = kind;
            this.start = start;
            this.length = length;
        }

        public String toString() {
            return kind + "@" + start + "+" + length;
        }
    }

    private final TokenResolver resolver;

    public JSScanner(TokenResolver resolver) {
        this.resolver = resolver;
    }

    public JSScanner() {
        this(null);
    }

    /**
     * Tokens come out in text order and never overlap. Whitespace produces no token, so the gaps
     * between tokens hold only whitespace.
     */
    public List scan(String text) {
        List tokens = new ArrayList();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                ++i;
                continue;
            }
            // A line comment stops before the newline; the newline is then skipped as whitespace.
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                while (i < n && text.charAt(i) != '\n')
                    ++i;
                tokens.add(new Token(COMMENT, start, i - start));
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
                tokens.add(new Token(COMMENT, start, i - start));
            } else if (c == '"' || c == '\'') {
                ++i;
                // A backslash skips the next character, so \" does not close the string; a newline
                // ends an unclosed string.
                while (i < n && text.charAt(i) != c && text.charAt(i) != '\n') {
                    if (text.charAt(i) == '\\')
                        ++i;
                    ++i;
                }
                if (i < n && text.charAt(i) == c)
                    ++i;
                // A backslash as the last character pushes i to n+1, so i is clamped back to the
                // text length.
                i = Math.min(i, n);
                tokens.add(new Token(STRING, start, i - start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                // Letters, digits and dots are taken greedily, so 0x1F, 1e5 and 1.2.3 are single
                // tokens, while 1e-5 splits into 1e, an operator - and 5.
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'))
                    ++i;
                tokens.add(new Token(NUMBER, start, i - start));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i)))
                    ++i;
                String image = text.substring(start, i);
                int kind;
                if (KEYWORDS.contains(image)) {
                    kind = KEYWORD;
                } else {
                    // With no resolver, or a negative answer, the name becomes IDENTIFIER.
                    kind = null == resolver ? -1 : resolver.resolve(image);
                    if (kind < 0)
                        kind = IDENTIFIER;
                }
                tokens.add(new Token(kind, start, i - start));
            } else {
                // Anything else is a one-character operator, so == gives two OPERATOR tokens.
                ++i;
                tokens.add(new Token(OPERATOR, start, 1));
            }
        }
        return tokens;
    }
}
