package rus.sketchpad.helpers.expressions.evaluation;

/**
 * Conversions of the values met while evaluating expressions (numbers, booleans, objects with a
 * numeric value) to Java types.
 */
public final class TypeConversions {

    private TypeConversions() {
    }

    /**
     * @return the numeric value of <code>value</code>, NaN when it has none
     */
    public static double toDouble(Object value) {
        // This defers to BaseEvaluator, so both give the same conversion.
        return BaseEvaluator.toDouble(value);
    }
}
