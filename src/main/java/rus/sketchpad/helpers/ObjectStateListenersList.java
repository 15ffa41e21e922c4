package rus.sketchpad.helpers;

import java.beans.PropertyVetoException;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;

/**
 * State listeners of one canvas object: distinct (by identity), non-null, called in registration
 * order. Each fire works on a snapshot, so a listener may add or remove listeners meanwhile.
 */
public final class ObjectStateListenersList {

    private IObjectStateListener[] listeners;
    private int count;

    public ObjectStateListenersList() {
        this(5);
    }

    public ObjectStateListenersList(int initialSize) {
        if (initialSize <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new IObjectStateListener[initialSize];
    }

    public synchronized void add(IObjectStateListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return;
        }
        if (count == listeners.length) {
            final IObjectStateListener[] grown = new IObjectStateListener[count * 2];
            System.arraycopy(listeners, 0, grown, 0, count);
            listeners = grown;
        }
        listeners[count++] = listener;
    }

    public synchronized boolean remove(IObjectStateListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                System.arraycopy(listeners, i + 1, listeners, i, count - i - 1);
                listeners[--count] = null;
                return true;
            }
        }
        return false;
    }

    private synchronized IObjectStateListener[] snapshot() {
        final IObjectStateListener[] copy = new IObjectStateListener[count];
        System.arraycopy(listeners, 0, copy, 0, count);
        return copy;
    }

    /**
     * Any listener may veto; the first veto ends the loop.
     */
    public void fireUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException {
        final IObjectStateListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectUidChanging(object, oldUid, newUid);
        }
    }

    public void fireUidChange(ICanvasObject object, String oldUid, String newUid) {
        final IObjectStateListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectUidChanged(object, oldUid, newUid);
        }
    }

    /**
     * A change with no concrete part named: every part may have changed.
     */
    public void fireStateChange(ICanvasObject object) {
        fireStateChange(object, InvalidationFlags.ALL);
    }

    public void fireStateChange(ICanvasObject object, InvalidationFlags flags) {
        final IObjectStateListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectChanged(object, flags);
        }
    }

    public void fireHierarchyChange(ICanvasObject object) {
        final IObjectStateListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].hierarchyChanged(object);
        }
    }

    public synchronized int size() {
        return count;
    }
}
