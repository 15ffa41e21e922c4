package rus.sketchpad.helpers.expressions.parser;

import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Лексический парсер выражений: разбивает входную строку на цепочку токенов.
 *
 */
public class Parser {

    private static final Log LOG = LogFactory.getLog(Parser.class);
    
    /**
     * Pattern для идентификаторов в выражении.
     */
    private static Pattern IDENTIFIER_PATTERN = Pattern.compile("[\\p{IsL}_\\$][\\p{LD}_\\$]*");
    
    private final Pattern numberPattern;

    static final char RESERVED_CHAR_1 = '5';
    static final char RESERVED_CHAR_2 = '5';
    static final char RESERVED_CHAR_3 = '5';

    /**
     * Входные данные
     */
    private CharStream stream;

    /*  **********************************************************************
     *
     * Линк токена (последовательность <tt>prev<tt>/<tt>next</tt> ниже),
     * по которой можно ходить в порядке генерации или наоборот.
     */
    /**
     * Ссылка на голову token-цепочки в соответствии с их порядком в исходном тексте.
     */
    private Token head = null;

    /**
     * Ссылка на хвост token-цепочки в соответствии с их линейным описанием.
     */
    private Token tail = null;

    /**
     * Создает Parser,  используя <tt>separator</tt> как разделитель дробной части.
     */
    public Parser(char separator) {
        // The separator is escaped with a backslash, so a regex metacharacter such as '.' matches
        // only itself; with ',' the pattern accepts "12,454e-435" but stops at the comma in
        // "123,5675" when the separator is '.'.
        numberPattern = Pattern.compile("\\d+(\\" + separator + "\\d+)?((e|E)(\\+|\\-)?\\d+)?");
    }

    /**
     * Создает парсер, допускающий "." и "," как разделитель в дробном числе.
     */
    public Parser() {
        // Accepts either '.' or ',' as the fractional part; the exponent needs at least one digit,
        // so "12e" matches only "12".
        numberPattern = Pattern.compile("\\d+([\\.\\,]\\d+)?((e|E)(\\+|\\-)?\\d+)?");
    }

    // **************************************************************************************
    // 
    // Методы работы с токенами.
    // Нужные только для парсинга последовательности токов.
    //
    /**
     * Возвращает следующий после blanks и комментариев token, проверяя его тип.
     *
     * @return следующий token, не null.
     * @throws ParseException если тип токена не совпадает с ожидаемым.
     */
    public Token nextToken(int tokenType) throws ParseException {
        Token token = nextToken();
        if (token.getTokenType() != tokenType) {
            throw ParseException.unexpected(tokenType, token);
        }
        return token;
    }

    /**
     * Возвращает следующий после skip token'ов (если таковые имеются) или EOF
     *
     * @return следующий token, в конце входных данных - token типа EOF.
     */
    public Token nextToken() {
        // Blanks and comments ahead of the token are linked into the chain before it, so the chain
        // keeps every piece of source text in order.
        skipBlanks();
        Token tk = _nextToken();
        linkToken(tk);
        return tk;
    }

    boolean isSkipToken(int tokenType) {
        return tokenType == Token.BLANK || tokenType == Token.COMMENT;
    }

    /**
     * Пропускает все токены не имеющие смысл.
     */
    private void skipBlanks() {

        // Each pass consumes one blank run or one comment and links it; the loop stops at the
        // first meaningful character or at end of input.
        while (!stream.isEOF()) {
            int tt = _peekTokenType();

            if (!isSkipToken(tt)) {
                return;
            }

            Token tk;
            if (tt == Token.BLANK) {
                tk = parseBlanks();
            } else {
                tk = parseComment();
            }
            linkToken(tk);
        }
    }

    /**
     * Пытается определить тип следующего token'а. Не загоняет его в линк.
     */
    public int peekTokenType() {
        // Skipped blanks and comments are linked and consumed, so peeking does advance the stream
        // past them; only the meaningful token itself is left unread.
        skipBlanks();
        return _peekTokenType();
    }

    @SneakyThrows
    private int _peekTokenType() {

        if (stream.isEOF()) {
            return Token.EOF;
        }
        final char c = stream.peek();
        if (Character.isWhitespace(c)) {
            return Token.BLANK;
        }
        if (match("/*", false)) {
            return Token.COMMENT;
        }

        if ("+-*/%^".indexOf(c) >= 0) {
            return Token.OPERATOR;
        }
        if (c == '(') {
            return Token.LEFT_BRACKET;
        }

        if (c == ')') {
            return Token.RIGHT_BRACKET;
        }
        if (Character.isDigit(c)) {
            return Token.NUMBER;
        }
        // Uses the Java identifier-start rule while parseIdentifier uses IDENTIFIER_PATTERN; the
        // two can disagree, as for a character that starts a Java identifier but is not a letter,
        // '_' or '$'.
        if (Character.isJavaIdentifierStart(c)) {
            return Token.IDENTIFIER;
        }
        if (c == '"') {
            return Token.STRING;
        }
        if (c == ';') {
            return Token.ARGS_DELIMITER;
        }
        // Any other character, such as '.' or ',' at the start, fails here, which is why ".123" is
        // never typed as a number.
        throw ParseException.unexpected(String.valueOf(c), stream.getPosition());
    }

    /**
     * Парсим в токен - возвращаем его значение
     */
    private Token _nextToken() {
        final int tt = _peekTokenType();
        if (tt == Token.BLANK) {
            return parseBlanks();
        }
        if (tt == Token.COMMENT) {
            return parseComment();
        }
        if (tt == Token.OPERATOR || tt == Token.LEFT_BRACKET || tt == Token.RIGHT_BRACKET || tt == Token.ARGS_DELIMITER) {
            return parseOneCharToken(tt);
        }

        if (tt == Token.NUMBER) {
            return parseNumber();
        }

        if (tt == Token.IDENTIFIER) {
            return parseIdentifier();
        }

        if (tt == Token.STRING) {
            return parseString();
        }
        if (tt == Token.EOF) {
            Token eof = new Token(Token.EOF, "<EOF>");
            eof.setStartPos(stream.getPosition());
            eof.setEndPos(stream.getPosition());
            return eof;
        }

        // Reachable only if _peekTokenType returns a type with no branch above.
        throw new AssertionError("Unknown token type:" + tt + " -- code bug");
    }

    /**
     * Возвращает идентификатор.
     *
     * @return token c типом Token.IDENTIFIER
     */
    Token parseIdentifier() {
        final int start = stream.getPosition();
        // The stream is expected to advance past the match, so the end position is read after it.
        final String s = stream.matches(IDENTIFIER_PATTERN);
        final Token token = new Token(Token.IDENTIFIER, s);
        token.setStartPos(start);
        token.setEndPos(stream.getPosition());
        return token;
    }

    /**
     * Возвращает число.
     */
    Token parseNumber() {
        int start = stream.getPosition();
        final String s = stream.matches(numberPattern);
        final Token token = new Token(Token.NUMBER, s);
        token.setStartPos(start);
        token.setEndPos(stream.getPosition());
        return token;
    }

    private Token parseOneCharToken(int tt) {
        Token token = new Token(tt, String.valueOf(stream.peek()));
        token.setStartPos(stream.getPosition());
        stream.advance();
        token.setEndPos(stream.getPosition());
        return token;
    }

    /**
     * Возвращает строку в кавычках.
     *
     * @throws AssertionError если в стриме нет открывающей кавычки.
     */
    Token parseString() {
        int start = stream.getPosition();
        final StringBuilder buffer = new StringBuilder();
        // match(char) skips blanks first, so leading whitespace before the quote is consumed here
        // before start was... note that start is taken before that skip and so includes the
        // blanks.
        if (!match('\"')) {
            throw new AssertionError("Not a string -- code bug!");
        }
        stream.advance();

        // No escape handling: the first '"' ends the string. An unterminated string runs to end of
        // input and the closing advance then happens at EOF.
        while (!stream.isEOF() && !match('\"', false)) {
            buffer.append(stream.peek());
            stream.advance();
        }
        // пропускаем закрывающую кавычку
        stream.advance();

        Token token = new Token(Token.STRING, buffer.toString());
        token.setStartPos(start);
        token.setEndPos(stream.getPosition());
        return token;
    }

    private void linkToken(Token token) {
        // An empty chain starts with this token as both head and tail; otherwise it is appended
        // after tail with both links set.
        if (tail == null && head == null) {
            head = token;
            tail = token;
            return;
        }
        tail.setNext(token);
        token.setPrev(tail);
        tail = token;
    }

    /**
     * Разбираем коментарий
     */
    Token parseComment() {
        int start = stream.getPosition();

        final StringBuilder buffer = new StringBuilder();
        if (!match("/*", false)) {
            throw new AssertionError("Not a comment -- code bug!");
        }
        stream.advance("/*".length());

        // Stops at end of input, so an unclosed comment runs to the end of input.
        while (!stream.isEOF() && !match("*/", false)) {
            buffer.append(stream.peek());
            stream.advance();
        }
        // пропускаем закрывающие "*/"
        if (!stream.isEOF())
            stream.advance("/*".length());

        Token token = new Token(Token.COMMENT, buffer.toString());
        token.setStartPos(start);
        token.setEndPos(stream.getPosition());
        return token;
    }

    /**
     * Пропускаем все blanks
     */
    private Token parseBlanks() {
        int start = stream.getPosition();

        final StringBuilder buffer = new StringBuilder();
        while (!stream.isEOF() && Character.isWhitespace(stream.peek())) {
            buffer.append(stream.peek());
            stream.advance();
        }
        Token token = new Token(Token.BLANK, buffer.toString());
        token.setStartPos(start);
        token.setEndPos(stream.getPosition());
        return token;
    }

    // -------------------------------------------------------------------------------------
    /**
     * Проверяет текущую позицию в стриме (после пропуска blanks) на соответствие заданному символу.
     *
     * @param c символ
     * @return true если символ совпадает с текущим в стриме
     */
    public boolean match(char c) {
        return match(c, true);
    }

    private boolean match(char c, boolean skipBlanks) {
        if (stream.isEOF()) {
            return false;
        }
        if (skipBlanks) {
            skipBlanks();
        }
        // EOF is checked again because skipping blanks may have reached the end.
        return !stream.isEOF() && stream.peek() == c;
    }

    private boolean match(String prefix, boolean skipBlanks) {
        if (stream.isEOF()) {
            return false;
        }
        if (skipBlanks) {
            skipBlanks();
        }
        return stream.startsWith(prefix);
    }

    /**
     * Выкидывает все Tokens (если таковые имеются) и начинает разбор новой строки, далее
     * можно ходить по {@link #head}, {@link #tail}.
     */
    public void reset(String anotherContent) {
        stream = new CharStream(anotherContent);
        head = null;
        tail = null;
    }

    public void reset(CharStream stream) {
        this.stream = stream;
        this.head = null;
        this.tail = null;
    }

    /**
     * Выкидывает все Tokens (если таковые имеются), далее
     * можно ходить по {@link #head}, {@link #tail}.
     */
    public void reset() {
        // Rewinds the current stream instead of replacing it, so reset(String) or
        // reset(CharStream) must have run first or stream is null.
        stream.reset();
        head = null;
        tail = null;
    }

    public Token getHead() {
        return head;
    }

    public Token getTail() {
        return tail;
    }

    /**
     * @return признак того, что входная строка лексически распарсена целиком
     */
    public boolean isEOF() {
        return stream.isEOF();
    }

    /**
     * @return признак того, что входная строка лексически распарсена целиком
     */
    public boolean isEOF(int startPos) {
        // startPos is not used; the result is the same as isEOF().
        return stream.isEOF();
    }

    /**
     * @return текущая позиция в исходном выражении
     */
    public int getPosition() {
        return stream.getPosition();
    }

    /**
     * @return если не EOF, то оставшаяся необработанная часть исходного выражения
     */
    public String left() {
        return stream.left();
    }

    /**
     * @return ссылка на token-цепочку в соответствии с их линейным описанием -head
     */
    public Token head() {
        return head;
    }

    /**
     * @return ссылка на token-цепочку в соответствии с их линейным описанием - tail
     */
    public Token tail() {
        return tail;
    }
}
