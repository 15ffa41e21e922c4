package rus.sketchpad.helpers;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.model.ICanvasObject;

/**
 * Selection listeners told of each object selected or unselected: distinct (by identity), non-null, called in registration order. Each fire works on a
 * snapshot, so a listener may add or remove listeners meanwhile.
 */
public final class DSLList {

    private IDetailedSelectionListener[] listeners;
    private int count;

    public DSLList() {
        this(5);
    }

    public DSLList(int initialSize) {
        if (initialSize <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new IDetailedSelectionListener[initialSize];
    }

    public synchronized void add(IDetailedSelectionListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return;
        }
        if (count == listeners.length) {
            final IDetailedSelectionListener[] grown = new IDetailedSelectionListener[count * 2];
            System.arraycopy(listeners, 0, grown, 0, count);
            listeners = grown;
        }
        listeners[count++] = listener;
    }

    public synchronized boolean remove(IDetailedSelectionListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                System.arraycopy(listeners, i + 1, listeners, i, count - i - 1);
                listeners[--count] = null;
                return true;
            }
        }
        return false;
    }

    private synchronized IDetailedSelectionListener[] snapshot() {
        final IDetailedSelectionListener[] copy = new IDetailedSelectionListener[count];
        System.arraycopy(listeners, 0, copy, 0, count);
        return copy;
    }

    public void fireObjectSelected(ICanvasObject object) {
        final IDetailedSelectionListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectSelected(object);
        }
    }

    public void fireObjectUnselected(ICanvasObject object) {
        final IDetailedSelectionListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].objectUnselected(object);
        }
    }


    public synchronized int size() {
        return count;
    }
}
