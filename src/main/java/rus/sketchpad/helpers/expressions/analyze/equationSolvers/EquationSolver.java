package rus.sketchpad.helpers.expressions.analyze.equationSolvers;

import app.domain.Interval;
import plot.function.Function2;
import rus.sketchpad.helpers.expressions.ExpressionNode;

/** The equation solver.
 *
 * The generic implementation works on f(x)=0.
 */
public interface EquationSolver {
    /** Solve the equation on the specified interval.
     * @param expressionNode the expression to solve.
     * @param interval the interval.
     * @return the function y=0
     */
    Function2 solve(ExpressionNode expressionNode, Interval interval);
}
