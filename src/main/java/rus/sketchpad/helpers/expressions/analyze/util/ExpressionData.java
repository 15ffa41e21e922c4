package rus.sketchpad.helpers.expressions.analyze.util;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.Negation;
import expr.compiled.FastExpressionCompiler;

import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * An expression in one variable with the runtime it is evaluated in: the formula of one element of
 * a piecewise function. <code>text</code> is the name of the variable. The expression is compiled
 * on first evaluation.
 */
public final class ExpressionData implements CompiledExpression {

    /**
     * One compiler is shared by all instances; each instance caches its own compiled function.
     */
    private static final FastExpressionCompiler COMPILER = new FastExpressionCompiler();

    private final ExpressionNode node;
    private final String text;
    private final Runtime context;

    /**
     * Transient, so it is not serialised and is compiled again on the first eval after
     * deserialisation.
     */
    private transient Function1D compiled;

    public ExpressionData(ExpressionNode node, String text, Runtime context) {
        this.node = node;
        this.text = text;
        this.context = context;
    }

    public ExpressionNode getNode() {
        return node;
    }

    public String getText() {
        return text;
    }

    public Runtime getContext() {
        return context;
    }

    public Double eval(double x) {
        // Compiled on the first call, with text as the only variable name.
        if (compiled == null) {
            compiled = (Function1D) COMPILER.compile(node, new String[] {text}, context);
        }
        return compiled.eval(x);
    }

    /**
     * Only one numeric argument, the value of the variable.
     */
    public Object eval(Object... args) {
        // Only args[0] is used. Further arguments are ignored, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return eval(context.toDouble(args[0]));
    }

    /**
     * @return the expression plus <code>c</code>
     */
    public ExpressionData withConstant(double c) {
        // Built on a copy, so this instance and its compiled form stay unchanged. For example, x^2
        // with c = 3 gives x^2 + 3.
        return new ExpressionData(new BinaryNode(Operator.PLUS, (expr.ExpressionNode) node.copy(),
                new ConstantNode(c)), text, context);
    }

    /**
     * @return the expression with the opposite sign
     */
    public ExpressionData negated() {
        // Also built on a copy; the result is compiled anew on its first eval.
        return new ExpressionData(new Negation((expr.ExpressionNode) node.copy(), true), text, context);
    }

    public String toString() {
        return node.toSourceString();
    }
}
