/*
 * Keeps listeners in an array that grows by doubling, with count marking the used prefix. add,
 * remove, contains, size and snapshot all hold the list's lock. The three fire methods copy the
 * list under that lock and then call each listener outside it, so changes a listener makes reach
 * only later fires.
 */
package rus.sketchpad.helpers;

import rus.sketchpad.view.ISpaceListener;

/**
 * Listeners of one space's geometry: distinct (by identity), non-null, called in registration
 * order. Each fire works on a snapshot, so a listener may add or remove listeners meanwhile.
 */
public final class SpaceListenersList {

    /**
     * Slots from count upward are always null.
     */
    private ISpaceListener[] listeners;
    private int count;

    public SpaceListenersList() {
        this(5);
    }

    public SpaceListenersList(int initialSize) {
        // A size of zero would make the doubling in add stay at zero length.
        if (initialSize <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new ISpaceListener[initialSize];
    }

    public synchronized void add(ISpaceListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");
        // Duplicates are judged by identity, not equals; adding the same object again does
        // nothing.
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return;
        }
        // The array is full, so it doubles; e.g. 5 slots become 10 when a sixth listener arrives.
        if (count == listeners.length) {
            final ISpaceListener[] grown = new ISpaceListener[count * 2];
            System.arraycopy(listeners, 0, grown, 0, count);
            listeners = grown;
        }
        listeners[count++] = listener;
    }

    public synchronized boolean remove(ISpaceListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                // Shifts the later listeners one slot left to keep registration order, then clears
                // the freed last slot.
                System.arraycopy(listeners, i + 1, listeners, i, count - i - 1);
                listeners[--count] = null;
                return true;
            }
        }
        return false;
    }

    private synchronized ISpaceListener[] snapshot() {
        final ISpaceListener[] copy = new ISpaceListener[count];
        System.arraycopy(listeners, 0, copy, 0, count);
        return copy;
    }

    public void fireSpaceMoved() {
        // Called outside the lock, so a listener may add or remove listeners; an exception from
        // one listener skips the rest.
        final ISpaceListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].spaceMoved();
        }
    }

    public void fireSpaceResized() {
        final ISpaceListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].spaceResized();
        }
    }

    public void fireTransformationChanged() {
        final ISpaceListener[] l = snapshot();
        for (int i = 0; i < l.length; i++) {
            l[i].transformationChanged();
        }
    }

    public synchronized boolean contains(ISpaceListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener)
                return true;
        }
        return false;
    }

    public synchronized ISpaceListener[] getListeners() {
        return snapshot();
    }

    public synchronized int size() {
        return count;
    }
}
