/*
 * Layers local functions and variables over a parent Runtime: each lookup checks this layer's maps
 * first and falls back to the parent, so local names shadow inherited ones. Functions are copied
 * in at construction and variables are added with setVariable; double and type conversion always
 * go to the parent.
 */
package rus.sketchpad.helpers.runtime;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

import rus.sketchpad.helpers.expressions.CallableFunction;

public class LayeredRuntime implements Runtime {
  private final Runtime parent;

  private final Map functions = new THashMap();
  private final Map variables = new THashMap();

  public LayeredRuntime(Runtime parent) {
    this(parent, Collections.EMPTY_MAP);
  }

  /**
   * The map's entries are copied, so later changes to it do not affect this runtime; the parent is
   * required because every miss is forwarded to it.
   */
  public LayeredRuntime(Runtime parent, Map functions) {
    if (parent == null) {
      throw new IllegalArgumentException("parent can't be null");
    }
    this.parent = parent;
    this.functions.putAll(functions);
  }

  public void setVariable(String name, Object value) {
    variables.put(name, value);
  }

  public Object invoke(String name, Object... args) {
    final CallableFunction function = (CallableFunction)functions.get(name);
    if (function != null) {
      return function.eval(args);
    }
    return parent.invoke(name, args);
  }

  public CallableFunction getFunction(String name) {
    final CallableFunction function = (CallableFunction)functions.get(name);
    if (function != null) {
      return function;
    }
    return parent.getFunction(name);
  }

  public boolean hasFunction(String name) {
    return functions.containsKey(name) || parent.hasFunction(name);
  }

  public Object getVariable(String name) {
    // containsKey is used, so a local variable set to null still hides the parent's value and
    // yields null.
    if (variables.containsKey(name)) {
      return variables.get(name);
    }
    return parent.getVariable(name);
  }

  public boolean hasVariable(String name) {
    return variables.containsKey(name) || parent.hasVariable(name);
  }

  public double toDouble(Object o) {
    return parent.toDouble(o);
  }

  public Object convert(Object value, Class type) {
    return parent.convert(value, type);
  }
}
