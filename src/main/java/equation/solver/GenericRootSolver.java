/*
 * Finds roots numerically by compiling the expression and its derivative, then sampling the
 * bounded interval on a grid of width sqrt(tolerance). Brent's method runs on each cell whose ends
 * differ in sign. A cell with no sign change but a small value at its left end is probed by
 * refineRoot. Roots are collected in ascending order and returned as an ArrayFunction, or as
 * Functions.EMPTY when none were found.
 */
package equation.solver;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import app.domain.Interval;
import expr.compiled.FastExpressionCompiler;
import gnu.trove.TDoubleArrayList;
import plot.function.ArrayFunction;
import plot.function.Function2;
import plot.function.Functions;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.MatchingSolver;
import rus.sketchpad.helpers.expressions.analyze.util.ExpressionUtils;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * Fallback solution method to employ whenever we fail to recognize expression structure and utilize expression properties.
 * Requires interval to be bounded, will fail and throw otherwise
 */
public class GenericRootSolver implements MatchingSolver {
  private final String varName;
  private final Runtime context;
  private final double tolerance;

  public GenericRootSolver(String varName, Runtime context, double tolerance) {
    this.varName = varName;
    this.context = context;
    this.tolerance = tolerance;
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode expression) {
    return MatchQuality.DESIGNED_FOR_THIS_TYPE_OF_EXPR;
  }

  @Override
  public Function2 solve(ExpressionNode expression, Interval interval) {
    if (!interval.isFinite()) {
      throw new IllegalArgumentException("Definitional domain must be bounded when generic zeroes finder is used.");
    }

    Function1D function = (Function1D) OPTIONS.compile(expression, new String[]{varName}, context);
    Function1D derivative = (Function1D) OPTIONS.compile(ExpressionUtils.derivative(expression), new String[]{varName}, context);

    TDoubleArrayList roots = new TDoubleArrayList();

    double step = sqrt(tolerance);
    // A tolerance margin at each end, plus one step, keeps every nextX at or below high −
    // tolerance − step. For example, tolerance 1e-6 over length 1 gives step 1e-3 and (1 − 2e-6 −
    // 1e-3)/1e-3, truncated to 998 cells.
    int amountOfSamples = (int) ((interval.length() - 2 * tolerance - step) / step);

    for (int i = 0; i < amountOfSamples; i++) {
      double lastX = interval.getLow() + tolerance + i * step;
      double nextX = lastX + step;

      // Only a strict sign change qualifies, which meets BrentRootFinder's requirement that the
      // endpoints straddle zero.
      if (function.eval(lastX) * function.eval(nextX) < 0) {
        roots.add(BrentRootFinder.findRoot(function, lastX, nextX, tolerance));
      } else if (abs(function.eval(lastX)) <= 2 * step) { // last hope - graph is smooth, so we'll approach zero from a nearby local minimum
        double r = refineRoot(function, derivative, lastX, step, tolerance);
        if (!Double.isNaN(r)) {
          roots.add(r);

          // Skipping the next cell stops the same shallow dip from being reported a second time
          // from the neighbouring sample.
          i++;
        }
      }
    }

    return roots.isEmpty() ? Functions.EMPTY : ArrayFunction.of(roots.toNativeArray());
  }

  private static final FastExpressionCompiler OPTIONS = new FastExpressionCompiler(true, true, true);

  /**
   * Proceeds only when the derivative at start is not positive. Each of the eight steps moves
   * start to its midpoint with end, so the probes fall at 1/2, 3/4 … 255/256 of a step. The first
   * probe with |f| within tolerance is returned; otherwise the result is NaN.
   */
  private double refineRoot(Function1D function, Function1D derivative, double start, double step, double tolerance) {
    if (derivative.eval(start) > 0) return Double.NaN;

    double end = start + step;
    for (int i = 0; i < 8; i++) {
      double res = (end + start) / 2;
      if (abs(function.eval(res)) <= tolerance) return res;
      start = res;
    }
    return Double.NaN;
  }
}
