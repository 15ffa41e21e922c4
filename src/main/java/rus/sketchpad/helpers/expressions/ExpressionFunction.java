package rus.sketchpad.helpers.expressions;

import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;

/**
 * A curve y = f(x) whose f is a rational function known in closed form, so that intersections
 * with another such curve can be found as roots of a polynomial.
 */
public interface ExpressionFunction extends ParametricCurve {

    /**
     * The f of y = f(x), given in closed form as a rational function.
     */
    Rational getRational();
}
