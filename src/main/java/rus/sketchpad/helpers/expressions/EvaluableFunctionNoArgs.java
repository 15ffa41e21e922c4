package rus.sketchpad.helpers.expressions;

/**
 * A function of no arguments (random(), constants computed on demand).
 */
public interface EvaluableFunctionNoArgs extends CompiledExpression {

    double compute();

    /**
     * Boxes compute() into a Double; callers that want the primitive call compute() directly.
     */
    default Double evaluate() {
        return compute();
    }
}
