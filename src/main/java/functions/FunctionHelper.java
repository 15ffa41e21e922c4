/*
 * Shared standard property set, plus a prepare step that ExpressionFunction applies to each piece
 * it builds.
 */
package functions;

import rus.sketchpad.helpers.expressions.analyze.util.Properties;

public class FunctionHelper {

    public static final Properties.Standard defaultProperties = new Properties.Standard();

    private FunctionHelper() {}

    public static void prepare(ScalarFunction function) {
    }
}
