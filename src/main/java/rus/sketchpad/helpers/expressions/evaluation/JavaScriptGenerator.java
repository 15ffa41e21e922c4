/*
 * Translates an expression tree into JavaScript source by visiting it with a StringBuilder as the
 * context and appending to it. Known math names map to Math members. Optional variable and
 * function rename maps are checked next, and any other name is written as it is. Operators come
 * from each Operator's JavaScript text, except POW, which becomes a Math.pow call. toJavaScript
 * uses one shared instance and a new builder for each call.
 */
package rus.sketchpad.helpers.expressions.evaluation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Operator;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.Blank;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

public class JavaScriptGenerator implements ExpressionVisitor {

    /**
     * Constant and function names found in these tables win over the instance rename maps.
     */
    private static final Map MATH_CONSTANTS = new HashMap();
    private static final Map MATH_FUNCTIONS = new HashMap();

    static {
        MATH_CONSTANTS.put("e", "Math.E");
        MATH_CONSTANTS.put("π", "Math.PI");

        // JS functions
        MATH_FUNCTIONS.put("abs", "Math.abs");
        MATH_FUNCTIONS.put("ln", "Math.log");
        MATH_FUNCTIONS.put("sqrt", "Math.sqrt");
        MATH_FUNCTIONS.put("tg", "Math.tan");
        MATH_FUNCTIONS.put("sin", "Math.sin");
        MATH_FUNCTIONS.put("cos", "Math.cos");
        MATH_FUNCTIONS.put("arcsin", "Math.asin");
        MATH_FUNCTIONS.put("arccos", "Math.acos");
        MATH_FUNCTIONS.put("arctg", "Math.atan");
    }

    private Map variableNames = null;

    private Map functionNames = null;

    /**
     * Emits the name and then the first child's output inside "( " and " ) ", ending with a space.
     * Example: sin applied to x gives Math.sin( x ) followed by a space.
     */
    public StringBuilder emitFunctionCall(FunctionCall functionCall, StringBuilder buf) {
        String functionName = functionCall.getName();
        if (MATH_FUNCTIONS.containsKey(functionName)) {
            buf.append((String) MATH_FUNCTIONS.get(functionName));
        } else if (functionNames != null && functionNames.containsKey(functionName)) {
            buf.append((String) functionNames.get(functionName));
        } else {
            buf.append(functionName);
        }
        buf.append("( ");
        functionCall.getChild(0).accept(this, buf);
        buf.append(" ) ");
        return buf;
    }

    /**
     * Arguments are separated by a comma and a space. An empty list appends nothing, which gives
     * f(  ) for a call with no arguments.
     */
    public StringBuilder emitArguments(ArgumentListNode arguments, StringBuilder buf) {
        if (arguments.getChildCount() == 0) return buf;

        for (Iterator it = arguments.getChildren().iterator(); it.hasNext();) {
            expr.ExpressionNode node = (expr.ExpressionNode) it.next();
            node.accept(this, buf);
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
        return buf;
    }

    public StringBuilder emitIdentifier(VariableNode variable, StringBuilder buf) {
        String name = variable.getName();
        String mathConst = (String) MATH_CONSTANTS.get(name);
        if (mathConst != null) {
            buf.append(mathConst);
        } else if (variableNames != null && variableNames.containsKey(name)) {
            buf.append((String) variableNames.get(name));
        } else {
            buf.append(name);
        }
        return buf;
    }

    public StringBuilder emitParenthesized(BracketsNode node, StringBuilder buf) {
        buf.append("( ");
        node.getChild(0).accept(this, buf);
        buf.append(" )");
        return buf;
    }

    public StringBuilder emitConstant(ConstantNode number, StringBuilder buf) {
        final Object value = number.getValue();

        // Numbers are appended through String.valueOf. Every other constant becomes a
        // double-quoted string literal.
        if(number.getNodeType() == NodeType.NUMBER) {
            buf.append(value);
        } else {
            String str = String.valueOf(value);
            // Backslashes, double quotes and line breaks are escaped, so the literal keeps the text.
            buf.append("\"").append(str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append("\"");
        }
        return buf;
    }

    public StringBuilder emitNegation(Negation uminus, StringBuilder buf) {
        if(uminus.isNegative()) {
            // The operand is wrapped twice, so output X becomes (-(X)) and the minus cannot join a
            // leading minus or the operand's own operator.
            buf.append("(-(");
            uminus.getChild(0).accept(this, buf);
            buf.append("))");
        } else {
            uminus.getChild(0).accept(this, buf);
        }
        return buf;
    }

    public StringBuilder emitBinary(BinaryNode node, StringBuilder buf) {
        final Operator op = node.getOperator();

        // No parentheses are added around the operands here, so grouping in the output comes only
        // from the BracketsNode output.
        if(op != Operator.POW) {
            node.getChild(0).accept(this, buf);
            buf.append(op.getJavaScript());
            node.getChild(1).accept(this, buf);
        } else {
            buf.append("Math.pow( ");
            node.getChild(0).accept(this, buf);
            buf.append(", ");
            node.getChild(1).accept(this, buf);
            buf.append(" )");
        }
        return buf;
    }

    /**
     * Each top-level group becomes one statement ending in a semicolon.
     */
    public StringBuilder emitStatement(Group statement, StringBuilder buf) {
        statement.getChild(0).accept(this, buf);
        buf.append(";");
        return buf;
    }

    public StringBuilder emitEmpty(Blank empty, StringBuilder buf) {
        return buf;
    }


    /**
     * Shared by every toJavaScript call. Each call brings its own builder, so calls do not share
     * output.
     */
    private static final JavaScriptGenerator INSTANCE = new JavaScriptGenerator();

    public static String toJavaScript(ExpressionNode node) {
        StringBuilder emitted = new StringBuilder();
        return ((StringBuilder) node.accept(INSTANCE, emitted)).toString();
    }


    /**
     * Each visit casts the context to StringBuilder, so any other context type throws
     * ClassCastException.
     */
    public Object visit(Blank node, Object context) {
        return emitEmpty(node, (StringBuilder) context);
    }

    public Object visit(Group node, Object context) {
        return emitStatement(node, (StringBuilder) context);
    }

    public Object visit(BinaryNode node, Object context) {
        return emitBinary(node, (StringBuilder) context);
    }

    public Object visit(Negation node, Object context) {
        return emitNegation(node, (StringBuilder)context);
    }

    public Object visit(ConstantNode node, Object context) {
        return emitConstant(node, (StringBuilder) context);
    }

    public Object visit(BracketsNode node, Object context) {
        return emitParenthesized(node, (StringBuilder) context);
    }

    public Object visit(VariableNode node, Object context) {
        return emitIdentifier(node, (StringBuilder) context);
    }

    public Object visit(ArgumentListNode node, Object context) {
        return emitArguments(node, (StringBuilder) context);
    }

    public Object visit(FunctionCall node, Object context) {
        return emitFunctionCall(node, (StringBuilder)context);
    }

}
