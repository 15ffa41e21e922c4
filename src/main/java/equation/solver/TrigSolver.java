/*
 * Solves sin, cos, tg or ctg of the variable equal to a constant by returning periodic solution
 * sets rather than sampled roots. solve tries the four kinds in a fixed order. Each reads the
 * constant term and picks exact base angles for standard values, or asin, acos or atan otherwise.
 * The set is built from RangeFunction families, each a base angle with period 2π for sin and cos
 * or π for tg and ctg, joined by UnionFunction when two are needed, then clipped to the interval.
 */
package equation.solver;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.util.Arrays.asList;

import app.domain.Interval;
import expr.VariableNode;
import plot.function.ClippedFunction;
import plot.function.Function2;
import plot.function.Functions;
import plot.function.RangeFunction;
import plot.function.UnionFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.EquationSolver;
import rus.sketchpad.helpers.expressions.analyze.equationSolvers.MatchingSolver;

public class TrigSolver implements MatchingSolver {
  private final String varName;
  /**
   * Serves as the slack for matching the constant against standard values and is also passed on to
   * UnionFunction.
   */
  private final double tolerance;
  private final EquationSolver fallbackSolver;

  public TrigSolver(String varName, EquationSolver fallbackSolver, double tolerance) {
    this.varName = varName;
    this.tolerance = tolerance;
    this.fallbackSolver = fallbackSolver;
  }

  /**
   * Elementary trigonometric functions are not invertible by themselves and require special treatment.
   * We currently support only simple cases of form sin(var) = c etc.
   *
   * @param expression expression to solve
   * @return Solver quality
   */
  @Override
  public MatchQuality matchQuality(ExpressionNode expression) {
    for (String name : TRIG_FUNCTIONS) {
      ExpressionNode node = SolverUtils.findVariableNode(expression, name);
      if (null != node) {
        // The argument is read at child 0 of child 0; only a VariableNode named varName qualifies,
        // so any other argument node is rejected.
        ExpressionNode variable = node.getChild(0).getChild(0);
        if (variable instanceof VariableNode && varName.equals(variable.getName())) {
          return MatchQuality.DESIGNED_FOR_THIS_EXPR;
        }
      }
    }

    return MatchQuality.CANT_PROCESS;
  }

  @Override
  public Function2 solve(ExpressionNode expression, Interval interval) {
    // Only the function name's presence is checked, so an expression holding both sin and cos is
    // solved as a sine equation; the shape of the argument relies on matchQuality.
    Function2 func = solveSin(expression);
    if (null == func) {
      func = solveCos(expression);
    }
    if (null == func) {
      func = solveTan(expression);
    }
    if (null == func) {
      func = solveCot(expression);
    }
    if (null == func) {
      throw new IllegalStateException("Trigonometric function is not one of sin, cos, tg or ctg. How could this have happened?");
    }

    return ClippedFunction.clip(func, interval);
  }


  private Function2 solveSin(ExpressionNode expression) {
    if (null == SolverUtils.findVariableNode(expression, "sin")) return null;

    // The range test allows tolerance above 1. With tolerance 1e-6, a constant of 1.0000004 passes
    // it and then matches the sin = 1 branch, giving π/2 plus multiples of 2π.
    double constant = SolverUtils.constantTerm(expression);
    if (abs(constant) > 1 + tolerance) {
      return Functions.EMPTY;
    } else if (abs(constant - 1) <= tolerance) {
      return RangeFunction.of(PI / 2, 2 * PI);
    } else if (abs(constant + 1) <= tolerance) {
      return RangeFunction.of(PI * 3 / 2, 2 * PI);
    } else if (abs(constant) <= tolerance) {
      // The roots 0 and π of sin = 0 merge into one family of period π.
      return RangeFunction.of(0, PI);
    } else if (abs(constant - 0.5) <= tolerance) {
      // Values strictly between −1 and 1 have two roots per period, a and π − a, hence two 2π
      // families.
      return UnionFunction.of(asList(RangeFunction.of(PI / 6, 2 * PI), RangeFunction.of(5 * PI / 6, 2 * PI)), tolerance);
    } else if (abs(constant - 1 / Math.sqrt(2)) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(PI / 4, 2 * PI), RangeFunction.of(3 * PI / 4, 2 * PI)), tolerance);
    } else if (abs(constant - Math.sqrt(3) / 2) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(PI / 3, 2 * PI), RangeFunction.of(2 * PI / 3, 2 * PI)), tolerance);
    } else if (abs(constant + 0.5) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(-PI / 6, 2 * PI), RangeFunction.of(-5 * PI / 6, 2 * PI)), tolerance);
    } else if (abs(constant + 1 / Math.sqrt(2)) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(-PI / 4, 2 * PI), RangeFunction.of(-3 * PI / 4, 2 * PI)), tolerance);
    } else if (abs(constant + Math.sqrt(3) / 2) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(-PI / 3, 2 * PI), RangeFunction.of(-2 * PI / 3, 2 * PI)), tolerance);
    } else {
      // For example, a constant of 0.3 gives asin ≈ 0.3047 and a second family at π − 0.3047 ≈
      // 2.8369.
      return UnionFunction.of(asList(
        RangeFunction.of(asin(constant), 2 * PI),
        RangeFunction.of(PI - asin(constant), 2 * PI)
      ), tolerance);
    }
  }

  private Function2 solveCos(ExpressionNode expression) {
    if (null == SolverUtils.findVariableNode(expression, "cos")) return null;

    double constant = SolverUtils.constantTerm(expression);
    if (abs(constant) > 1 + tolerance) {
      return Functions.EMPTY;
    } else if (abs(constant - 1) <= tolerance) {
      return RangeFunction.of(0, 2 * PI);
    } else if (abs(constant + 1) <= tolerance) {
      return RangeFunction.of(PI, 2 * PI);
    } else if (abs(constant) <= tolerance) {
      // The roots π/2 and 3π/2 of cos = 0 merge into one family of period π.
      return RangeFunction.of(PI / 2, PI);
    } else if (abs(constant - 0.5) <= tolerance) {
      // Cosine roots come in pairs a and −a, one 2π family each.
      return UnionFunction.of(asList(RangeFunction.of(PI / 3, 2 * PI), RangeFunction.of(-PI / 3, 2 * PI)), tolerance);
    } else if (abs(constant - 1 / Math.sqrt(2)) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(PI / 4, 2 * PI), RangeFunction.of(-PI / 4, 2 * PI)), tolerance);
    } else if (abs(constant - Math.sqrt(3) / 2) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(PI / 6, 2 * PI), RangeFunction.of(-PI / 6, 2 * PI)), tolerance);
    } else if (abs(constant + 0.5) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(2 * PI / 3, 2 * PI), RangeFunction.of(-2 * PI / 3, 2 * PI)), tolerance);
    } else if (abs(constant + 1 / Math.sqrt(2)) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(3 * PI / 4, 2 * PI), RangeFunction.of(-3 * PI / 4, 2 * PI)), tolerance);
    } else if (abs(constant + Math.sqrt(3) / 2) <= tolerance) {
      return UnionFunction.of(asList(RangeFunction.of(5 * PI / 6, 2 * PI), RangeFunction.of(-5 * PI / 6, 2 * PI)), tolerance);
    } else {
      // For example, a constant of 0.3 gives families at ±acos(0.3) ≈ ±1.2661.
      return UnionFunction.of(asList(
        RangeFunction.of(acos(constant), 2 * PI),
        RangeFunction.of(-acos(constant), 2 * PI)
      ), tolerance);
    }
  }

  /**
   * Tangent takes every real value and has period π, so there is no range check and one family
   * covers all roots.
   */
  private Function2 solveTan(ExpressionNode expression) {
    if (null == SolverUtils.findVariableNode(expression, "tg")) return null;

    double constant = SolverUtils.constantTerm(expression);
    if (abs(constant) <= tolerance) {
      return RangeFunction.of(0, PI);
    } else if (abs(constant - 1 / Math.sqrt(3)) <= tolerance) {
      return RangeFunction.of(PI / 6, PI);
    } else if (abs(constant - 1) <= tolerance) {
      return RangeFunction.of(PI / 4, PI);
    } else if (abs(constant - Math.sqrt(3)) <= tolerance) {
      return RangeFunction.of(PI / 3, PI);
    } else {
      // For example, a constant of 2 gives atan(2) ≈ 1.1071 plus multiples of π.
      return RangeFunction.of(atan(constant), PI);
    }
  }

  /**
   * Cotangent is solved as the tangent of the reciprocal; a constant within tolerance of zero goes
   * straight to π/2 without dividing.
   */
  private Function2 solveCot(ExpressionNode expression) {
    if (null == SolverUtils.findVariableNode(expression, "ctg")) return null;

    double constant = SolverUtils.constantTerm(expression);
    if (abs(constant) <= tolerance) {
      return RangeFunction.of(PI / 2, PI);
    } else if (abs(constant - 1 / Math.sqrt(3)) <= tolerance) {
      return RangeFunction.of(PI / 3, PI);
    } else if (abs(constant - 1) <= tolerance) {
      return RangeFunction.of(PI / 4, PI);
    } else if (abs(constant - Math.sqrt(3)) <= tolerance) {
      return RangeFunction.of(PI / 6, PI);
    } else {
      // For example, a constant of 2 gives atan(0.5) ≈ 0.4636; a negative constant gives a
      // negative base angle, which is still a root modulo π.
      return RangeFunction.of(atan(1 / constant), PI);
    }
  }

  /**
   * matchQuality scans these names in order and stops at the first one whose argument is the
   * variable.
   */
  private static final String[] TRIG_FUNCTIONS = new String[]{"sin", "cos", "tg", "ctg"};
}
