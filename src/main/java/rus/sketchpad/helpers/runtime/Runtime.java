package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.CallableFunction;

/**
 * Name lookup for functions and variables plus value conversion used while scripts run.
 */
public interface Runtime {
  Object invoke(String name, Object... args);

  CallableFunction getFunction(String name);

  boolean hasFunction(String name);

  Object getVariable(String name);

  boolean hasVariable(String name);

  double toDouble(Object o);

  Object convert(Object value, Class type) throws ClassCastException;
}
