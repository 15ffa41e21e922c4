/*
 * Solves f(x)=value by rewriting it as f(x)-value, simplifying the result and passing that to an
 * inner solver, whose zeroes are then the answer. For example, x*x with value 4 becomes x*x-4.
 */
package rus.sketchpad.helpers.expressions.analyze.equationSolvers;

import app.derive.RuleSimplifier;
import app.domain.Interval;
import expr.BinaryNode;
import expr.ConstantNode;
import expr.ExpressionNode;
import plot.function.Function2;
import rus.sketchpad.helpers.expressions.Operator;

/** Solves f(x)=value. */
public class OffsetSolver implements EquationSolver {
    private final EquationSolver inner;

    private final double value;
    private final double scale;

    /**
     * This single static simplifier is shared by every OffsetSolver.
     */
    private static final RuleSimplifier simplifier = RuleSimplifier.buildDefault(true);

    private OffsetSolver(final EquationSolver inner, final double value, final double scale) {
        this.inner = inner;
        this.value = value;
        this.scale = scale;
    }

    /** Creates a new offset solver.
     * @param inner the inner solver.
     * @param value the vertical offset.
     * @param scale the vertical scale.
     */
    public static EquationSolver create(final EquationSolver inner, final double value, final double scale) {
        return new OffsetSolver(inner, value, scale);
    }

    @Override
    public Function2 solve(final rus.sketchpad.helpers.expressions.ExpressionNode expressionNode, final Interval interval) {
        // The subtraction wraps a copy of the given node, not the node itself.
        final ExpressionNode solvedEquation = new BinaryNode(Operator.MINUS, (ExpressionNode) expressionNode.copy(), new ConstantNode(value));
        // The return value of simplify is not used, so any rewrite must happen inside
        // solvedEquation itself.
        simplifier.simplify(solvedEquation);
        return inner.solve(solvedEquation, interval);
    }
}
