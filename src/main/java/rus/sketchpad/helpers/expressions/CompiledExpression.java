/*
 * Evaluates a prepared expression on a variable list of arguments, returning an Object.
 */
package rus.sketchpad.helpers.expressions;

public interface CompiledExpression {

    public Object eval(Object... args);

}
