package expressions;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.evaluation.BaseEvaluator;
import rus.sketchpad.helpers.expressions.evaluation.EvaluatorException;
import rus.sketchpad.helpers.runtime.Runtime;

/** Evaluates numerical constant expressions, where
    the only known variables are the static ones. */
public abstract class StaticExpressionEvaluator extends BaseEvaluator {
    private final Runtime context;

    /**
     * The runtime supplies both the values of static variables and the function implementations.
     */
    protected StaticExpressionEvaluator(Runtime context) {this.context = context;}

    /** Returns true if the specified variable name is static */
    protected abstract boolean isStatic(String name);

    /** If can evaluate to constant double, returns its value, otherwise throws StopProcessingException. */
    @Override
    public double evaluateToDouble(ExpressionNode node) throws EvaluatorException, StopProcessingException {return super.evaluateToDouble(node);}

    /** Returns true if the specified expression's value is constant  */
    public boolean canEvaluate(ExpressionNode node) throws EvaluatorException {
        // Any other EvaluatorException still propagates; only a StopProcessingException, raised
        // when a non-static variable is reached, turns into false.
        try {
            evaluateToDouble(node);
            return true;
        }
        catch (StopProcessingException e) {
            return false;
        }
    }

    @Override
    protected Object callFunction(String name, Object[] args) {
        // Functions are resolved against the runtime with no static check, so a constant result
        // depends on the function itself being pure.
        return context.getFunction(name).eval(args);
    }

    @Override
    protected Object lookupVariable(String name) {
        // Reading a non-static variable aborts the whole evaluation, so any expression that
        // mentions one is treated as not constant.
        if (isStatic(name))  return context.getVariable(name);
        else throw new StopProcessingException("variable '"+name+"' is not static");
    }
}
