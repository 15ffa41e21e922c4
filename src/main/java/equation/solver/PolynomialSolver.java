/*
 * Finds the real roots of expressions that PolynomialEvaluator turns into a one-variable jscience
 * Polynomial. matchQuality rates the node by whether that variable is the solver's own unknown or
 * a sub-expression (NodeVariable). solve computes roots with rootsOf. For the unknown, it keeps
 * the roots that lie inside the interval. For a sub-expression, each root goes to an OffsetSolver
 * over nextSolver, and the results are merged with UnionFunction. rootsOf uses closed forms up to
 * degree two and Polynomials.eigenvalues above that. tolerance decides which coefficients,
 * discriminants and imaginary parts count as zero.
 */
package equation.solver;

import app.domain.Interval;
import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.List;

import org.jscience.mathematics.function.Polynomial;
import org.jscience.mathematics.function.Variable;

import plot.function.ArrayFunction;
import plot.function.Function2;
import plot.function.Functions;
import plot.function.UnionFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.EquationSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.MatchingSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.OffsetSolver;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.NodeVariable;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.PolynomialEvaluator;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;
import rus.sketchpad.helpers.runtime.Runtime;

public class PolynomialSolver implements MatchingSolver {
  private final String varName;
  private final double tolerance;
  private final EquationSolver nextSolver;
  final PolynomialEvaluator polyConverter;

  public PolynomialSolver(String varName, Runtime var, EquationSolver nextSolver, double tolerance) {
    this.varName = varName;
    this.nextSolver = nextSolver;
    this.tolerance = tolerance;
    // One converter, built from the unknown's name and the runtime, serves both matchQuality and
    // solve.
    polyConverter = new PolynomialEvaluator(varName, var);
  }

  @Override
  public MatchQuality matchQuality(ExpressionNode expression) {
    // The default variable has priority.
    Polynomial poly = polyConverter.toPolynomial(expression);
    if (null == poly) {
      return MatchQuality.CANT_PROCESS;
    }
    List<Variable> vars = poly.getVariables();
    // Constant polynomials with no variable and polynomials in several variables are both
    // rejected.
    if (1 != vars.size()) {
      return MatchQuality.CANT_PROCESS;
    }
    // A NaN or infinite coefficient anywhere rejects the whole expression before any root finding
    // is tried.
    for (double a : Polynomials.toCoefficients(poly)) {
      if (Double.isNaN(a) || Double.isInfinite(a)) {
        return MatchQuality.CANT_PROCESS;
      }
    }
    final Variable variable = vars.get(0);
    // A local variable whose symbol is the solver's unknown is the best match.
    if (variable instanceof Variable.Local && varName.equals(variable.getSymbol())) {
      return MatchQuality.DESIGNED_FOR_THIS_EXPR;
    } else {
      // A sub-expression variable is only claimed when its degree is not 1; a linear polynomial in
      // a sub-expression falls through to CANT_PROCESS.
      if (variable instanceof NodeVariable && 1 != poly.getOrder(variable)) {
        return MatchQuality.DESIGNED_FOR_THIS_TYPE_OF_EXPR;
      }
    }
    return MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode node, Interval interval) {
    final Polynomial poly = polyConverter.toPolynomial(node);
    // Assume 1 unknown.
    Variable var = (Variable) polyConverter.toPolynomial(node).getVariables().get(0);
    final double[] roots = rootsOf(poly);
    if (var instanceof Variable.Local) {
      TDoubleArrayList valids = new TDoubleArrayList(roots.length);
      for (double root : roots) {
        if (interval.contains(root)) {
          valids.add(root);
        }
      }
      // EMPTY is returned when no root falls inside the interval.
      return valids.isEmpty() ? Functions.EMPTY : ArrayFunction.of(valids.toNativeArray());
    } else {
      final ExpressionNode varNode = ((NodeVariable) var).getNode();
      final List<Function2> solutions = new ArrayList<Function2>(roots.length);
      for (double root : roots) {
        // Each real root r gives a separate sub-equation for the inner node, solved by an
        // OffsetSolver built around r.
        solutions.add(OffsetSolver.create(nextSolver, root, tolerance).solve(varNode, interval));
      }
      // Roots of the sub-equations are merged under the same tolerance used for the coefficients.
      return UnionFunction.of(solutions, tolerance);
    }
  }

  private static final double[] EMPTY_ROOTS = new double[0];

  /**
   * Получим вещественные корни многочлена.
   *
   * @param poly Многочлен произвольной степени
   */
  @SuppressWarnings({"ReuseOfLocalVariable"})
  private double[] rootsOf(Polynomial poly) {
    // coeffs[i] multiplies the i-th power, as the formulas below use it; for example, 2 + 4x gives
    // {2, 4}.
    final double[] coeffs = Polynomials.toCoefficients(poly);
    // A nonzero constant has no roots. A constant within tolerance of zero holds everywhere and is
    // refused with an exception.
    if (1 == coeffs.length) {
      if (Math.abs(coeffs[0]) > tolerance) {
        return EMPTY_ROOTS;
      } else {
        throw new IllegalArgumentException("The polynomial is zero.");
      }
    } else if (2 == coeffs.length) {
      if (Math.abs(coeffs[1]) > tolerance) {
        // Example: 2 + 4x gives the single root -2/4 = -0.5.
        return new double[]{-coeffs[0] / coeffs[1]};
      } else if (Math.abs(coeffs[0]) > tolerance) {
        return EMPTY_ROOTS;
      } else {
        throw new IllegalArgumentException("The polynomial is zero.");
      }
    } else if (3 == coeffs.length) {
        // A quadratic whose leading coefficient is within tolerance of zero is solved as linear,
        // or as constant, by the same rules as above.
        if (Math.abs(coeffs[2]) <= tolerance) {
          if (Math.abs(coeffs[1]) > tolerance) {
            return new double[]{-coeffs[0] / coeffs[1]};
          } else if (Math.abs(coeffs[0]) > tolerance) {
            return EMPTY_ROOTS;
          } else {
            throw new IllegalArgumentException("The polynomial is zero.");
          }
        }
        // Example: 1 - 3x + x² has coeffs {1, -3, 1}. The discriminant is 9 - 4 = 5, and the roots
        // are (3 - √5)/2 ≈ 0.382 and (3 + √5)/2 ≈ 2.618.
        double discriminant = coeffs[1] * coeffs[1] - 4 * coeffs[0] * coeffs[2];
        if (discriminant < -tolerance) {
          return EMPTY_ROOTS;
        } else if (discriminant <= tolerance) {
          return new double[]{-coeffs[1] / (2 * coeffs[2])};
        } else {
          double d = Math.sqrt(discriminant);
          return new double[]{
            (-coeffs[1] - d) / (2 * coeffs[2]),
            (-coeffs[1] + d) / (2 * coeffs[2])
          };
        }

    } else {
      // For degree three and up, entries whose second-row value is within tolerance are kept, and
      // the first row supplies the root values.
      final double[][] eigen = Polynomials.eigenvalues(coeffs);
      if (null == eigen) {
        // A null result from eigenvalues is reported as UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented!");
      } else {
        // The first pass counts matching entries to size the array exactly. The second fills it in
        // the same order, using the same test and the same starting index.
        int count = 0;
        for (int i = 1; i < eigen[0].length; i++) {
          if (Math.abs(eigen[1][i]) <= tolerance) {
            count++;
          }
        }
        if (0 == count) {
          return EMPTY_ROOTS;
        } else {
          double[] result = new double[count];
          int pos = 0;
          for (int i = 1; i < eigen[0].length; i++) {
            if (Math.abs(eigen[1][i]) <= tolerance) {
              result[pos++] = eigen[0][i];
            }
          }
          return result;
        }
      }
    }
  }
}
