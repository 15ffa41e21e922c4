/*
 * Name-based lookup and invocation of functions and variables, plus conversion of values to double
 * or another class. Registration and name listing are optional: by default addFunction and
 * addConstant throw UnsupportedOperationException and both name iterables are empty, so read-only
 * implementations need not override them.
 */
package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.CallableFunction;

public interface Runtime {
  Object invoke(String name, Object... args);

  /**
   * Registers a function; a runtime that is read-only refuses.
   */
  default void addFunction(String name, CallableFunction function) {
    throw new UnsupportedOperationException("Runtime is read-only");
  }

  default void addConstant(String name, Object value) {
    throw new UnsupportedOperationException("Runtime is read-only");
  }

  default Iterable functionNames() {
    return java.util.Collections.emptyList();
  }

  default Iterable constantNames() {
    return java.util.Collections.emptyList();
  }

  CallableFunction getFunction(String name);

  boolean hasFunction(String name);

  Object getVariable(String name);

  boolean hasVariable(String name);

  double toDouble(Object o);

  Object convert(Object value, Class type) throws ClassCastException;
}
