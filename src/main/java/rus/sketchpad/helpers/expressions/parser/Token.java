/*
 * Holds one lexeme: its type code, text, half-open source span [startPos, endPos) and links to the
 * previous and next tokens in the chain the Lexer builds. The fields are mutable, and the Lexer
 * sets positions and links after construction. Static helpers turn type codes into localized names
 * or descriptions for error messages.
 */
package rus.sketchpad.helpers.expressions.parser;

/**
 * Lexical structure token
 */
public final class Token {
    /**
     * Public copies of the Lexer's package-private codes, so code outside the package can test
     * token types.
     */
    public static final int EOF = Lexer.EOF;
    public static final int BLANK = Lexer.BLANK;
    public static final int IDENTIFIER = Lexer.IDENTIFIER;
    public static final int NUMBER = Lexer.NUMBER;
    public static final int STRING = Lexer.STRING;
    public static final int OPERATOR = Lexer.OPERATOR;
    public static final int LEFT_BRACKET = Lexer.L_BR;
    public static final int RIGHT_BRACKET = Lexer.R_BR;
    public static final int ARGS_DELIMITER = Lexer.ARGS_DELIMITER;
    public static final int COMMENT = Lexer.COMMENT;

    private int tokenType;
    /**
     * For strings and comments the content excludes the delimiters; getRawContent restores them.
     */
    private String content;
    private int startPos;
    private int endPos;
    private Token next;
    private Token prev;

    public Token(int type, String text) {
        this.tokenType = type;
        this.content = text;
    }

    public int getTokenType() {
        return tokenType;
    }

    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    public String getContent() {
        return content;
    }

    public String getRawContent() {
        if (tokenType == Lexer.COMMENT)
            return "/*" + getContent() + "*/";
        if (tokenType == Lexer.STRING)
            return "\"" + getContent() + "\"";
        return getContent();
    }

    public void setContent(String text) {
        this.content = text;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int pos) {
        this.startPos = pos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int pos) {
        this.endPos = pos;
    }

    /**
     * Half-open: with start 3 and end 5, positions 3 and 4 are inside and 5 is not.
     */
    public boolean contains(int pos) {
        return pos >= startPos && pos < endPos;
    }

    public Token getNext() {
        return next;
    }

    /**
     * Same as getNext.
     */
    public Token next() {
        return next;
    }

    public void setNext(Token token) {
        this.next = token;
    }

    public Token getPrev() {
        return prev;
    }

    public void setPrev(Token token) {
        this.prev = token;
    }

    /**
     * Debugging form; types that carry text show it in brackets.
     */
    public String toString() {
        switch (tokenType) {
            case Lexer.EOF:
                return "EOF";
            case Lexer.BLANK:
                return "BLANK[" + content + "]";
            case Lexer.IDENTIFIER:
                return "IDENTIFIER[" + content + "]";
            case Lexer.NUMBER:
                return "NUMBER[" + content + "]";
            case Lexer.STRING:
                return "STRING[" + content + "]";
            case Lexer.OPERATOR:
                return "OPERATOR[" + content + "]";
            case Lexer.L_BR:
                return "L_BR";
            case Lexer.R_BR:
                return "R_BR";
            case Lexer.ARGS_DELIMITER:
                return "ARGS_DELIMITER";
            case Lexer.COMMENT:
                return "COMMENT[" + content + "]";
            default:
                return "UNKNOWN TYPE :" + tokenType;

        }
    }

    /**
     * Локализованное название для лексемы.
     *
     * @param type тип лексемы
     * @return название типа
     */
    public static String tokenTypeName(int type) {
        // Names come from the messages bundle; an unknown code gets a fixed, non-localized text.
        switch (type) {
            case Lexer.EOF:
                return ParseException.getMessageText("token.end-of-file");
            case Lexer.BLANK:
                return ParseException.getMessageText("token.blank");
            case Lexer.IDENTIFIER:
                return ParseException.getMessageText("token.identifier");
            case Lexer.NUMBER:
                return ParseException.getMessageText("token.number");
            case Lexer.STRING:
                return ParseException.getMessageText("token.string");
            case Lexer.OPERATOR:
                return ParseException.getMessageText("token.operator");
            case Lexer.L_BR:
                return ParseException.getMessageText("token.left-brace");
            case Lexer.R_BR:
                return ParseException.getMessageText("token.right-brace");
            case Lexer.ARGS_DELIMITER:
                return ParseException.getMessageText("token.args-delimiter");
            case Lexer.COMMENT:
                return ParseException.getMessageText("token.comment");
            default:
                return "UNKNOWN TYPE :" + type;
        }
    }

    /**
     * Describe token as string (тип + содержимое).
     *
     * @param token токен
     * @return строка с описанием токена
     */
    public static String describe(Token token) {
        // Null or whitespace-only content, or an EOF token, gives just the type name; an
        // identifier "x" gives the name followed by "[x]".
        int type = token.getTokenType();
        String code = token.getContent();
        if (code == null || code.trim().length() <= 0 || type == Lexer.EOF)
            return tokenTypeName(type);
        return tokenTypeName(type) + '[' + code + ']';
    }
}
