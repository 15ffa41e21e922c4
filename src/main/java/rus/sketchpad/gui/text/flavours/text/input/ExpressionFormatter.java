/*
 * Turns parsed script expressions into lists of rich-text layout blocks. Each public entry point
 * either parses a script with the shared parser or takes a pre-parsed ScriptSource, then hands the
 * root's first child to layoutNode. layoutNode lets ExpressionRules.render claim a node first.
 * Otherwise it dispatches on node type to a layout method, which recurses into the children and
 * concatenates their blocks in source order, with operator text between them. Brackets and
 * argument lists each come back as one wrapped decorator block, and layoutRootBox and layoutRoot
 * add the outer math block and paragraph.
 */
package rus.sketchpad.gui.text.flavours.text.input;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import tex.tree.BoxToBlockWrapper;

import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.BracketsDecorator;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.scripting.ScriptSource;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Negation;
import expr.VariableNode;

/**
 * Script to rich text converter
 *
 */
public class ExpressionFormatter {
    private static final ExpressionParser analyzer = new ExpressionParser();
    /**
     * Symbol text that joinOperands and layoutUnary emit for each operator. The relational and mod
     * entries carry their own surrounding spaces, PLUS and MINUS have none, and AND and OR have
     * only a leading space. For an operator missing from this map, get returns null.
     */
    private static final Map operatorSymbols = new HashMap();

    static {
        operatorSymbols.put(Operator.PLUS, "+");
        operatorSymbols.put(Operator.MINUS, "\u2212");
        operatorSymbols.put(Operator.MOD, " mod ");
        operatorSymbols.put(Operator.EQUALS, " = ");
        operatorSymbols.put(Operator.NOT_EQUALS, " \u2260 ");
        operatorSymbols.put(Operator.LESS, " < ");
        operatorSymbols.put(Operator.GREATER, " > ");
        operatorSymbols.put(Operator.LESS_OR_EQUALS, " \u2264 ");
        operatorSymbols.put(Operator.GREATER_OR_EQUALS, " \u2265 ");
        operatorSymbols.put(Operator.AND, " &");
        operatorSymbols.put(Operator.OR, " |");
    }

    /**
     * Converts string script expression, formats most of operators as they received from keyboard (without precedence and
     * ratio analysis).
     */
    public static List layoutText(String script, NamesResolver ref_resolver, ObjectFormatter objectFormatter) throws ParseException {
        // The parsed root is only a container, and the expression is its first child, as in every
        // entry point here. The result is a one-element list holding a left-aligned paragraph.
        ExpressionNode expression = analyzer.parseCached(script);
        return layoutRoot(expression.getChild(0), ref_resolver, objectFormatter);
    }

    /**
     * Unlike layoutText, this returns the bare inline blocks at style D, with no math block or
     * paragraph around them.
     */
    public static List layoutTextWithStyle(String script, NamesResolver ref_resolver, ObjectFormatter objectFormatter) throws ParseException {
        ExpressionNode expression = analyzer.parseCached(script);
        return layoutNode(expression.getChild(0), ScriptStyle.D, ref_resolver, objectFormatter);
    }

    /**
     * Converts script into math-mode block without input modes wrappers, can be used both
     * for stand-alone blocks and for composite expressions
     */
    public static MathModeBlock layoutBox(String script, NamesResolver ref_resolver,
                                          ObjectFormatter objectFormatter) throws ParseException {
        // The returned block carries style D and has no paragraph around it, so HtmlToTeXConverter
        // can serialize it directly.
        final ExpressionNode expression = analyzer.parseCached(script);
        return layoutRootBox(expression.getChild(0), ref_resolver, objectFormatter);
    }

    public static List layoutScript(ScriptSource source, NamesResolver ref_resolver,
                                    ObjectFormatter objectFormatter) throws ParseException {
        // Uses the tree the source already holds instead of parsing, and again takes the root's
        // first child.
        ExpressionNode expression = source.getRootNode();
        return layoutNode(expression.getChild(0), ScriptStyle.D, ref_resolver, objectFormatter);
    }

    private static List layoutRoot(ExpressionNode expression, NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        MathModeBlock modeBlock = layoutRootBox(expression, ref_resolver, objectFormatter);
        BoxToBlockWrapper box = new BoxToBlockWrapper(modeBlock);
        Paragraph p = new Paragraph(Collections.singletonList(box));
        p.getFormat().setAlignment(AlignmentFormat.Alignment.LEFT);

        return Collections.singletonList(p);
    }

    private static MathModeBlock layoutRootBox(ExpressionNode expression,
                                               NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        List expr = layoutNode(expression, ScriptStyle.D, ref_resolver, objectFormatter);
        MathModeBlock modeBlock = new MathModeBlock(expr);
        // Style D is set on this outer block and is also the starting style passed to layoutNode,
        // so the nested layouts begin at the same level.
        modeBlock.getFormat().setValue(FontFormat.SCRIPT_STYLE, ScriptStyle.D);
        return modeBlock;
    }

    static List layoutNode(ExpressionNode expr, ScriptStyle scriptStyle,
                       NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        // Rule-based rendering gets the first chance at every node, including nested ones reached
        // through recursion. Only a null result falls through to the per-type layout below.
        List result = ExpressionRules.render(expr, scriptStyle, ref_resolver, objectFormatter);
        if (null != result) {
            return result;
        }
        switch (expr.getNodeType()) {
            case VARIABLE:
                return layoutVariable((VariableNode)expr, scriptStyle, ref_resolver);
            case NUMBER:
                return layoutNumber((ConstantNode)expr, scriptStyle);
            case FUNCTION_CALL:
                return layoutFunction((FunctionCall)expr, scriptStyle, ref_resolver, objectFormatter);
            case BINARY_OP:
                return layoutBinary((BinaryNode)expr, scriptStyle, ref_resolver, objectFormatter);
            case UNARY_OP:
                return layoutUnary((Negation)expr, scriptStyle, ref_resolver, objectFormatter);
            case BRACKETS:
                return layoutBrackets((BracketsNode)expr, scriptStyle, ref_resolver, objectFormatter);
            case ARGUMENT_LIST:
                return layoutArguments((ArgumentListNode) expr, scriptStyle, ref_resolver, objectFormatter);
            // Node types without a case render as an empty list rather than failing.
            default:
                return Collections.EMPTY_LIST;
        }
    }

    private static List layoutBinary(BinaryNode expression, ScriptStyle scriptStyle,
                                     NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        final Operator operator = expression.getOperator();
        final List operand1 = layoutNode(expression.getChild(0), scriptStyle, ref_resolver, objectFormatter);
        // The right operand of POW is laid out one script level down via next(), while every other
        // operator keeps the current style. Both operands are laid out before the operator is
        // checked.
        List operand2 = layoutNode(expression.getChild(1),
            Operator.POW != operator ? scriptStyle : scriptStyle.next(), ref_resolver, objectFormatter);

        switch (operator) {
            case PLUS:
            case MINUS:
            case MOD:
            case EQUALS:
            case NOT_EQUALS:
            case LESS:
            case GREATER:
            case GREATER_OR_EQUALS:
            case LESS_OR_EQUALS:
            case AND:
            case OR:
                // Operands are joined as typed: left operand, symbol, right operand, with no
                // precedence analysis and no added brackets. For a - b this gives [a, symbol, b].
                return joinOperands(operator, scriptStyle, operand1, operand2);
            // Any operator outside the listed group produces no blocks on this path.
            default:
                return Collections.EMPTY_LIST;
        }
    }

    private static List layoutUnary(Negation expression, ScriptStyle scriptStyle,
                                    NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        // Only the sign matters: a negative node shows the MINUS symbol and any other node shows
        // the PLUS symbol. The symbol sits directly before the operand, because neither entry has
        // padding.
        final Operator operator = expression.isNegative() ? Operator.MINUS : Operator.PLUS;
        List result = new ArrayList();
        TextBlock tb = new TextBlock((String)operatorSymbols.get(operator));
        tb.getFormat().setScriptStyle(scriptStyle);
        result.add(tb);
        result.addAll(layoutNode(expression.getChild(0), scriptStyle, ref_resolver, objectFormatter));
        return result;
    }

    private static List joinOperands(Operator operator, ScriptStyle scriptStyle,
                                     List operand1, List operand2) {
        // The capacity is exact: one operator block plus both operand lists.
        final List layout = new ArrayList(1 + operand1.size() + operand2.size());
        final TextBlock operatorText = new TextBlock((String)operatorSymbols.get(operator));
        operatorText.getFormat().setScriptStyle(scriptStyle);
        layout.addAll(operand1);
        layout.add(operatorText);
        layout.addAll(operand2);
        return layout;
    }

    private static List layoutBrackets(BracketsNode expression, ScriptStyle scriptStyle, NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        List operand1 = layoutNode(expression.getChild(0), scriptStyle, ref_resolver, objectFormatter);
        // The bracketed content becomes a single decorator block, and it is wrapped as one list
        // element so the brackets enclose the whole operand.
        final BracketsDecorator operand2 = new BracketsDecorator(operand1);
        operand2.getFormat().setScriptStyle(scriptStyle);
        operand2.getFormat().setLeftSymbol("(");
        operand2.getFormat().setRightSymbol(")");
        return Collections.singletonList(new BoxToBlockWrapper(operand2));
    }

    private static List layoutNumber(ConstantNode expression, ScriptStyle scriptStyle) {
        final Object num = expression.getValue();
        String value;
        // Floating values are shown with exactly one fractional digit, so 3.14159 renders as 3.1
        // and 2.0 as 2.0. The default locale decides the decimal separator, and any plain space in
        // the formatted text is replaced.
        if (num instanceof Double || num instanceof Float ||  num instanceof BigDecimal) {
            value = String.format(isGrouped(num) ? "%,.1f" : "%.1f", num)
                .replaceAll(" ", "\u00A0");
        } else if (num instanceof Long || num instanceof Integer || num instanceof BigInteger) {
            // Integral values print every digit without grouping, so 1234567 stays 1234567,
            // because isGrouped returns false.
            value = String.format(isGrouped(num) ? "%,d" : "%d", num)
                .replaceAll(" ", "\u00A0");
        } else {
            // Other constant types fall back to their own toString.
            value = num.toString();
        }

        TextBlock tb = new TextBlock(value);
        tb.getFormat().setScriptStyle(scriptStyle);
        return Collections.singletonList(tb);
    }

    private static boolean isGrouped(Object num) {
           // Returns false for every input, so layoutNumber always picks the format without the
           // grouping flag.
           return false;
    }

    private static List layoutVariable(VariableNode expression, ScriptStyle scriptStyle, NamesResolver ref_resolver) {
        final String name = expression.getName();
        // A name the resolver knows becomes a reference block instead of plain text.
        if (ref_resolver.hasName(name)) {
            // known static reference
            final RefBlock ref = new RefBlock(name);
            ref.getFormat().setScriptStyle(scriptStyle);
            return Collections.singletonList(ref);
        } else {
            // some variable name which stands for unknown entity inside the source
            String str_name = name;
            // The literal name Infinity is replaced by a symbol. Every other unknown name is shown
            // as typed, in italics.
            if (str_name.equals("Infinity")) {
                str_name = "\u221e";
            }
            TextBlock tb = new TextBlock(str_name);
            tb.getFormat().setScriptStyle(scriptStyle);
            tb.getFormat().setItalic(true);
            return Collections.singletonList(tb);
        }
    }

    private static List layoutFunction(FunctionCall expression, ScriptStyle scriptStyle, NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        final String name = expression.getName();
        final TextBlock operation;
        // A known name becomes a reference block. Any other name is plain text and is italic only
        // when it is one character long, so f is italic while sin stays upright.
        if (ref_resolver.hasName(name)) {
            operation = new RefBlock(name);
        } else {
            operation = new TextBlock(expression.getName());
            operation.getFormat().setScriptStyle(scriptStyle);
            if (1 == name.length()) {
                operation.getFormat().setItalic(true);
            }
        }
        // The first child's blocks follow the name directly, with no separator. An argument-list
        // child arrives already bracketed by layoutArguments.
        final List operand2 = layoutNode(expression.getChild(0), scriptStyle, ref_resolver, objectFormatter);
        final List result = new ArrayList(1 + operand2.size());
        result.add(operation);
        result.addAll(operand2);
        return result;
    }

    private static List layoutArguments(ArgumentListNode expression, ScriptStyle scriptStyle,
                                        NamesResolver ref_resolver, ObjectFormatter objectFormatter) {
        List result = new ArrayList();
        // Commas go only between arguments: for three arguments a, b and c the list is a , b , c
        // with no trailing comma. With zero children the brackets enclose nothing.
        for (int i = 0; i < expression.getChildCount(); ++i) {
            result.addAll(layoutNode(expression.getChild(i), scriptStyle, ref_resolver, objectFormatter));
            if (i + 1 < expression.getChildCount()) {
                TextBlock comma = new TextBlock(",");
                comma.getFormat().setScriptStyle(scriptStyle);
                result.add(comma);
            }
        }
        // The whole list, commas included, is wrapped into one bracket decorator and returned as a
        // single block.
        BracketsDecorator bd = new BracketsDecorator(result);
        bd.getFormat().setScriptStyle(scriptStyle);
        return Collections.singletonList(new BoxToBlockWrapper(bd));
    }
}
