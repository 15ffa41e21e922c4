/*
 * Keeps, for one event target, a map from event type to an ordered list of listeners, and
 * dispatches events to them synchronously in the calling thread. A second map records the
 * listeners registered as persistent: flush rebuilds the live map from it, and load and save move
 * it to and from storage. The dispatch methods turn AWT key and mouse events, focus changes and
 * load, unload, change and action notifications into event objects whose target is this object. An
 * optional set of allowed types limits which types may be registered, removed, cleared or sent
 * through dispatchEvent.
 */
package rus.sketchpad.helpers.scripting.events.impl;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rus.sketchpad.helpers.scripting.events.IDelegatingEventTarget;
import rus.sketchpad.helpers.scripting.events.IEvent;
import rus.sketchpad.helpers.scripting.events.IEventListener;
import rus.sketchpad.helpers.scripting.events.IEventTarget;
import rus.sketchpad.helpers.scripting.events.IEventTargetDelegate;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Implementation of IEventTarget on JVM
 *
 */
public final class EventSupport implements IEventTargetDelegate {
    private final static IEventListener EMPTY_LISTENERS[] = new IEventListener[0];
    private final static String EMPTY_TYPES[] = new String[0];

    /**
     * The object this delegate serves; it is only handed back by getRealTarget, while dispatched
     * events name this EventSupport as their target.
     */
    private final IDelegatingEventTarget realTarget;
    /**
     * Null means any type is accepted; otherwise checkType rejects every type outside this set.
     */
    private final Set allowedTypes;
    /**
     * Maps each type to an ArrayList of listeners and is created on first registration. A type key
     * is present only while its list is non-empty, so the dispatchers treat a missing key as no
     * listeners.
     */
    private Map listeners = null;
    /**
     * Maps each type to the listeners that survive flush and are written by save; every entry here
     * was also put in the live map when it was registered.
     */
    private Map persistentListeners = null;

    public EventSupport(IDelegatingEventTarget target) {
        this.realTarget = target;
        this.allowedTypes = null;
    }

    public EventSupport(IDelegatingEventTarget target, String types[]) {
        this.realTarget = target;
        // Copies the names into a set, so later changes to the array do not change the allowed
        // types, and duplicate names collapse into one.
        this.allowedTypes = new HashSet(Arrays.asList(types));
    }

    public IDelegatingEventTarget getRealTarget() {
        return realTarget;
    }

    public void addEventListener(String type, IEventListener listener, boolean useCapture, boolean persist) {
        // Registers in the live map first, so the type check and the capture exception happen
        // before anything is recorded as persistent; a listener already in either list is not
        // added twice.
        addEventListener(type, listener, useCapture);
        if (persist) {
            if (persistentListeners == null) {
                persistentListeners = new HashMap(10);
            }
            List list = (List) persistentListeners.get(type);
            if (list == null) {
                list = new ArrayList(7);
                persistentListeners.put(type, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void addEventListener(String type, IEventListener listener, boolean useCapture) {
        // Only non-capturing registration is accepted; true throws UnsupportedOperationException
        // before the type is checked.
        if (useCapture) {
            throw new UnsupportedOperationException("Capturing not implemented yet");
        }
        checkType(type);

        if (listeners == null) {
            listeners = new HashMap(10);
        }

        List list = (List) listeners.get(type);
        if (list == null) {
            list = new ArrayList(7);
            listeners.put(type, list);
        }
        // The duplicate check uses equals, so adding the same listener twice keeps one entry and
        // gives one call per dispatch.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeEventListener(String type, IEventListener listener, boolean useCapture) {
        if (useCapture) {
            throw new UnsupportedOperationException("Capturing not implemented yet");
        }
        checkType(type);

        // If nothing is registered for the type, this returns quietly and the persistent copy is
        // left untouched too.
        if (listeners == null) {
            return;
        }

        List list = (List) listeners.get(type);
        if (list == null) {
            return;
        }

        list.remove(listener);
        // Also drops the listener from the persistent list, so a later flush or save does not
        // bring it back.
        removeListenersFromPersistent(type, listener);
        // Removing the empty list keeps the rule that a present key always has listeners.
        if (list.isEmpty()) {
            listeners.remove(type);
        }
    }

    private boolean removeListenersFromPersistent(String type, IEventListener listener) {
        if (persistentListeners == null) {
            return false;
        }
        List list = (List) persistentListeners.get(type);
        if (list == null) {
            return false;
        }
        return list.remove(listener);
    }

    /**
     * Returns a new array on each call, so callers can keep or change it without touching the
     * registry; the shared empty array is returned when there is nothing.
     */
    public IEventListener[] getListeners(String type) {
        if (listeners == null) {
            return EMPTY_LISTENERS;
        }

        List list = (List) listeners.get(type);
        if (list != null) {
            return (IEventListener[]) list.toArray(new IEventListener[list.size()]);
        } else {
            return EMPTY_LISTENERS;
        }
    }

    public IEventListener[] getListeners(String type, boolean capturing) {
        if (capturing) {
            throw new UnsupportedOperationException("Capturing not implemented yet");
        }
        return getListeners(type);
    }

    /**
     * Removes only the live listeners of this type; persistent ones for the type stay recorded and
     * come back on the next flush.
     */
    public void clearListeners(String type) {
        checkType(type);

        if (listeners != null) {
            listeners.remove(type);
        }
    }

    public void clearListeners(String type, boolean capturing) {
        if (capturing) {
            throw new UnsupportedOperationException("Capturing not implemented yet");
        }
        clearListeners(type);
    }

    public void clear() {
        // GC remove all listeners
        listeners = null;
        // Unlike flush, this also forgets the persistent listeners, so nothing is restored
        // afterwards and save writes null.
        persistentListeners = null;
    }

    /**
     * Discards every live listener and re-registers each persistent one, so afterwards the live
     * map holds exactly the persistent listeners, in their stored order. Re-adding with persist
     * true finds each listener already in its persistent list, so that map is not changed while it
     * is being iterated.
     */
    public void flush() {
        listeners = null;
        if (persistentListeners != null) {
            for (Iterator iterator = persistentListeners.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String type = (String) entry.getKey();
                for (Iterator iter2 = ((List) entry.getValue()).iterator(); iter2.hasNext();) {
                    addEventListener(type, (IEventListener) iter2.next(), false, true);
                }
            }
        }
    }

    /**
     * Lists only the types that currently have live listeners; a persistent type cleared from the
     * live map is left out until flush.
     */
    public String[] getListenersTypes() {
        if (listeners == null) {
            return EMPTY_TYPES;
        }

        return (String[]) listeners.keySet().toArray(EMPTY_TYPES);
    }

    /**
     * Matches with equals against the persistent list for the type, and accepts any
     * java.util.EventListener, not only IEventListener.
     */
    public boolean isPersistent(String type, EventListener listener) {
        if (persistentListeners == null) {
            return false;
        }

        List list = (List) persistentListeners.get(type);
        if (list == null) {
            return false;
        }
        return list.contains(listener);
    }

    /**
     * do event dispatching in current thread
     */
    public boolean dispatchEvent(IEvent event) {
        if (listeners == null) {
            return false;
        }

        String type = event.getType();
        assert type != null : "IEvent.type can't be null";

        // Only this dispatcher checks the type. An unsupported type throws
        // IllegalArgumentException here, while the specialised dispatchers just find no list and
        // return false.
        checkType(type);

        List list = (List) listeners.get(type);

        if (list == null) {
            return false;
        }

        // Iterates a copy of the list, so a listener may add or remove listeners of the same type
        // during dispatch.
        for (Iterator iterator = new ArrayList(list).iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(event);
        }
        // True means at least one listener was called, because a present list is never empty.
        return true;
    }

    /**
     * dispatch mouse event in current thread
     */
    public boolean dispatchMouseEvent(MouseEvent event, Vector2D location) {
        if (listeners == null) {
            return false;
        }

        // The type comes from the AWT event id, for example MOUSE_PRESSED gives mouseDown; an id
        // outside the mapping throws IllegalArgumentException.
        String type = UIMouseEvent.getEventType(event);
        List list = getListenersImpl(type);
        if (list == null) {
            return false;
        }

        // The event is built only once a listener is known to exist. This object is passed as both
        // target and related target, with the caller's location as the logical position.
        UIMouseEvent uiEvent = UIMouseEvent.createByAWTEvent(type, this, this, location, event);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(uiEvent);
        }
        return true;
    }

    /**
     * dispatch mouse event in current thread
     */
    public boolean dispatchMouseEvent(String type, MouseEvent event, Vector2D location) {
        if (listeners == null) {
            return false;
        }

        // The caller's type is used as is and the AWT id is not consulted, so any registered type
        // can be fired with the AWT event's data.
        List list = getListenersImpl(type);
        if (list == null) {
            return false;
        }

        UIMouseEvent uiEvent = UIMouseEvent.createByAWTEvent(type, this, this, location, event);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(uiEvent);
        }
        return true;
    }

    /**
     * dispatch key event in current thread
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (listeners == null) {
            return false;
        }

        // KEY_PRESSED maps to keyDown, KEY_RELEASED to keyUp and KEY_TYPED to keyType; any other
        // id throws IllegalArgumentException.
        String type = UIKeyEvent.getEventType(event);
        List list = getListenersImpl(type);
        if (list == null) {
            return false;
        }

        UIKeyEvent uiEvent = UIKeyEvent.createByAWTEvent(type, this, event);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(uiEvent);
        }
        return true;
    }

    /**
     * dispatch key event in current thread
     */
    public boolean dispatchKeyEvent(String type, KeyEvent event) {
        if (listeners == null) {
            return false;
        }

        // The given type is used as is, independent of the AWT event id.
        List list = getListenersImpl(type);
        if (list == null) {
            return false;
        }

        UIKeyEvent uiEvent = UIKeyEvent.createByAWTEvent(type, this, event);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(uiEvent);
        }
        return true;
    }

    /**
     * dispatch focus event in current thread
     */
    public boolean dispatchFocusEvent(String type, IEventTarget pairTarget) {
        if (listeners == null) {
            return false;
        }

        List list = getListenersImpl(type);
        if (list == null) {
            return false;
        }

        // pairTarget is handed to the focus event next to this object, which is the event's
        // target.
        UIFocusEvent uiEvent = new UIFocusEvent(type, this, pairTarget, false);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(uiEvent);
        }
        return true;
    }

    public boolean dispatchMutationEvent(Object typeIdentifier) {
        if (listeners == null) {
            return false;
        }

        List list = getListenersImpl(MutationEvent.OBJECT_MUTATE);
        if (list == null) {
            return false;
        }

        // A single event object is shared by all listeners, so each one sees the same timestamp
        // and the same instance.
        MutationEvent mutationEvent = new MutationEvent(MutationEvent.OBJECT_MUTATE, this, false);

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(mutationEvent);
        }

        return true;
    }

    /**
     * Notifies the load listeners with a plain BaseEvent; like the other dispatchers, it returns
     * false and builds nothing when no listener is registered.
     */
    public boolean dispatchLoadEvent(Object typeIdentifier) {
        if (listeners == null) {
            return false;
        }

        List list = getListenersImpl(BaseEvent.OBJECT_LOAD);
        if (list == null) {
            return false;
        }

        BaseEvent loadEvent = new BaseEvent(BaseEvent.OBJECT_LOAD, this, false);

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(loadEvent);
        }

        return true;
    }

    /**
     * Works the same way as the load dispatch, but for the unload type.
     */
    public boolean dispatchUnloadEvent(Object typeIdentifier) {
        if (listeners == null) {
            return false;
        }

        List list = getListenersImpl(BaseEvent.OBJECT_UNLOAD);
        if (list == null) {
            return false;
        }

        BaseEvent unloadEvent = new BaseEvent(BaseEvent.OBJECT_UNLOAD, this, false);

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(unloadEvent);
        }

        return true;
    }

    /**
     * The action event carries only its type, this object as target, and its creation time.
     */
    public boolean dispatchActionEvent() {
        if (listeners == null) {
            return false;
        }

        List list = getListenersImpl(BaseEvent.ACTION);
        if (list == null) {
            return false;
        }

        BaseEvent actionEvent = new BaseEvent(BaseEvent.ACTION, this, false);

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            IEventListener listener = (IEventListener) iterator.next();
            listener.handleEvent(actionEvent);
        }

        return true;
    }

    /**
     * Returns null for both a missing and an empty list, so dispatchers return false and create no
     * event. Otherwise returns a copy, so a listener may add or remove listeners during dispatch.
     */
    private List getListenersImpl(String type) {
        if (listeners == null) {
            return null;
        }

        List list = (List) listeners.get(type);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return new ArrayList(list);
    }

    /**
     * load persistent listeners
     */
    public void load(StorageReadNode node) {
        // Clearing first means the loaded listeners replace, rather than merge with, all live and
        // persistent listeners.
        clear();

        // A null result ends loading with the target left without any listeners.
        Map map = (Map) node.getObject(Collections.EMPTY_MAP);
        if (map == null) {
            return;
        }
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String type = (String) entry.getKey();
            // Each stored listener is registered as both live and persistent, so it passes through
            // checkType. A stored type outside the allowed set throws IllegalArgumentException
            // partway through loading.
            for (Iterator iter2 = ((List) entry.getValue()).iterator(); iter2.hasNext();) {
                IEventListener listener = (IEventListener) iter2.next();
                this.addEventListener(type, listener, false, true);
            }
        }
    }

    /**
     * Save persistentListeners
     */
    public void save(StorageWriteNode node) throws StorageException {
        // Writes the persistent map as it is. It is null if no persistent listener was ever added
        // or after clear, and live-only listeners are never saved.
        node.put(persistentListeners);
    }

    /**
     * Example: with allowed types {keyDown, keyUp}, checkType("click") throws
     * IllegalArgumentException whose message lists the allowed set; when the set is null, every
     * type passes.
     */
    private void checkType(String type) {
        if (allowedTypes == null) {
            return;
        }

        if (!allowedTypes.contains(type)) {
            throw new IllegalArgumentException("Event type '" + type + "' is unsupported by this target. Only " + getTypes() + " supported");
        }
    }

    private String getTypes() {
        if (allowedTypes == null) {
            return "<any>";
        }
        // Formats the allowed set as [a, b] in the set's iteration order, which a HashSet does not
        // fix.
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("[");
        for (Iterator iterator = allowedTypes.iterator(); iterator.hasNext();) {
            buffer.append((String) iterator.next());
            if (iterator.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
}
