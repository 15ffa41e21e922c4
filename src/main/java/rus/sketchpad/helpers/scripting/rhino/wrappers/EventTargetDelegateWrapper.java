/*
 * Wraps an object that holds an event target. Listener calls go to the event target the holder
 * returns, not to the holder. Each instance looks up EventTarget's addEventListener,
 * removeEventListener, clearListeners and getListeners reflectively. It hides getEventTarget and
 * eventTarget from scripts. It adds clearListeners and getListeners functions whose calls go to
 * the holder's current event target.
 */
package rus.sketchpad.helpers.scripting.rhino.wrappers;

import event.EventListener;
import event.EventTarget;
import event.EventTargetHolder;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

import rus.sketchpad.helpers.scripting.rhino.RhinoBridge;

/**
 * @see NativeJavaObject
 */
public class EventTargetDelegateWrapper extends EventTargetWrapper {
  /**
   * Signature of addEventListener and removeEventListener on EventTarget: an event type, a
   * listener and a boolean flag.
   */
  protected static final Class[] LISTENER_PARAM_TYPES = new Class[]{String.class, event.EventListener.class, Boolean.TYPE};
  private final NativeJavaMethod addListenerMethod, removeListenerMethod;
  private final Function clearListenersFunction;
  private final Function getListenersFunction;

  public EventTargetDelegateWrapper(Scriptable scope, EventTargetHolder eventTargetHolder) {
    super(scope, eventTargetHolder);
    // If EventTarget lacks any of these signatures, the constructor fails with a WrappedException.
    try {
      // Initialize addEventListener delegate method
      Method m = EventTarget.class.getMethod("addEventListener", LISTENER_PARAM_TYPES);
      addListenerMethod = new NativeJavaMethod(m, "addEventListener");

      // Initialize removeEventListener delegate method
      m = EventTarget.class.getMethod("removeEventListener", LISTENER_PARAM_TYPES);
      removeListenerMethod = new NativeJavaMethod(m, "removeEventListener");

      // Initialize clearListeners additional method
      m = EventTarget.class.getMethod("clearListeners", new Class[]{String.class});
      clearListenersFunction = new ClearListenersFunction(new NativeJavaMethod(m, "clearListeners"));

      // Initialize getListeners additional method
      m = EventTarget.class.getMethod("getListeners", new Class[]{String.class});
      getListenersFunction = new GetListenersFunction(new NativeJavaMethod(m, "getListeners"));
    }
    catch (NoSuchMethodException e) {
      throw new WrappedException(e);
    }
    catch (SecurityException e) {
      throw new WrappedException(e);
    }
  }

  public Object get(String name, Scriptable start) {
    // The holder's accessor for its target is hidden: get yields undefined and has reports false
    // for both names.
    if ("getEventTarget".equals(name) || "eventTarget".equals(name)) return Context.getUndefinedValue();
    else if ("getListeners".equals(name)) return getListenersFunction;
    else if ("clearListeners".equals(name)) return clearListenersFunction;
    else return super.get(name, start);
  }

  public boolean has(String name, Scriptable start) {
    if ("getEventTarget".equals(name) || "eventTarget".equals(name)) return false;
    else if ("getListeners".equals(name)) return true;
    else if ("clearListeners".equals(name)) return true;
    else return super.has(name, start);
  }

  @Override
  protected Function getAddListenerMethod() {
    return addListenerMethod;
  }

  @Override
  protected Function getRemoveListenerMethod() {
    return removeListenerMethod;
  }

  @Override
  protected EventTarget getEventTarget2() {
    // The holder is asked on every call, so a change of its event target is followed.
    return ((EventTargetHolder) javaObject).getEventTarget();
  }

  private final class ClearListenersFunction extends DelegatingFunction {
    public ClearListenersFunction(Function delegate) {
      super(delegate);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
      // The first argument is required and converted to a string; a second, optional argument is
      // converted to a boolean and defaults to false.
      getEventTarget2().clearListeners(
        (String) Context.jsToJava(args[0], String.class),
        args.length >= 2 ? ((Boolean) Context.jsToJava(args[1], Boolean.class)).booleanValue() : false
      );
      return Undefined.instance;
    }
  }

  private final class GetListenersFunction extends DelegatingFunction {
    public GetListenersFunction(Function delegate) {
      super(delegate);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
      EventListener[] eventListeners = getEventTarget2().getListeners(
        (String) Context.jsToJava(args[0], String.class),
        args.length >= 2 ? ((Boolean) Context.jsToJava(args[1], Boolean.class)).booleanValue() : false
      );
      // Each listener is converted back through toScriptable, so a listener built from a script
      // function or object comes back as that function or object. The result is a Java array.
      Scriptable[] result = new Scriptable[eventListeners.length];
      for (int i = 0; i < eventListeners.length; i++)
        result[i] = RhinoBridge.toScriptable(eventListeners[i], scope);
      return result;
    }
  }
}
