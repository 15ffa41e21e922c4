/*
 * Evaluates expressions by passing every function call and variable lookup to the Runtime given at
 * construction.
 */
package rus.sketchpad.helpers.expressions.evaluation;

import rus.sketchpad.helpers.runtime.Runtime;

/**
 * ExpressionNode-level interpreter
 *
 * @see rus.sketchpad.helpers.expressions.ExpressionNode
 */
public class RuntimeEvaluator extends BaseEvaluator {

    /**
     * Used on every call and lookup, so a null runtime fails at the first one.
     */
    private final Runtime runtime;

    public RuntimeEvaluator(Runtime runtime) {
        this.runtime = runtime;
    }

    @Override
    protected Object callFunction(String functionName, Object[] arguments) {
        return runtime.invoke(functionName, arguments);
    }

    @Override
    protected Object lookupVariable(String variableName) {
        return runtime.getVariable(variableName);
    }

}
