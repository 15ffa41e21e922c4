/*
 * Solves equations shaped like exp(u) plus or minus a constant. SolverUtils finds the exp call and
 * moves the constant across, so that exp(u) must equal it. The constant is turned into u = ln(c).
 * If u is the solver's own unknown, that one value is returned. Otherwise u and the value go to an
 * OffsetSolver built over the next solver in the chain.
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

public class ExpSolver implements MatchingSolver {
  private final String varName;
  private final double tolerance;
  private final EquationSolver nextSolver;

  public ExpSolver(String varName, EquationSolver nextSolver, double tolerance) {
    this.varName = varName;
    this.tolerance = tolerance;
    this.nextSolver = nextSolver;
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode node) {
    // Only the shapes findVariableNode recognises count here: a bare exp call, or one added to or
    // subtracted from a constant.
    return null != SolverUtils.findVariableNode(node, "exp")
           ? MatchQuality.DESIGNED_FOR_THIS_EXPR
           : MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode node, Interval interval) {
    // solve relies on matchQuality having accepted the node, since a null from findVariableNode
    // would throw here; two levels below the call lies the argument expression u.
    ExpressionNode var = SolverUtils.findVariableNode(node, "exp").getChild(0).getChild(0);
    double constant = SolverUtils.constantTerm(node);
    // exp never reaches zero or negative values
    if (constant <= 0.0) {
      return Functions.EMPTY;
    }
    // Example: exp(x) - 2 gives constant 2, so the target is ln 2 ≈ 0.693.
    double absValue = Math.log(constant);
    // A plain unknown is checked directly against the interval; any other inner expression is
    // handed on with ln(c) as its target value.
    if (var instanceof VariableNode && varName.equals(var.getName())) {
      return interval.contains(absValue)
             ? ArrayFunction.of(new double[]{absValue})
             : Functions.EMPTY;
    } else {
      return OffsetSolver.create(nextSolver, absValue, tolerance).solve(var, interval);
    }
  }

}
