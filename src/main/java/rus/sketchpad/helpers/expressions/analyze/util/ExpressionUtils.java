package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.LinkedHashSet;
import java.util.Set;

import app.derivative.CalledFunctionDiff;
import app.derive.RuleSimplifier;
import app.derive.SimplifyRule;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;

/**
 * Symbolic operations on expression trees.
 */
public final class ExpressionUtils {

    /**
     * The name of the derivative call that the rules rewrite; any call still left under this name
     * is renamed before the result is returned.
     */
    private static final String DIFF = "__DIFF";

    private ExpressionUtils() {
    }

    /**
     * Differentiates an expression in one variable: the variable is the only one the expression
     * names ("x" when it names several). The expression itself is not changed.
     */
    public static ExpressionNode derivative(ExpressionNode expression) {
        // A linked set keeps the order in which names are first seen, so the choice below is
        // repeatable.
        final Set names = new LinkedHashSet();
        collectVariables(expression, names);
        if (names.isEmpty()) {
            // With no variable, the derivative is 0.
            return new ConstantNode(Double.valueOf(0));
        }
        // With one variable, that one is used. With several, "x" is used if it is among them,
        // otherwise the first one met; for a*t + b that is a.
        final String var = names.size() == 1 || !names.contains("x")
                ? (String) names.iterator().next() : "x";
        return derivative(expression, var);
    }

    /**
     * @return the derivative of <code>expression</code> by the variable <code>var</code>,
     * simplified
     */
    public static ExpressionNode derivative(ExpressionNode expression, String var) {
        // A root Group takes no parent, so its child is what gets differentiated.
        if (expression instanceof Group) {
            return derivative(expression.getChild(0), var);
        }
        // The copy is what gets rewritten, so the caller's tree stays unchanged.
        final expr.ExpressionNode copy = (expr.ExpressionNode) expression.copy();
        // The Group holds the call as its child, so the simplifier can replace the call itself.
        final Group root = new Group(new FunctionCall(DIFF, copy, new VariableNode(var)), null, null);
        RuleSimplifier.forDiff(DIFF).simplify(root);
        // What no rule takes (sqrt, abs, ...) is left to the runtime's diff(), a numeric
        // derivative of that part; under the rules' own name the compiler would not know it.
        final RuleSimplifier leftovers = new RuleSimplifier();
        leftovers.addRule(new SimplifyRule() {
            public boolean matches(ExpressionNode node) {
                return node instanceof FunctionCall && DIFF.equals(node.getName());
            }

            public ExpressionNode apply(ExpressionNode node) {
                return new FunctionCall(CalledFunctionDiff.RUNTIME_DIFF, ((FunctionCall) node).getArguments().copy());
            }
        });
        leftovers.simplify(root);
        // The result is the Group's child; the Group itself is discarded.
        return root.getChild(0);
    }

    private static void collectVariables(ExpressionNode node, Set names) {
        if (node instanceof VariableNode) {
            names.add(node.getName());
        }
        // Every node is visited, including any children of a VariableNode.
        for (int i = 0; i < node.getChildCount(); i++) {
            collectVariables(node.getChild(i), names);
        }
    }
}
