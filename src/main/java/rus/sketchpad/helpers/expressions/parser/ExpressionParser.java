/*
 * Builds an expression tree from formula text by recursive descent with one method per precedence
 * level. The chain runs parseExpr, parseAndOr, parseComparison, parseAdditive, parseUnary,
 * parseMultiplicative, parsePower, parsePrimary, and each level calls the next tighter one for its
 * operands. All reading goes through one Lexer whose reader and token chain are replaced at the
 * start of every parse, so an instance handles one parse at a time. parseRoot wraps the tree in a
 * Group spanning the lexer's whole token chain, blanks and comments included, and parseCached adds
 * a static cache keyed by source text.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.helpers.CharReader;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.Blank;
import expr.ConstantNode;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

/**
 * Парсер выражений, включая функции и константы и парсинг выражений с условиями
 */
public final class ExpressionParser {

    /**
     * Matches an all-digit literal, which parseNumber turns into an integer type instead of a
     * Double.
     */
    private static Pattern digitPattern = Pattern.compile("\\d+");
    private static final String plusOp = Operator.PLUS.getOp();
    private static final String minusOp = Operator.MINUS.getOp();
    /**
     * Only the first character is kept because parsePower tests it with the single-character
     * lexer.match.
     */
    private static final char powOp = Operator.POW.getOp().charAt(0);

    /**
     * the parser the expression parser is delegating low level tasks to
     */
    private final Lexer lexer;
    /**
     * Shared by all instances; keys are held weakly and values softly, so an entry can vanish once
     * its key string is unreachable or memory runs short, and a miss simply parses again.
     */
    private static final Map cache = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.SOFT);
    /**
     * Stored in place of a null parse result, since a null from cache.get already means the text
     * is not cached.
     */
    private static final Object nullMarker = new Object();

    /**
     * Initialize
     */
    public ExpressionParser() {
        this.lexer = new Lexer();
    }

    /**
     * Initialize a expression parser instance with a specific arithmetic parser
     *
     * @param lexer parser to use
     */
    public ExpressionParser(final Lexer lexer) {
        this.lexer = lexer;
    }


    /**
     * On a hit the stored Group itself is returned, so every caller asking for that key gets the
     * same tree object.
     */
    public Group parseCached(String code) throws ParseException {
        final Object val = cache.get(code);
        if (val == nullMarker)
            return null;

        if (val == null) {
            Group tree = parseText(code);

            if (tree == null)
                cache.put(code, nullMarker);
            else
                cache.put(code, tree);
            return tree;
        }
        return (Group) val;
    }


    /**
     * reset must come first: it installs a new reader over text and clears the previous token
     * chain.
     */
    private Group parseText(final String text) throws ParseException {
        lexer.reset(text);
        return parseRoot();
    }


    /**
     * Reads from a caller-supplied reader and bypasses the cache.
     */
    public Group parse(final CharReader reader) throws ParseException {
        lexer.setSource(reader);
        return parseRoot();
    }


    private Group parseRoot() throws ParseException {
        ExpressionNode root = parseExpr();
        // Leftover input is an error, e.g. "1 2" parses 1 and then fails at position 2, which the
        // message shows as 3.
        if (!this.lexer.isEOF())
            ParseException.throwExpectedAt(ParseException.getMessageText("token.end-of-file"),
                    lexer.getSourceText(), lexer.getPosition());
        Token head = lexer.getHead();
        Token tail = lexer.getTail();

        // Both are null only when nothing was appended, as for empty text, where parseExpr made a
        // detached EOF token that then bounds the Group.
        if (head == null && tail == null)
            return new Group(root, root.getStartToken(), root.getEndToken());

        return new Group(root, head, tail);
    }


    private ExpressionNode parseExpr() throws ParseException {
        // Input that is empty or only blanks and comments yields a Blank node; the skip appends
        // those tokens, so head and tail span them, while "" uses a new EOF token.
        if (this.lexer.atEndAfterSkip(true)) {
            if (lexer.getHead() != null && lexer.getTail() != null)
                return new Blank(lexer.getHead(), lexer.getTail());
            Token t = new Token(Lexer.EOF, "");
            return new Blank(t, t);
        }
        return this.parseAndOr();
    }


    private ExpressionNode parseAndOr() throws ParseException {
        ExpressionNode left = this.parseComparison();
        // The loop gives left associativity at one level: "a & b | c" builds ((a & b) | c).
        while (lexer.isNextCharIn("&|")) {
            Token op = lexer.expectToken(Lexer.OPERATOR);
            ExpressionNode right = this.parseComparison();
            left = new BinaryNode(Operator.fromOp(op.getContent()), left, right);
        }
        return left;
    }

    private ExpressionNode parseComparison() throws ParseException {
        ExpressionNode left = this.parseAdditive();
        // isNextCharIn sees only the next character; the whole operator, e.g. "<=" or "!=", is
        // read by expectToken.
        while (lexer.isNextCharIn("=><!")) {
            Token op = lexer.expectToken(Lexer.OPERATOR);
            ExpressionNode right = this.parseAdditive();
            left = new BinaryNode(Operator.fromOp(op.getContent()), left, right);
        }
        return left;
    }

    /**
     * "+" and "-" operations
     */
    private ExpressionNode parseAdditive() throws ParseException {
        // Only the first operand goes through parseUnary, so a sign is accepted only at the start;
        // "a-b-c" builds ((a-b)-c).
        ExpressionNode left = this.parseUnary();
        while (lexer.isNextCharIn("+-")) {
            Token op = lexer.expectToken(Lexer.OPERATOR);
            ExpressionNode right = this.parseMultiplicative();
            left = new BinaryNode(Operator.fromOp(op.getContent()), left, right);
        }
        return left;
    }

    /**
     * multiplication and "/"
     */
    private ExpressionNode parseMultiplicative() throws ParseException {
        ExpressionNode left = this.parsePower();
        // "8/4*2" builds ((8/4)*2), which is 4.
        while (lexer.isNextCharIn("*/%")) {
            Token op = lexer.expectToken(Lexer.OPERATOR);
            ExpressionNode right = this.parsePower();
            left = new BinaryNode(Operator.fromOp(op.getContent()), left, right);
        }
        return left;
    }



    /**
     * степень является правоассоциативным оператором! это значит - применить самое левое - самое последнее.
     */
    private ExpressionNode parsePower() throws ParseException {
        // Trace "2^3^2": left is 2, '^' is seen, and the recursive call parses 3^2 and consumes
        // every following '^', so the loop ends after one pass with 2^(3^2).
        ExpressionNode left = this.parsePrimary();
        while (lexer.match(powOp)) {
            // match only peeks after skipping blanks, so the operator token is consumed here.
            Token op = lexer.nextToken();
            ExpressionNode right = this.parsePower();
            left = new BinaryNode(Operator.fromOp(op.getContent()), left, right);
        }
        return left;
    }

    /**
     * унарные операции
     */
    private ExpressionNode parseUnary() throws ParseException {
        // вид на следующий токен - спрашиваем тип.
        if (lexer.peekTokenType() == Lexer.OPERATOR) {
            // A leading sign applies to a whole multiplicative term, e.g. "-a*b" becomes
            // Negation(a*b); the flag is true only for minus, and any other operator here, e.g.
            // "*", fails.
            Token op = lexer.nextToken();
            String oper = op.getContent();
            // check
            if (!plusOp.equals(oper) && !minusOp.equals(oper))
                ParseException.throwExpectedAt("'+'/'-'", oper, op.getStartPos());

            ExpressionNode argument = this.parseMultiplicative();
            return new Negation(argument, minusOp.equals(oper), op, argument.getEndToken());
        } else
            return this.parseMultiplicative();
    }

    /**
     * элементарные конструкции: переменная, число, выражение в скобках, функция с аргументом.
     */
    private ExpressionNode parsePrimary() throws ParseException {
        // peekTokenType skips blanks and comments but leaves the token itself unread.
        switch (lexer.peekTokenType()) {
            case Lexer.IDENTIFIER: {
                Token token = lexer.nextToken();
                // An identifier directly followed by "(" is a call, e.g. "max(a;b)"; otherwise it
                // is a variable.
                if (lexer.peekTokenType() == Lexer.L_BR)
                    return this.parseFunctionCall(token);
                else
                    return this.parseIdentifier(token);

            }
            case Lexer.NUMBER:
                return this.parseNumber();
            case Lexer.STRING:
                return this.parseStringLiteral();
            case Lexer.L_BR: {
                Token start;
                Token end;
                start = lexer.nextToken();
                ExpressionNode r = this.parseExpr();
                end = lexer.nextToken();
                // expectedAt always throws, so for "(a" followed by end of input the node is never
                // built.
                if (end.getTokenType() != Lexer.R_BR)
                    ParseException.expectedAt(")", end);
                return new BracketsNode(r, start, end);
            }
            default:
                // The token is consumed so the error can show its content and start position.
                Token tok = lexer.nextToken();
                throw ParseException.unexpectedAt(tok);
        }
    }

    /**
     * Arguments are separated by ';' because ',' can belong to a number. "f()" gives an empty
     * list; "f(a;b)" parses a, requires ';', then parses b, and the loop stops on ')', which
     * expectToken then consumes as end.
     */
    private FunctionCall parseFunctionCall(Token token) throws ParseException {
        Token start = lexer.expectToken(Lexer.L_BR);
        // начало списка аргументов
        List list = new ArrayList();
        Token end;
        // цикл параметров
        while (true) {
            if (lexer.match(')')) {
                break;
            }
            // читаем аргумент
            if (!list.isEmpty()) {
                // есть ли еще аргумент?
                lexer.expectToken(Lexer.ARGS_DELIMITER);
            }
            list.add(this.parseExpr());
        }
        end = lexer.expectToken(Lexer.R_BR);
        ArgumentListNode list1 = new ArgumentListNode(list, start, end);
        return new FunctionCall(token.getContent(), list1, token, end);
    }


    /**
     * считать переменную
     */
    private VariableNode parseIdentifier(Token token) throws ParseException {
        if (token.getTokenType() != Lexer.IDENTIFIER)
            ParseException.expectedAt(ParseException.getMessageText("token.identifier"), token);
        return new VariableNode(token.getContent(), token, token);
    }

    /**
     * считать константу
     */
    private ConstantNode parseNumber() throws ParseException {
        Token startToken = lexer.nextToken();
        if (startToken.getTokenType() != Lexer.NUMBER)
            ParseException.expectedAt(ParseException.getMessageText("token.number"), startToken);
        String num = startToken.getContent();
        final Number value;
        // "42" gives a Long, and any 18 digits fit a long, while "12345678901234567890" (20
        // digits) gives a BigInteger. "1,5" has its comma replaced and gives Double 1.5, and "2e3"
        // gives Double 2000.0.
        if (digitPattern.matcher(num).matches()) {
            if (num.length() <= 18)
                value = new Long(num);
            else
                value = new BigInteger(num);
        } else
            value = new Double(num.replaceAll("\\,", "."));
        return new ConstantNode(NodeType.NUMBER, value, startToken, startToken);
    }

    private ConstantNode parseStringLiteral() throws ParseException {
        Token start = lexer.nextToken();
        if (start.getTokenType() != Lexer.STRING)
            ParseException.expectedAt(ParseException.getMessageText("token.string"), start);
        // Content is the text between the quotes, without them.
        return new ConstantNode(NodeType.STRING, start.getContent(), start, start);
    }


    /**
     * The lexer's head and tail still describe the token chain of the last parse.
     */
    public Lexer getParser() {
        return lexer;
    }

}
