package rus.sketchpad.helpers.expressions;

/**
 * Object containing expression, that can be evaluated at some x -> f(x).
 */
public interface Function1D extends CompiledExpression {

    /**
     * Typed single-variable form beside the generic eval(Object...).
     */
    public double eval(double x);
}
