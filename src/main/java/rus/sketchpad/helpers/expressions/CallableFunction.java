package rus.sketchpad.helpers.expressions;

/**
 * Anything that can be called (like java methods) should implement this interface.
 */
public interface CallableFunction extends CompiledExpression {

    /**
     * Operator returns itself here.
     */
    FunctionMetadata getMetadata();
}
