/*
 * Keeps per-type lists of listeners for one target and calls them in the order they were
 * registered. Listeners live in a lazily created map from type to list. A second map records the
 * listeners that were added with the persistence flag; save writes that map, and load clears
 * everything and re-adds from it. When allowed types are given, adding, removing, clearing and
 * dispatchEvent throw IllegalArgumentException for any other type. Each dispatch method builds one
 * event whose target is this dispatcher, passes it to a snapshot of the list, and returns whether
 * any listener was found.
 */
package events;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.events.EventException;

import event.Event;
import event.EventListener;
import event.EventTarget;
import event.EventTargetHolder;
import event.ForwardingEventTarget;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/** A helper class that dispatches documentEvents to the objects. */
public final class EventDispatcher implements ForwardingEventTarget {

    /**
     * Shared empty results, so callers get an empty array rather than null when nothing is
     * registered.
     */
    private static final EventListener[] EMPTY_LISTENERS = new EventListener[0];
    private static final String[] EMPTY_TYPES = new String[0];

    /** Listeners by event type */
    private Map listeners = null;
    /** all registered listeners for the purpose of correct persistence support */
    private Map captureListeners = null;
    /**
     * Only returned by getRealTarget; the events built here name this dispatcher as their target,
     * not this holder.
     */
    private final EventTargetHolder target;
    /** set of strings -- allowed types for this event target.
    If null -- all possible types are accepted. */
    private final Set allowedTypes;

    /** Allows all possible types of documentEvents */
    public EventDispatcher(EventTargetHolder target) {
        this.target = target;
        // A null set makes checkEventType accept every type.
        this.allowedTypes = null;
    }

    /** Only supports specific types of documentEvents */
    public EventDispatcher(EventTargetHolder target, String[] allowedTypes) {
        this.target = target;
        // Type names are matched with equals, so an event type must equal one of these strings
        // exactly.
        this.allowedTypes = new THashSet(Arrays.asList(allowedTypes));
    }

    public EventTargetHolder getRealTarget() {
        return target;
    }

    /**
     * Registers through addEventListener first, so the type check runs before anything is stored
     * and a true backwardCompatibilityMode throws UnsupportedOperationException there. When
     * addToCaptureListeners is set, the listener is also recorded in captureListeners so that save
     * persists it. Both lists skip duplicates, so adding the same listener twice leaves one entry
     * in each.
     */
    public void addListener(String type,
                             EventListener listener,
                             boolean backwardCompatibilityMode,
                             boolean addToCaptureListeners) {
        addEventListener(type, listener, backwardCompatibilityMode);
        if (addToCaptureListeners) {
            if (captureListeners == null)
                captureListeners = createMap();
            List listeners = (List)captureListeners.get(type);
            if (listeners == null) {
                listeners = new ArrayList(7);
                captureListeners.put(type, listeners);
            }
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Registration order is dispatch order. A listener already in the list for this type is not
     * added again, so it is called once per event.
     */
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        if (useCapture)
            throw new UnsupportedOperationException("Capturing not implemented yet");
        checkEventType(type);
        if (listeners == null) {
            listeners = createMap();
        }
        List listeners = (List)this.listeners.get(type);
        if (listeners == null) {
            listeners = new ArrayList(7);
            this.listeners.put(type, listeners);
        }
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    private static THashMap createMap() {
        return new THashMap(10);
    }

    /**
     * Removes the listener from both maps. When the dispatch list becomes empty, the type key is
     * dropped, so getListenersTypes and findListeners stop reporting it. An unknown listener or
     * type is ignored, but a type outside allowedTypes still throws.
     */
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        if (useCapture)
            throw new UnsupportedOperationException("Capturing not implemented yet");
        checkEventType(type);
        if (listeners == null) return;
        List listenersOfType = (List)listeners.get(type);
        if (listenersOfType != null) {
            listenersOfType.remove(listener);
            removeCaptureListener(type, listener);
            if (listenersOfType.isEmpty())
                listeners.remove(type);
        }
    }

    private boolean removeCaptureListener(String type, EventListener listener) {
        if (captureListeners == null) return false;
        List listenersOfType = (List)captureListeners.get(type);
        return listenersOfType != null && listenersOfType.remove(listener);
    }

    /**
     * Returns a new array, so changing it does not change the registrations.
     */
    public EventListener[] getListeners(String type) {
        if (listeners == null) return EMPTY_LISTENERS;
        List listeners = (List)this.listeners.get(type);
        if (listeners != null)
            return (EventListener[])listeners.toArray(new EventListener[listeners.size()]);
        return EMPTY_LISTENERS;
    }

    public EventListener[] getListeners(String type, boolean useCapture) {
        if (useCapture) throw new UnsupportedOperationException("Capturing not implemented yet");
        return getListeners(type);
    }

    /**
     * Drops the whole dispatch list for the type; entries in captureListeners are not touched
     * here.
     */
    public void clearListeners(String type) {
        checkEventType(type);
        if (listeners != null)
            listeners.remove(type);
    }

    public void clearListeners(String type, boolean useCapture) {
        if (useCapture) throw new UnsupportedOperationException("Capturing not implemented yet");
        clearListeners(type);
    }

    /** Removes all listeners */
    public void clear() {
        // Both maps are recreated lazily on the next add.
        listeners = null;
        captureListeners = null;
    }

    /**
     * Each returned type has at least one listener, because lists are created only when a listener
     * is added and are removed once they become empty. Order follows the map's iteration.
     */
    public String[] getListenersTypes() {
        if (listeners == null) return EMPTY_TYPES;
        Set typesSet = listeners.keySet();
        return (String[])typesSet.toArray(new String[typesSet.size()]);
    }



    /**
     * Delivers evt exactly as given, without changing its target. Unlike the other dispatch
     * methods, it validates the type, so a type outside allowedTypes throws
     * IllegalArgumentException instead of returning false. Returns true when a list exists for the
     * type.
     */
    public boolean dispatchEvent(Event evt) throws EventException {
        if (listeners == null) return false;
        String type = evt.getType();
        // Checked only when assertions are enabled; otherwise a null type is looked up like any
        // other type.
        assert type != null: "IEvent.type can't be null";
        checkEventType(type);
        List listeners = (List)this.listeners.get(type);
        if (listeners == null) return false;
        // Iterates a copy of the list, so a listener may add or remove listeners of the same type
        // during dispatch.
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(evt);
        }
        return true;
    }



    /**
     * Builds one MouseEvent2, shared by all listeners, with this dispatcher as both its target and
     * its related target. The event is built only after listeners are found. findListeners returns
     * a copy, so listeners may register or unregister during the loop.
     */
    public boolean dispatchMouseEvent(String type, MouseEvent event, Vector2D logicalPosition) {
        if (listeners == null) return false;
        List listeners = findListeners(type);
        if (listeners == null) return false;
        MouseEvent2 mouseEvent = MouseEvent2.create(type, this, this, logicalPosition, event);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(mouseEvent);
        }
        return true;
    }

    /**
     * Same pattern as mouse dispatch: one KeyboardEvent built from the AWT event, with this
     * dispatcher as its target.
     */
    public boolean dispatchKeyEvent(String type, KeyEvent event) {
        if (listeners == null) return false;
        List listeners = findListeners(type);
        if (listeners == null) return false;
        KeyboardEvent keyEvent = KeyboardEvent.create(type, this, event);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(keyEvent);
        }
        return true;
    }

    /**
     * The given relatedTarget goes into the event, and this dispatcher is its main target.
     */
    public boolean dispatchRelatedEvent(String type, EventTarget relatedTarget) {
        if (listeners == null) return false;
        List listeners = findListeners(type);
        if (listeners == null) return false;
        RelatedTargetEvent event = new RelatedTargetEvent(type, this, relatedTarget, false);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(event);
        }
        return true;
    }

    /**
     * The data argument is not placed in the event; listeners receive only the type "change" and
     * this dispatcher as target.
     */
    public boolean dispatchChange(Object data) {
        if (listeners == null) return false;
        List listeners = findListeners("change");
        if (listeners == null) return false;
        BasicEvent event = new BasicEvent("change", this, false);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(event);
        }
        return true;
    }

    /**
     * Fires "load" as a BaseEvent that carries no data, like "unload" below.
     */
    public boolean dispatchLoad(Object data) {
        if (listeners == null) return false;
        List listeners = findListeners("load");
        if (listeners == null) return false;
        BaseEvent event = new BaseEvent("load", this, false);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(event);
        }
        return true;
    }
    public boolean dispatchUnload(Object data) {
        if (listeners == null) return false;
        List listeners = findListeners("unload");
        if (listeners == null) return false;
        BaseEvent event = new BaseEvent("unload", this, false);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(event);
        }
        return true;
    }

    /**
     * fire and fireAction both route here.
     */
    public boolean dispatchAction() {
        if (listeners == null) return false;
        List listeners = findListeners("action");
        if (listeners == null) return false;
        BaseEvent event = new BaseEvent("action", this, false);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            EventListener listener = (EventListener) it.next();
            listener.handleEvent(event);
        }
        return true;
    }

    /** Fires the "action" event (a pressed button, a toggled checkbox, a presentation step). */
    public boolean fire() {
        return dispatchAction();
    }

    public boolean fireAction() {
        return dispatchAction();
    }

    /** Returns a copy of the non-empty list of listeners of the given type, or null */
    private List findListeners(String type) {
        if (listeners == null) return null;
        List listeners = (List)this.listeners.get(type);
        // An empty list counts as no listeners, so the dispatch methods return false and build no
        // event. The copy isolates the loop from changes made by listeners.
        if (listeners != null && !listeners.isEmpty())
            return new ArrayList(listeners);
        return null;
    }

    /**
     * Clears first, so the result holds only what the node held. Every stored listener goes back
     * through addListener with the persistence flag, so it is both dispatched and saved again. A
     * stored type outside allowedTypes makes loading throw IllegalArgumentException partway
     * through.
     */
    public void load(StorageReadNode node) throws StorageException {
        clear();
        Map listeners = (Map)node.getObjectOrDefault(Collections.EMPTY_MAP);
        if (listeners != null) {
            for (Iterator ltype = listeners.entrySet().iterator(); ltype.hasNext();) {
                Map.Entry entry = (Map.Entry) ltype.next();
                String type = (String)entry.getKey();
                List byTypeListeners = (List)entry.getValue();
                for (Iterator it = byTypeListeners.iterator(); it.hasNext();) {
                    EventListener listener = (EventListener) it.next();
                    addListener(type, listener, false, true);
                }
            }
        }
    }

    public void save(StorageWriteNode node) throws StorageException {
        // Only listeners added with the persistence flag are written; listeners added through
        // addEventListener alone are not saved.
        node.put(captureListeners);
    }

    /**
     * With allowed types click and change, type load gives: Event type 'load' is unsupported by
     * this target. Only [click, change] supported. The names appear in set iteration order.
     */
    private void checkEventType(String type) {
        if (allowedTypes != null && !allowedTypes.contains(type))
            throw new IllegalArgumentException("Event type '" + type + "' is unsupported by this target. Only " + allowedTypesString() +" supported");
    }

    private String allowedTypesString() {
        if (allowedTypes == null) return "<any>";
        StringBuilder builder = new StringBuilder(100);
        builder.append("[");
        for (Iterator types = allowedTypes.iterator(); types.hasNext();) {
            String type = (String) types.next();
            builder.append(type);
            if (types.hasNext()) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
