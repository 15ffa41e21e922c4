package rus.sketchpad.helpers.expressions.analyze.util;

import functions.ScalarFunction;

/**
 * Records on a function element that it is a constant, and its value.
 */
public final class ConstantSupport {

    /**
     * Property holding the constant value (a Double).
     */
    public static final String CONSTANT = "constant";

    private ConstantSupport() {
    }

    public static void apply(ScalarFunction function, double value) {
        // The value is stored boxed under CONSTANT, and ConstantUtils reads it before it looks at
        // the expression.
        function.getProperties().put(CONSTANT, Double.valueOf(value));
    }
}
