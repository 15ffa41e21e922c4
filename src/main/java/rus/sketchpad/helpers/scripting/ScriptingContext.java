package rus.sketchpad.helpers.scripting;

import java.util.Map;

import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * Holds a script, its variables and scope, its parent and child contexts, and the runtime used to
 * evaluate it.
 */
public interface ScriptingContext {

  ScriptingContext getParent();

  void setScriptSource(ScriptSource script);

  /**
   * Sets a JavaScript source given as plain text.
   */
  void setScriptSource(String jsSource);

  ScriptSource getScriptSource();

  String getName();  

  void setName(String name);

  void setScopeObject(Object value);

  Object getScopeObject();

  ScriptingContext getRootContext();

  /**
   * The new child resolves names through the given parent names.
   */
  ScriptingContext createChild(NameContext parentNames);

  /**
   * A child that resolves names through this context's names.
   */
  ScriptingContext createChild();

  void setVariable(String name, Object value);

  Object getVariable(String name);

  Map getVariables();

  Object execute() throws ScriptException;

  Object evaluate(ScriptSource arg) throws ScriptException;

  /**
   * Evaluates a JavaScript text in this context.
   */
  Object execute(String jsSource) throws ScriptException;

  /**
   * Evaluates a JavaScript text against the given scope object.
   */
  Object execute(String jsSource, Object scope) throws ScriptException;

  /**
   * Evaluates an expression against an explicit scope object instead of the context's own scope.
   */
  Object evaluateIn(ScriptSource expr, Object scope) throws ScriptException;

  CompiledExpression compile(String[] argNames);

  Map getDetectedDependencies();

  double toDouble(Object o);

  Object toType(Object object, Class jsType) throws ClassCastException;

  NameContext getNameContext();

  void addChangeListener(ChangeListener listener);

  void removeChangeListener(ChangeListener listener);

  void refresh();

  /**
   * Separate from release, which is a different step.
   */
  void detach();

  void release();

  Runtime getRuntime();
}
