/*
 * Wraps an event target as a Rhino NativeJavaObject so that scripts can pass plain functions, or
 * objects with handleEvent, to addEventListener and removeEventListener. get intercepts these two
 * names and returns functions, built on first use, that convert their arguments through
 * RhinoBridge.toType and call the Java event target. The looked-up Java methods only serve as
 * delegates that answer every other Function operation. Subclasses supply the target and those
 * methods through getEventTarget2, getAddListenerMethod and getRemoveListenerMethod.
 */
package rus.sketchpad.helpers.scripting.rhino.wrappers;

import event.EventListener;
import event.EventTarget;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import rus.sketchpad.helpers.scripting.rhino.RhinoBridge;

/**
 * @see NativeJavaObject
 */
public class EventTargetWrapper extends NativeJavaObject {
  /**
   * Built on the first read of the name and reused afterwards; null until then.
   */
  private Function addListenerFunction = null;
  private Function removeListenerFunction = null;

  public EventTargetWrapper(Scriptable scope, EventTarget javaObject) {
    super(scope, javaObject, null);
  }

  /**
   * For subclasses whose wrapped object is not itself an EventTarget; such a subclass overrides
   * getEventTarget2.
   */
  protected EventTargetWrapper(Scriptable scope, Object javaObject) {
    super(scope, javaObject, null);
  }

  public Object get(String name, Scriptable start) {
    if (name.equals("addEventListener")) {
      if (addListenerFunction == null) {
        // Try to get 'addEventListener' method
        Function f = getAddListenerMethod();
        // Fails when the name is first read, if the wrapped object offers no such method.
        if (f == null) throw new IllegalStateException("'addEventListener' method not exists in " + javaObject);
        addListenerFunction = new AddListenerFunction(f);
      }
      return addListenerFunction;
    }
    else if (name.equals("removeEventListener")) {
      if (removeListenerFunction == null) {
        // Try to get 'removeEventListener' method
        Function f = getRemoveListenerMethod();
        if (f == null) throw new IllegalStateException("'removeEventListener' method not exists in " + javaObject);
        removeListenerFunction = new RemoveListenerFunction(f);
      }
      return removeListenerFunction;
    } 
    else {
      return super.get(name, start);
    }
  }

  public boolean has(String name, Scriptable start) {
    // Both names are reported as present even before their functions are built.
    if ("addEventListener".equals(name)) return true;
    else if ("removeEventListener".equals(name)) return true;
    else return super.has(name, start);
  }

  public void put(String name, Scriptable start, Object value) {
    // Allow normal properties
    if ("addEventListener".equals(name) || "removeEventListener".equals(name)) return;
    else super.put(name, start, value);
  }

  protected EventTarget getEventTarget2() {
    return (EventTarget) javaObject;
  }

  protected Function getAddListenerMethod() {
    // Looks up the Java member of that name through NativeJavaObject.
    return (Function) super.get("addEventListener", null);
  }

  protected Function getRemoveListenerMethod() {
    return (Function) super.get("removeEventListener", null);
  }

  public String toString() {
    return "[object Wrapper(" + getEventTarget2() + ")]";
  }

  private final class AddListenerFunction extends DelegatingFunction {
    public AddListenerFunction(Function delegate) {
      super(delegate);
    }

    /**
     * The listener argument passes through RhinoBridge.toType, which returns the cached wrapper
     * when the same script value was seen before. A third argument, if present, is converted to a
     * boolean; otherwise false is passed.
     */
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
      getEventTarget2().addEventListener(
        (String) Context.jsToJava(args[0], String.class),
        (event.EventListener) RhinoBridge.toType(args[1], EventListener.class),
        (args.length >= 3) ? ((Boolean) Context.jsToJava(args[2], Boolean.class)).booleanValue() : false
      );
      return Undefined.instance;
    }
  }

  private final class RemoveListenerFunction extends DelegatingFunction {
    public RemoveListenerFunction(Function delegate) {
      super(delegate);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
      // The toType cache returns the wrapper made when the same function or object was added, so
      // the target can match it while the cache still holds it.
      getEventTarget2().removeEventListener(
        (String) Context.jsToJava(args[0], String.class),
        (event.EventListener) RhinoBridge.toType((Scriptable) args[1], EventListener.class),
        (args.length >= 3) ? ((Boolean) Context.jsToJava(args[2], Boolean.class)).booleanValue() : false
      );
      return Undefined.instance;
    }
  }

  /**
   * Forwards every Scriptable and Function operation except call to the delegate, so property
   * reads, prototype and class name match the underlying Java method. Subclasses supply call.
   */
  public static abstract class DelegatingFunction implements Function {
    protected Function delegate;

    public DelegatingFunction(Function delegate) {
      this.delegate = delegate;
    }

    public Scriptable construct(Context context, Scriptable scope, Object[] args) throws JavaScriptException {
      return delegate.construct(context, scope, args);
    }

    public String getClassName() {
      return delegate.getClassName();
    }

    public Object get(String name, Scriptable start) {
      return delegate.get(name, start);
    }

    public Object get(int index, Scriptable start) {
      return delegate.get(index, start);
    }

    public boolean has(String name, Scriptable start) {
      return delegate.has(name, start);
    }

    public boolean has(int index, Scriptable start) {
      return delegate.has(index, start);
    }

    public void put(String name, Scriptable start, Object value) {
      delegate.put(name, start, value);
    }

    public void put(int index, Scriptable start, Object value) {
      delegate.put(index, start, value);
    }

    public void delete(String name) {
      delegate.delete(name);
    }

    public void delete(int index) {
      delegate.delete(index);
    }

    public Scriptable getPrototype() {
      return delegate.getPrototype();
    }

    public void setPrototype(Scriptable prototype) {
      delegate.setPrototype(prototype);
    }

    public Scriptable getParentScope() {
      return delegate.getParentScope();
    }

    public void setParentScope(Scriptable parent) {
      delegate.setParentScope(parent);
    }

    public Object[] getIds() {
      return delegate.getIds();
    }

    public Object getDefaultValue(Class hint) {
      return delegate.getDefaultValue(hint);
    }

    public boolean hasInstance(Scriptable instance) {
      return delegate.hasInstance(instance);
    }
  }
}
