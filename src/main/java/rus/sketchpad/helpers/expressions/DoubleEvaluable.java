package rus.sketchpad.helpers.expressions;

/**
 * Compiled expression that can be evaluated to a double value.
 */
public interface DoubleEvaluable extends CompiledExpression {

    /**
     * Evaluates without arguments, unlike the inherited eval(Object...).
     */
    public double evalDouble();

}
