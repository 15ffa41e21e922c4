/*
 * Solves equations that contain an "exp" node by taking the natural log of the expression's
 * constant term. If the exponent's argument is the bare variable, the single root log(c) is
 * returned when it lies in the interval. Otherwise the argument and log(c) are handed to an
 * OffsetSolver built on the fallback solver.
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

public class ExpLogSolver implements MatchingSolver {
  private final String varName;
  private final double tolerance;
  private final EquationSolver fallbackSolver;

  public ExpLogSolver(String varName, EquationSolver fallbackSolver, double tolerance) {
    this.varName = varName;
    this.tolerance = tolerance;
    this.fallbackSolver = fallbackSolver;
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode expression) {
    return null != SolverUtils.findVariableNode(expression, "exp") ?
      MatchQuality.DESIGNED_FOR_THIS_EXPR :
      MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode expression, Interval interval) {
    // The argument of exp sits at child 0 of child 0 of the found node; this relies on
    // matchQuality having found that node.
    ExpressionNode solvingNode = SolverUtils.findVariableNode(expression, "exp").getChild(0).getChild(0);

    double constant = SolverUtils.constantTerm(expression);
    // exp is always positive, so a constant at or below tolerance (zero or negative included) has
    // no solution.
    if (constant <= tolerance) return Functions.EMPTY;

    double log = Math.log(constant);
    if (solvingNode instanceof VariableNode && this.varName.equals(solvingNode.getName())) {
      // For example, a constant of 1 gives log 0, which yields the one root 0 if the interval
      // contains it.
      return interval.contains(log) ? ArrayFunction.of(new double[] { log }) : Functions.EMPTY;
    }

    return OffsetSolver.create(fallbackSolver, log, tolerance).solve(solvingNode, interval);
  }
}
