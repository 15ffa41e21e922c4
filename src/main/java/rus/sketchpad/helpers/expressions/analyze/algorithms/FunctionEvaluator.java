package rus.sketchpad.helpers.expressions.analyze.algorithms;

import functions.AnalyticFunction;
import functions.ScalarFunction;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;

/** Finds the value of function in some point. */
public class FunctionEvaluator {
    private FunctionEvaluator() { }

    /** Evaluate a function in some point.
     * @param f the function to evaluate.
     * @param point the point to evaluate the function in.
     * @return value of the function.
     */
    public static double evaluate(final AnalyticFunction f, final double point) {
        final Cursor elements = f.getElements();

        // Requires the cursor to be positioned on an element; an empty function has none.
        if (elements.isAtStart() || elements.isAtEnd()) {
            throw new IllegalArgumentException("Can't evaluate null function.");
        }

        if (((ScalarFunction) elements.value()).getElement().contains(point)) {
            return ((ScalarFunction) elements.value()).eval(point);
        }

        // The direction is chosen once from the starting element and never reverses, so the point
        // is only looked for on that side.
        for (boolean direction = ((ScalarFunction) elements.value()).getElement().isBelow(point);;) {
            if (direction) {
                elements.next();
            } else {
                elements.previous();
            }

            // Checked before the value access: a step off either end has no element to test.
            if (elements.isAtStart() || elements.isAtEnd()) {
                break;
            }

            if (((ScalarFunction) elements.value()).getElement().contains(point)) {
                return ((ScalarFunction) elements.value()).eval(point);
            }
        }

        throw new IllegalArgumentException("Function " + f + " is not defined in point " + point);
    }
}
