/*
 * Adapts no-argument functions to the generic call path: the varargs eval ignores its arguments
 * and returns evaluate(), and asking for any argument type throws.
 */
package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.EvaluableFunctionNoArgs;

public abstract class NullaryFunction extends BaseFunction implements EvaluableFunctionNoArgs {
  public Double eval(Object... args) {
    return evaluate();
  }

  public int getArity() {
    return 0;
  }

  @Override
  public Class getArgumentType(int index) {
    throw new IllegalArgumentException("function has no arguments");
  }
}
