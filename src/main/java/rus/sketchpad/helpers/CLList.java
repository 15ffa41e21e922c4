package rus.sketchpad.helpers;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listeners: distinct (by identity), non-null, called in registration order. Each fire works on a
 * snapshot, so a listener may add or remove listeners meanwhile.
 */
public final class CLList {

    private ChangeListener[] listeners;
    private int count;

    public CLList() {
        this(5);
    }

    public CLList(int initialSize) {
        if (initialSize <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new ChangeListener[initialSize];
    }

    public synchronized void add(ChangeListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return;
        }
        if (count == listeners.length) {
            final ChangeListener[] grown = new ChangeListener[count * 2];
            System.arraycopy(listeners, 0, grown, 0, count);
            listeners = grown;
        }
        listeners[count++] = listener;
    }

    public synchronized boolean remove(ChangeListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                System.arraycopy(listeners, i + 1, listeners, i, count - i - 1);
                listeners[--count] = null;
                return true;
            }
        }
        return false;
    }

    private synchronized ChangeListener[] snapshot() {
        final ChangeListener[] copy = new ChangeListener[count];
        System.arraycopy(listeners, 0, copy, 0, count);
        return copy;
    }

    public void fireStateChange(ChangeEvent event) {
        final ChangeListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].stateChanged(event);
        }
    }


    public synchronized int size() {
        return count;
    }
}
