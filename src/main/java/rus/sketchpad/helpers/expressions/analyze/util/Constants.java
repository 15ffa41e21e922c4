/*
 * Offers the function-element constant tests under a second class name; each method hands straight
 * on to ConstantUtils with the same argument, so both classes give the same answers.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import functions.ScalarFunction;

/**
 * Constant tests for function elements (see {@link ConstantUtils}).
 */
public final class Constants {

    private Constants() {
    }

    public static boolean isConstant(ScalarFunction function) {
        return ConstantUtils.isConstant(function);
    }

    public static double constantValue(ScalarFunction function) {
        return ConstantUtils.constantValue(function);
    }
}
