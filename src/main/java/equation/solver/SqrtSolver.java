/*
 * Solves equations shaped like sqrt(u) plus or minus a constant. The constant is read through
 * SolverUtils as the value sqrt(u) must equal, and then squared to give the target for u. If u is
 * the solver's own unknown, that one value is checked against the interval. Otherwise the target
 * and u go to an OffsetSolver built over the next solver in the chain.
 */
package equation.solver;

import app.domain.Interval;
import expr.VariableNode;
import plot.function.ArrayFunction;
import plot.function.Function2;
import plot.function.Functions;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.EquationSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.MatchingSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.OffsetSolver;

public class SqrtSolver implements MatchingSolver {
  private final String varName;
  private final double tolerance;
  private final EquationSolver nextSolver;

  public SqrtSolver(String varName, EquationSolver nextSolver, double tolerance) {
    this.varName = varName;
    this.tolerance = tolerance;
    this.nextSolver = nextSolver;
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode node) {
    return null != SolverUtils.findVariableNode(node, "sqrt")
           ? MatchQuality.DESIGNED_FOR_THIS_EXPR
           : MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode node, Interval interval) {
    // As in the exp case, findVariableNode must not return null here, which matchQuality
    // guarantees when it accepted the node.
    ExpressionNode var = SolverUtils.findVariableNode(node, "sqrt").getChild(0).getChild(0);
    double absValue = SolverUtils.constantTerm(node);
    // A square root is never negative, so a constant below -tolerance has no solution.
    if (absValue < -tolerance) {
      return Functions.EMPTY;
    }
    // Values within tolerance of zero are snapped to exactly 0.0, so the squared target is exactly
    // zero.
    if (absValue <= tolerance) {
      absValue = 0.0;
    }
    // Example: sqrt(x) - 3 gives constant 3 and target 9.
    absValue *= absValue;
    if (var instanceof VariableNode && varName.equals(var.getName())) {
      return interval.contains(absValue)
             ? ArrayFunction.of(new double[]{absValue})
             : Functions.EMPTY;
    } else {
      return OffsetSolver.create(nextSolver, absValue, tolerance).solve(var, interval);
    }
  }
}
