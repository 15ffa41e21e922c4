package rus.sketchpad.helpers.expressions;

/**
 * Object containing expression, that can be evaluated at some (x,y) -> f(x,y).
 */
public interface EvaluableFunction extends CompiledExpression {

    /**
     * Typed two-variable form beside the generic eval(Object...).
     */
    public double eval(double x, double y);

}
