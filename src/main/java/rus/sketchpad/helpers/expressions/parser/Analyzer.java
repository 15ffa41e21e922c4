/*
 * Recursive-descent parser that turns text into an expression tree under an ASTRootNode. A Parser
 * supplies tokens through match, peekTokenType and nextToken. The consume methods call one another
 * in precedence order: sum calls product, product calls power, power calls unary, and unary calls
 * back into consumeExpression for brackets and function arguments. The single Parser instance
 * holds the read position for the whole descent, so each public parse resets it before starting.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class Analyzer {

    private static final Log LOG = LogFactory.getLog(Analyzer.class);

    private static Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    private static final char POW_OP = Operator.POW.getOp().charAt(0);
    private static final String PLUS_OP = Operator.PLUS.getOp();
    private static final String MINUS_OP = Operator.MINUS.getOp();

    private final Parser parser;

    public Analyzer() {
        parser = new Parser();
    }

    public Analyzer(Parser parser) {
        this.parser = parser;
    }

    /**
     * Both overloads reset the shared parser to the new input and then run the same descent, so
     * one Analyzer can be reused for many inputs in turn.
     */
    public ASTRootNode parse(String input) {
        parser.reset(input);
        return parseUnit();
    }

    public ASTRootNode parse(CharStream stream) {
        parser.reset(stream);
        return parseUnit();
    }

    private ASTRootNode parseUnit() {
        Node root = consumeExpression();
        // Text left after a complete expression, such as the ')' in '1)', is reported together
        // with the remaining input and the position.
        if (!parser.isEOF()) {
            ParseException.unexpected("<EOF>", parser.left(), parser.getPosition());
        }
        Token head = parser.getHead();
        Token tail = parser.getTail();
        return new ASTRootNode(root, head, tail, head.getStartPos(), tail.getEndPos());
    }

    private Node consumeExpression() {
        return consumeSum();
    }

    private Node consumeSum() {
        // Left-associative loop: each + or - makes the tree built so far the left operand, so a -
        // b - c becomes (a - b) - c.
        Node result = consumeProduct();
        for (;;) {
            if (parser.match('+')) {
                String op = parser.nextToken().getContent();
                result = new ArithmeticNode(Operator.byOp(op), result, consumeProduct(), result.getStartPosition(),
                        parser.getPosition() - 1);
            } else if (parser.match('-')) {
                String op = parser.nextToken().getContent();
                result = new ArithmeticNode(Operator.byOp(op), result, consumeProduct(), result.getStartPosition(),
                        parser.getPosition() - 1);
            } else {
                break;
            }
        }
        return result;
    }

    private Node consumeProduct() {
        Node result = consumePower();
        for (;;) {
            // Same loop for *, / and %, with operands taken from consumePower, so x*y^2 keeps y^2
            // together as one operand.
            if (parser.match('*')) {
                String op = parser.nextToken().getContent();
                result = new ArithmeticNode(Operator.byOp(op), result, consumePower(), result.getStartPosition(), parser.getPosition());
            } else if (parser.match('/')) {
                String op = parser.nextToken().getContent();
                result = new ArithmeticNode(Operator.byOp(op), result, consumePower(), result.getStartPosition(), parser.getPosition());
            } else if (parser.match('%')) {
                String op = parser.nextToken().getContent();
                result = new ArithmeticNode(Operator.byOp(op), result, consumePower(), result.getStartPosition(), parser.getPosition());
            } else {
                return result;
            }
        }
    }


    private Node consumePower() {
        Node result = consumeUnary();
        for (;;) {
            if (parser.match(POW_OP)) {
                String op = parser.nextToken().getContent();
                // The right operand comes from a recursive consumePower call that absorbs any
                // further ^, so 2^3^4 becomes 2^(3^4) and this loop then ends.
                result = new ArithmeticNode(Operator.byOp(op), result, consumePower(), result.getStartPosition(), parser.getPosition());
            } else {
                return result;
            }
        }
    }

    @SneakyThrows
    private Node consumeUnary() {
        // Chooses the primary form from the peeked type of the next token without consuming it;
        // types not listed fall through to the error after the switch.
        switch (parser.peekTokenType()) {
            // identifier: variable or function call
            case 2: {
                Token ident = parser.nextToken();
                // An identifier directly followed by an opening bracket is a call, so 'sin(t)'
                // becomes a FunctionNode and 'sin' alone a VarNode.
                if (parser.peekTokenType() != 6) {
                    return createVariable(ident);
                }
                return consumeFunction(ident);
            }
            // number literal
            case 3:
                return consumeNumber();
            // string literal
            case 4:
                return consumeString();
            // unary operator
            case 5: {
                Token operator = parser.nextToken();
                String op = operator.getContent();
                if (!PLUS_OP.equals(op) && !MINUS_OP.equals(op)) {
                    ParseException.unexpected("'+'/'-'", op, operator.getStartPos());
                }
                // The operand is parsed by recursing into consumeUnary, so '-+x' nests two
                // UnaryOperator nodes; the flag is true only for minus, so a unary plus still
                // yields a node.
                Node inner = consumeUnary();
                return new UnaryOperator(operator.getStartPos(), parser.getPosition(), MINUS_OP.equals(op), inner);
            }
            // opening bracket
            case 6: {
                Token open = parser.nextToken();
                Node inner = consumeExpression();
                // The token after the inner expression must be type 7 and is reported as ')'
                // otherwise; the node spans both brackets.
                Token close = parser.nextToken();
                if (close.getTokenType() != 7) {
                    ParseException.unexpected(")", close);
                }
                return new BracketsOperator(open.getStartPos(), close.getEndPos(), inner);
            }
        }
        // For an unlisted token type the offending token is consumed and reported at its start; at
        // end of input the error names <EOF> at the current position.
        if (!parser.isEOF()) {
            Token token = parser.nextToken();
            throw ParseException.unexpected(token.getContent(), token.getStartPos());
        }
        throw ParseException.unexpected("<EOF>", parser.getPosition());
    }

    private FunctionNode consumeFunction(Token nameToken) throws ParseException {
        Token open = parser.nextToken(6);

        // parse argument list
        List arguments = new ArrayList();
        // Arguments are separated by ';': the loop stops at ')' or after an argument not followed
        // by ';', so 'f()' gives no arguments and 'f(a;b)' gives two.
        while (!parser.match(')')) {
            arguments.add(consumeExpression());
            if (parser.match(';')) {
                parser.nextToken(8);
            } else {
                break;
            }
        }
        Token close = parser.nextToken(7);
        ArgListNode argument = new ArgListNode(arguments, open.getStartPos(), close.getEndPos());
        return new FunctionNode(nameToken.getContent(), argument, nameToken.getStartPos(), close.getEndPos());
    }

    private VarNode createVariable(Token token) throws ParseException {
        if (token.getTokenType() != 2) {
            ParseException.unexpected("identifier", token);
        }
        return new VarNode(token.getContent(), token.getStartPos(), token.getEndPos());
    }

    private ConstantNode consumeNumber() throws ParseException {
        Token token = parser.nextToken();
        if (token.getTokenType() != 3) {
            ParseException.unexpected("number", token);
        }
        String content = token.getContent();
        Number number;
        // integers become Long, anything else Double with , read as .
        if (NUMBER_PATTERN.matcher(content).matches()) {
            // A digits-only literal too large for a long makes this constructor throw
            // NumberFormatException; '1.2e25' fails the pattern and becomes a Double.
            number = new Long(content);
        } else {
            number = new Double(content.replaceAll("\\,", "."));
        }
        return new ConstantNode(NodeType.NUMBER, number, token.getStartPos(), token.getEndPos());
    }

    private ConstantNode consumeString() throws ParseException {
        Token token = parser.nextToken();
        if (token.getTokenType() != 4) {
            ParseException.unexpected("string", token);
        }
        return new ConstantNode(NodeType.STRING, token.getContent(), token.getStartPos(), token.getEndPos());
    }

}
