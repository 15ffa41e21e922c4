/*
 * Runs a script in a scope that is chained under a parent script. The child shares the parent's
 * top scope. It places its own Java scope object between that top scope, used as prototype, and
 * the parent's scope, used as parent scope. The constructor registers the child as a change
 * listener on the parent, and a change event from the parent invalidates the child. detach stops
 * listening; release starts listening again and refreshes.
 */
package rus.sketchpad.helpers.scripting.rhino;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import rus.sketchpad.helpers.scripting.NameContext;
import rus.sketchpad.helpers.scripting.ScriptingContext;

public final class ChildRhinoScript extends AbstractScript implements ChangeListener {
  protected final AbstractScript parentScript;
  /**
   * Created lazily and then reused. It is wrapped as the local scope when the Java scope object
   * resolves to the parent's scope or to that scope's parent.
   */
  private Object scopeKey;

  public ChildRhinoScript(int optimizationLevel, AbstractScript parentScript, NameContext dynamicScope) {
    super(optimizationLevel, parentScript.getProtectionDomain(), dynamicScope);

    parentScript.addChangeListener(this); // Add change listener
    this.parentScript = parentScript;
  }

  public ScriptingContext getParent() {
    return parentScript;
  }

  @Override
  protected Scriptable getTopScope() {
    return parentScript.getTopScope();
  }

  @Override
  protected Scriptable createScope(Context cx) {
    Scriptable topOfStack = getTopScope();
    Scriptable parentScope = parentScript.getScope();
    Scriptable localScope;
    if (getJavaScopeObject() != null) {
      localScope = Context.toObject(getJavaScopeObject(), topOfStack);
      // Giving the parent's own scope, or its enclosing scope, the parent scope as its parent
      // would put a cycle in the scope chain. A separate wrapper around scopeKey is used in that
      // case instead.
      if (localScope == parentScope || parentScope.getParentScope() == localScope) {
        if (scopeKey == null) { // First use this scope, can wrap its once
          scopeKey = new Object();
        }
        localScope = Context.toObject(scopeKey, topOfStack);
        localScope.setPrototype(topOfStack);
        localScope.setParentScope(parentScope);
      }
      else {
        localScope.setPrototype(topOfStack);
        localScope.setParentScope(parentScope);
      }
    }
    else localScope = topOfStack;

    return localScope;
  }

  @Override
  public void refresh() {
    super.refresh();
    // Registers the Java scope object with the wrap factory that RhinoScript shares, before this
    // child's own listeners are notified.
    if (getJavaScopeObject() != null) RhinoScript.getWrapFactory().register(getJavaScopeObject());
    notifyChanged();
  }

  public void stateChanged(ChangeEvent e) {
    // Change events from any other source are ignored.
    if (e.getSource() == parentScript) invalidate();
  }

  public void detach() {
    parentScript.removeChangeListener(this);
  }

  public void release() {
    parentScript.addChangeListener(this);
    refresh();
  }
}
