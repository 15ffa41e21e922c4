/*
 * Evaluates expressions against two in-memory tables, one for variables and one for functions,
 * filled by the define methods or by loadRuntimeContext. A function missing from the table always
 * throws. An unknown variable throws unless undefined variables are allowed, in which case it
 * evaluates to null.
 */
package rus.sketchpad.helpers.expressions.evaluation;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.Map;

import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.runtime.RuntimeFunctionLibrary;

/**
 * ExpressionNode-level interpreter
 *
 * @see rus.sketchpad.helpers.expressions.ExpressionNode
 */
public class MapEvaluator extends BaseEvaluator {
    private boolean allowUndefinedVariables = false;

    private Map variables = new THashMap();
    private Map functions = new THashMap();

    /**
     * Copies every library function, but only the constants that are Numbers, stored as doubles. A
     * later definition with the same name replaces the earlier one.
     */
    public void loadRuntimeContext() {
        RuntimeFunctionLibrary runtimeFunctionLibrary = new RuntimeFunctionLibrary();
        for (Iterator it = runtimeFunctionLibrary.functionNames().iterator(); it.hasNext();) {
            String functionName = (String) it.next();
            defineFunction(functionName, runtimeFunctionLibrary.getFunction(functionName));
        }
        for (Iterator it = runtimeFunctionLibrary.constantNames().iterator(); it.hasNext();) {
            String value = (String) it.next();
            final Object variableValue = runtimeFunctionLibrary.getVariable(value);
            if (variableValue instanceof Number) {
                defineVariable(value, ((Number) variableValue).doubleValue());
            }
        }
    }

    public boolean isAllowUndefinedVariables() {
        return allowUndefinedVariables;
    }

    public void setAllowUndefinedVariables(boolean allowUndefinedVariables) {
        this.allowUndefinedVariables = allowUndefinedVariables;
    }

    /**
     * Values are stored as Double through autoboxing, so lookups return Double.
     */
    public void defineVariable(String name, double value) {
        variables.put(name, value);
    }

    public void defineFunction(String name, CallableFunction function) {
        functions.put(name, function);
    }

    @Override
    protected Object callFunction(String name, Object[] arguments) {
        if (!functions.containsKey(name)) {
            throw new EvaluatorException("Unknown function '" + name + "'");
        }
        return ((CompiledExpression) functions.get(name)).eval(arguments);
    }

    @Override
    protected Object lookupVariable(String variableName) {
        // When undefined variables are allowed, a missing name gives null. A negation, for
        // example, turns that into NaN.
        if (!variables.containsKey(variableName) && !allowUndefinedVariables) {
            throw new EvaluatorException("Variable " + variableName + " is not defined");
        }
        return variables.get(variableName);
    }


}
