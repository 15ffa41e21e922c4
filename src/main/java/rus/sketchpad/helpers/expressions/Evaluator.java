package rus.sketchpad.helpers.expressions;

/**
 * Double-valued compiled expression as the fast compiler builds it; evaluate() and evalDouble()
 * are the same value, an implementation defines either.
 */
public interface Evaluator extends DoubleExpression {

    /**
     * Each default calls the other, so an implementation that defines neither recurses until
     * StackOverflowError.
     */
    default double evaluate() {
        return evalDouble();
    }

    default double evalDouble() {
        return evaluate();
    }
}
