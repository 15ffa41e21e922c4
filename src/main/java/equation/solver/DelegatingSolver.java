/*
 * Solves a negated expression by passing the operand under the Negation node, with the same
 * interval, to another solver and returning its result unchanged. matchQuality accepts only
 * Negation nodes, so solve can read child 0 directly.
 */
package equation.solver;

import app.domain.Interval;
import expr.Negation;
import plot.function.Function2;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.EquationSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.MatchingSolver;

public class DelegatingSolver implements MatchingSolver {
  private final EquationSolver delegate;

  public DelegatingSolver(EquationSolver delegate) {
    this.delegate = delegate;
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode expression) {
    return expression instanceof Negation ?
      MatchQuality.DESIGNED_FOR_THIS_TYPE_OF_EXPR :
      MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode expression, Interval interval) {
    return delegate.solve(expression.getChild(0), interval);
  }
}
