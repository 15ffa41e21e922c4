package rus.sketchpad.helpers;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.global.IFrameListener;
import rus.sketchpad.model.IFrameObject;

/**
 * Listeners of one frame's contents: distinct (by identity), non-null, called in registration
 * order. Each fire works on a snapshot, so a listener may add or remove listeners meanwhile.
 */
public final class FrameListenersList {

    private IFrameListener[] listeners;
    private int count;

    public FrameListenersList() {
        this(5);
    }

    public FrameListenersList(int initialSize) {
        if (initialSize <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new IFrameListener[initialSize];
    }

    public synchronized void add(IFrameListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return;
        }
        if (count == listeners.length) {
            final IFrameListener[] grown = new IFrameListener[count * 2];
            System.arraycopy(listeners, 0, grown, 0, count);
            listeners = grown;
        }
        listeners[count++] = listener;
    }

    public synchronized boolean remove(IFrameListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                System.arraycopy(listeners, i + 1, listeners, i, count - i - 1);
                listeners[--count] = null;
                return true;
            }
        }
        return false;
    }

    private synchronized IFrameListener[] snapshot() {
        final IFrameListener[] copy = new IFrameListener[count];
        System.arraycopy(listeners, 0, copy, 0, count);
        return copy;
    }

    public void fireObjectAdded(ICanvasObject object, IFrameObject frame) {
        final IFrameListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectAdded(object, frame);
        }
    }

    public void fireObjectRemoved(ICanvasObject object, IFrameObject frame) {
        final IFrameListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectRemoved(object, frame);
        }
    }

    public void fireObjectChanged(ICanvasObject object, IFrameObject frame) {
        final IFrameListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectChanged(object, frame);
        }
    }

    public void fireObjectUidChanged(ICanvasObject object, IFrameObject frame, String oldUid, String newUid) {
        final IFrameListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectUidChanged(object, frame, oldUid, newUid);
        }
    }

    public synchronized int size() {
        return count;
    }
}
