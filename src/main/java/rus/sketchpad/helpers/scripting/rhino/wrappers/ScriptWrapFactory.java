package rus.sketchpad.helpers.scripting.rhino.wrappers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceIdentityMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

import event.EventTarget;
import event.EventTargetHolder;
import event.ForwardingEventTarget;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;

/**
 * Wraps the program's objects for scripts: the application as the global object, the workbook and
 * sheets with their names, event targets with script listeners, lists with indexed access. One
 * wrapper is kept per Java object (softly), so a scope built on an object and later lookups of the
 * same object see the same script object.
 */
public class ScriptWrapFactory extends WrapFactory {
  /**
   * Identity keys give equal but distinct objects separate wrappers. Soft keys and values let
   * entries be collected under memory pressure.
   */
  private final Map wrappers = Collections.synchronizedMap(new ReferenceIdentityMap(ReferenceMap.SOFT, ReferenceMap.SOFT, 25, 0.75f));

  public ScriptWrapFactory() {
    // Strings, numbers and booleans returned from Java reach scripts as script primitives, not as
    // Java objects.
    setJavaPrimitiveWrap(false);
  }

  public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
    Scriptable wrapper = (Scriptable) wrappers.get(javaObject);
    if (wrapper == null) {
      // A null wrapper is not cached, so the next lookup tries again.
      wrapper = createWrapper(cx, scope, javaObject, staticType);
      if (wrapper != null) {
        wrappers.put(javaObject, wrapper);
      }
    }
    return wrapper;
  }

  private Scriptable createWrapper(Context cx, Scriptable scope, Object javaObject, Class staticType) {
    if (javaObject instanceof IApplicationGlobal) {
      return new ApplicationWrapper(cx, (IApplicationGlobal) javaObject);
    }
    else if (javaObject instanceof IWorkbook) {
      return new WorkbookWrapper(scope, (IWorkbook) javaObject);
    }
    else if (javaObject instanceof ISheet) {
      return new SheetWrapper(scope, (ISheet) javaObject);
    }
    else if (javaObject instanceof ICanvasObject) {
      ICanvasObject object = (ICanvasObject) javaObject;
      ICanvasObjectFactory factory = object.getFactory();
      // A factory may supply its own wrapper; otherwise canvas objects fall through to the event
      // target cases below.
      if (factory != null && factory.isCustomizeScriptableWrapper(object)) {
        return factory.createScriptableWrapper(object, scope);
      }
    }

    if (javaObject instanceof ForwardingEventTarget) {
      // A dispatcher stands for its holder: scripts get the holder's wrapper
      Object holder = ((ForwardingEventTarget) javaObject).getRealTarget();
      if (holder != null) {
        // The recursion caches the wrapper under the holder. The caller then caches it under the
        // dispatcher too, so two keys share one wrapper.
        return wrapAsJavaObject(cx, scope, holder, staticType);
      }
    }
    if (javaObject instanceof EventTargetHolder) {
      return new EventTargetDelegateWrapper(scope, (EventTargetHolder) javaObject);
    }
    else if (javaObject instanceof EventTarget) {
      return new EventTargetWrapper(scope, (EventTarget) javaObject);
    }
    else if (javaObject instanceof List) {
      return new NativeJavaList(scope, javaObject);
    }
    // Every other object gets Rhino's usual Java object wrapper, which is cached as well.
    return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
  }

  /**
   * Forgets the wrapper of a script scope object, so that the next scope built on it gets a fresh
   * wrapper (with the current prototype and parent scope) instead of the one of the old scope.
   */
  public void register(Object javaObject) {
    Object removed = wrappers.remove(javaObject);
    if (removed != null) {
      // A dispatcher shares its holder's wrapper; drop those entries too
      synchronized (wrappers) {
        // Matching by wrapper identity removes the other key that shares it, holder or dispatcher.
        for (Iterator iterator = wrappers.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry) iterator.next();
          if (entry.getValue() == removed) {
            iterator.remove();
          }
        }
      }
    }
  }

  public void clearCache() {
    wrappers.clear();
  }
}
