/*
 * Moves values between Java and Rhino. It exposes a bean's properties and a set of classes on a
 * scope, and it converts script values to Java types, wrapping script functions or objects as
 * event listeners. It also turns Java objects back into scriptables. Listener wrappers are cached
 * per script value, so passing the same function twice yields the same listener while the cache
 * still holds it. PropertyDelegate lets Rhino's defineProperty reach bean getters and setters
 * through two fixed reflective methods.
 */
package rus.sketchpad.helpers.scripting.rhino;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.map.ReferenceMap;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

import event.EventListener;
import rus.sketchpad.helpers.IoUtils;

public final class RhinoBridge {
  /**
   * Maps a script function or object to the EventListener built for it. Values are held by weak
   * reference, so an entry can vanish once nothing else holds the listener; a later lookup then
   * builds a new one.
   */
  private static Map wrapperCache = Collections.synchronizedMap(new ReferenceMap(1, ReferenceMap.WEAK));

  /**
   * Defines one scope property for each name that PropertyUtils.describe reports. The
   * PropertyDelegate for that name serves as the target object of the getter and setter. When the
   * bean has no getter or setter for a name, a null method is passed for that side. The same
   * attributes apply to every property defined.
   */
  public static void defineBeanProperties(ScriptableObject scope, Object bean, int attributes) throws Exception {
    Set<String> propertyNames = PropertyUtils.describe(bean).keySet();
    // Iterate all java bean properties
    for (String name : propertyNames) {
      PropertyDescriptor desc = PropertyUtils.getPropertyDescriptor(bean, name);
      PropertyDelegate pd = new PropertyDelegate(bean, desc);
      scope.defineProperty(name, pd, pd.getReadMethod(), pd.getWriteMethod(), attributes);
    }
  }

  /**
   * Each class is bound as a NativeJavaClass under the name IoUtils.classNameOf gives it. A later
   * class with the same name replaces the earlier one.
   */
  public static void defineClasses(final Scriptable scope, Class[] classes) {
    for (Class cls : classes)
      scope.put(IoUtils.classNameOf(cls), scope, new NativeJavaClass(scope, cls));
  }

  /**
   * When the target is EventListener, returns the cached wrapper for this value or builds and
   * caches a new one. For other targets, if the value is a wrapped Java object that is not already
   * an instance of the target, its default value is requested with the target as the hint and used
   * if it fits. Every remaining case goes to Context.jsToJava.
   */
  public static Object toType(Object in, Class target) {
    if (EventListener.class.equals(target)) {
      EventListener result = (EventListener) wrapperCache.get(in);
      if (result != null) return result;
      // Function is tested first because a Function is also a Scriptable. Any other value is cast
      // to Scriptable, and its constructor rejects objects without a handleEvent property.
      if (in instanceof Function) result = new FunctionEventListener((Function) in);
      else result = new ScriptableEventListener((Scriptable) in);
      wrapperCache.put(in, result);
      return result;
    }
    // TODO Hack to cast scriptable objects to target class, if possible
    if (in instanceof Wrapper && in instanceof Scriptable && !target.isInstance(((Wrapper) in).unwrap())) {
      Object o = ((Scriptable) in).getDefaultValue(target);
      if (target.isInstance(o)) return o;
    }
    return Context.jsToJava(in, target);
  }

  public static Scriptable toScriptable(Object in, Scriptable scope) {
    // Listener wrappers hand back the script function or object they were built from, so scripts
    // see the value they registered; any other value is wrapped by Context.toObject.
    if (in instanceof ScriptableProvider) return ((ScriptableProvider) in).getScriptable();
    return Context.toObject(in, scope);
  }

  /**
   * Adapts a script object with a handleEvent property into a Java event listener. It calls that
   * method on the object with the event as the only argument.
   */
  private final static class ScriptableEventListener implements event.EventListener, ScriptableProvider {
    private final Scriptable target;
    /**
     * A one-element argument array reused on each dispatch; the event goes into slot 0 before the
     * call.
     */
    private final Object[] args = new Object[1];

    public ScriptableEventListener(Scriptable target) {
      if (!ScriptableObject.hasProperty(target, "handleEvent"))
        throw new IllegalArgumentException("Object should have 'handleEvent' function property to be a valid handler");
      this.target = target;
    }

    public void handleEvent(event.Event event) {
      Context.enter(); // balances the exit below (callMethod enters and exits its own)
      try {
        args[0] = event;
        AbstractScript.callMethod(target, target, "handleEvent", args);
      }
      catch (JavaScriptException e) {
        // Script exceptions leave the listener as an unchecked WrappedException.
        throw new WrappedException(e);
      }
      finally {
        Context.exit();
      }
    }

    public Scriptable getScriptable() {
      return target;
    }
  }

  /**
   * Adapts a bare script function into an event listener, calling it with the event as the only
   * argument.
   */
  private final static class FunctionEventListener implements event.EventListener, ScriptableProvider {
    private final Function function;
    private final Object[] args = new Object[1];

    public FunctionEventListener(Function function) {
      this.function = function;
    }

    public void handleEvent(event.Event event) {
      try {
        args[0] = event;
        AbstractScript.callFunction(function, args);
      }
      catch (JavaScriptException e) {
        throw new WrappedException(e);
      }
    }

    public Scriptable getScriptable() {
      return function;
    }
  }


  /**
   * Rhino's defineProperty calls get(scope) and set(scope, value) on an instance of this class.
   * Each instance is bound to one bean and one property descriptor.
   */
  public final static class PropertyDelegate {
    private final Object bean;
    private final PropertyDescriptor descriptor;
    public static final Object[] NO_ARGS = new Object[0];
    /**
     * Reflective handles to this class's own set and get methods, shared by all instances and
     * handed to Rhino through getWriteMethod and getReadMethod.
     */
    private static final Method setMethod;
    private static final Method getMethod;

    static {
      try {
        setMethod = PropertyDelegate.class.getMethod("set", ScriptableObject.class, Object.class);
        getMethod = PropertyDelegate.class.getMethod("get", ScriptableObject.class);
      }
      catch (Throwable t) {
        // Both methods are public members of this class, so the lookup is not expected to fail; if
        // it did, class initialization would abort.
        throw new RuntimeException("Can't happens");
      }
    }

    public PropertyDelegate(Object bean, PropertyDescriptor descriptor) {
      this.bean = bean;
      this.descriptor = descriptor;
    }

    public void set(ScriptableObject scope, Object value) throws IllegalAccessException, InvocationTargetException {
      if (descriptor.getWriteMethod() != null) descriptor.getWriteMethod().invoke(bean, value);
      else throw new IllegalAccessException("Property '" + descriptor.getName() + "' is not writable");
    }

    public Object get(ScriptableObject scope) throws IllegalAccessException, InvocationTargetException {
      if (descriptor.getReadMethod() != null) return descriptor.getReadMethod().invoke(bean, NO_ARGS);
      else throw new IllegalAccessException("Property '" + descriptor.getName() + "' is not readable");
    }

    public Method getReadMethod() {
      // Returns the shared get handle only when the bean has a read method, so a write-only
      // property gets no getter in Rhino.
      return (descriptor.getReadMethod() != null) ? getMethod : null;
    }

    public Method getWriteMethod() {
      // In the same way, the shared set handle is returned only when the bean has a write method.
      return (descriptor.getWriteMethod() != null) ? setMethod : null;
    }
  }
}
