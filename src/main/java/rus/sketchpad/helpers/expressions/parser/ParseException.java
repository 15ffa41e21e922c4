/*
 * Carries parse errors whose messages are built from the localized messages bundle with
 * MessageFormat, showing positions 1-based. Construction is private: the static helpers build and
 * throw the exception, and their declared return type lets callers write "throw Helper(...)" so
 * the compiler treats the branch as ending. The unexpected overloads forward to the matching
 * helpers.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import rus.sketchpad.gui.LocaleManager;

/**
 * An exception is thrown during the parsing of formulas
 */
public final class ParseException extends RuntimeException {
    private static final ResourceBundle BUNDLE =
            LocaleManager.getBundle("rus/sketchpad/helpers/expressions/parser/messages");
    /**
     * -1 means no position was recorded; getPosition then falls back to the token.
     */
    private int position = -1;
    private Token token = null;

    private ParseException(String message) {
        super(message);
    }

    private ParseException(String message, int pos) {
        super(message);
        this.position = pos;
    }


    /**
     * Always throws; a 0-based pos of 0 appears as 1 in the message.
     */
    public static ParseException throwExpectedAt(String msg, String found, int pos) throws ParseException {
        String text = MessageFormat.format(BUNDLE.getString("expected-unexpected-at-position"),
                msg, found, Integer.valueOf(pos + 1));
        throw new ParseException(text, pos);
    }

    /**
     * The found text comes from Token.describe, and the position from the token's start.
     */
    public static ParseException expectedAt(String msg, Token token) throws ParseException {
        return ParseException.throwExpectedAt(msg,
                Token.describe(token),
                token.getStartPos());
    }

    public static ParseException throwUnexpectedAt(String msg, int pos) throws ParseException {
        String text = MessageFormat.format(BUNDLE.getString("unexpected-at-position"), msg, pos + 1);
        throw new ParseException(text, pos);
    }

    public static ParseException unexpectedAt(Token token) throws ParseException {
        return ParseException.throwUnexpectedAt(token.getContent(), token.getStartPos());
    }

    /**
     * The expected type code becomes its localized name, and the found text is the raw content.
     */
    public static ParseException throwExpectedTokenAt(int type, Token token) throws ParseException {
        String real;
        real = Token.tokenTypeName(type);

        String msg = MessageFormat.format(BUNDLE.getString("expected-unexpected-at-position"),
                real,
                token.getContent(),
                token.getStartPos() + 1);
        throw new ParseException(msg);
    }

    public static ParseException unexpected(String expected, String found, int pos) throws ParseException {
        return throwExpectedAt(expected, found, pos);
    }

    public static ParseException unexpected(String expected, Token token) throws ParseException {
        return expectedAt(expected, token);
    }

    public static ParseException unexpected(String found, int pos) throws ParseException {
        return throwUnexpectedAt(found, pos);
    }

    public static ParseException unexpected(int type, Token token) throws ParseException {
        return throwExpectedTokenAt(type, token);
    }

    /**
     * Prefers the recorded position, then the token's start, else -1.
     */
    public int getPosition() {
        if (position >= 0)
            return position;
        if (token != null)
            return token.getStartPos();
        return -1;
    }

    public Token getToken() {
        return token;
    }

    public static String getMessageText(String key) {
        return BUNDLE.getString(key);
    }

}
