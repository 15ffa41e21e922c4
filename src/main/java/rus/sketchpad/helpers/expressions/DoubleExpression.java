package rus.sketchpad.helpers.expressions;

/**
 * Compiled expression whose value is a double, read without boxing.
 */
public interface DoubleExpression extends CompiledExpression {

    /**
     * Gives the value as a primitive double, without boxing it on each evaluation.
     */
    double evalDouble();
}
