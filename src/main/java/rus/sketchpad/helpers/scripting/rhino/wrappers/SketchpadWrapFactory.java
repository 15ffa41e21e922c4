/*
 * A Rhino WrapFactory that keeps at most one script wrapper per Java object, compared by identity,
 * so wrapping the same object again returns the same Scriptable. Application globals, workbooks,
 * sheets, canvas objects whose factory supplies its own wrapper, event-target delegates,
 * delegating event targets, event targets and lists each get a dedicated wrapper class. Anything
 * else falls back to Rhino's default wrapping. refreshObject and refreshAll drop cached wrappers,
 * so the next wrap builds a new one.
 */
package rus.sketchpad.helpers.scripting.rhino.wrappers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ReferenceMap;
import org.apache.commons.collections.map.ReferenceIdentityMap;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.helpers.scripting.events.IDelegatingEventTarget;
import rus.sketchpad.helpers.scripting.events.IEventTarget;
import rus.sketchpad.helpers.scripting.events.IEventTargetDelegate;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;

public class SketchpadWrapFactory extends WrapFactory
{
    /**
     * Keys are matched with ==, not equals. Both keys and values are soft references, so the
     * garbage collector may clear entries under memory pressure, and a cleared entry simply reads
     * as a miss. Each single map call is synchronized. The map starts at capacity 25 with load
     * factor 0.75.
     */
    private final Map wrappers = Collections.synchronizedMap(new ReferenceIdentityMap(
            ReferenceMap.SOFT,
            ReferenceMap.SOFT,
            25, 0.75f));

    public SketchpadWrapFactory()
    {
        // With primitive wrapping off, Rhino hands Strings, Numbers and Booleans to scripts as
        // JavaScript primitives, not as wrapped Java objects.
        setJavaPrimitiveWrap(false);
    }

    public Scriptable wrapNewObject(Context cx, Scriptable scope, Object obj)
    {
        return super.wrapNewObject(cx, scope, obj);
    }

    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType)
    {
        // A null here means either a first wrap or an entry cleared by the garbage collector; both
        // cases rebuild the wrapper.
        Scriptable wrapper = (Scriptable) wrappers.get(javaObject);
        if (wrapper == null) {
            wrapper = wrapAsJavaObjectImpl(cx, scope, javaObject, staticType);
            // Null results are not cached, so the next call tries again.
            if (wrapper != null) {
                wrappers.put(javaObject, wrapper);
            }
        }

        return wrapper;
    }

    private final Scriptable wrapAsJavaObjectImpl(Context cx, Scriptable scope, Object javaObject, Class staticType)
    {
        // The checks run in order and the first match wins; for example, an IWorkbook that is also
        // an IEventTarget gets a WorkbookWrapper.
        if (javaObject instanceof IApplicationGlobal) {
            return new ApplicationWrapper(cx, (IApplicationGlobal) javaObject);

        } else if (javaObject instanceof IWorkbook) {
            return new WorkbookWrapper(scope, (IWorkbook) javaObject);

        } else if (javaObject instanceof ISheet) {
            return new SheetWrapper(scope, (ISheet) javaObject);

        } else if (javaObject instanceof ICanvasObject) {
            ICanvasObject object = (ICanvasObject) javaObject;
            ICanvasObjectFactory factory = object.getFactory();
            // A canvas object whose factory declines to customize falls through to the
            // event-target and list checks below.
            if (factory.isCustomizeScriptableWrapper(object)) {
                return factory.createScriptableWrapper(object, scope);
            }
        }

        // The delegate is swapped for its real target, and the public cached method runs again.
        // The target is cached under its own key, and the caller then caches the delegate under
        // the same wrapper, so a delegate and its target share one wrapper.
        if (javaObject instanceof IEventTargetDelegate) {
            javaObject = ((IEventTargetDelegate) javaObject).getRealTarget();

            // don't wrap returned object, seek for possible ancestors (delegates)
            return wrapAsJavaObject(cx, scope, javaObject, staticType);

        } else if (javaObject instanceof IDelegatingEventTarget) {
            return new EventTargetDelegateWrapper(scope, (IDelegatingEventTarget) javaObject);

        } else if (javaObject instanceof IEventTarget) {
            return new EventTargetWrapper(scope, (IEventTarget) javaObject);

        } else if (javaObject instanceof List) {
            return new NativeJavaList(scope, javaObject);
        }

        return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
    }

    public void refreshObject(Object javaObject)
    {
        // Removes every key that maps to this object's wrapper, not only the object itself. For
        // example, with delegate D and target T cached as D→W and T→W, calling refreshObject(T)
        // drops both entries.
        Object removed = wrappers.get(javaObject);
        if (removed != null) {
            wrappers.remove(javaObject);

            // remove all derived wrappers
            for(Iterator iterator = wrappers.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getValue() == removed) {
                    iterator.remove();
                }
            }
        }
    }

    public void refreshAll()
    {
        // Every later wrap builds a new wrapper.
        wrappers.clear();
    }
}
