/*
 * Keeps property change listeners in a packed, growable array and ignores a repeat of the same
 * instance. It passes each fired event to every listener in add order. isEmpty tells whether a
 * fire would reach anyone.
 */
package rus.sketchpad.helpers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class PropertyChangeListenerList {


    private PropertyChangeListener[] listeners;
    private int count;

    public PropertyChangeListenerList() {
        this(5);
    }

    public PropertyChangeListenerList(int size) {
        if (size <= 0) throw new IllegalArgumentException("size should be >0");
        listeners = new PropertyChangeListener[size];
        count = 0;
    }

    public void firePropertyChange(PropertyChangeEvent e) {
        for (int i = 0; i < count; i++) {
            listeners[i].propertyChange(e);
        }
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void addListener(PropertyChangeListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            // Identity, not equals, decides what counts as a duplicate.
            if (listeners[i] == listener) return;
        }
        ensureCapacity(count + 1);
        listeners[count++] = listener;
    }

    public boolean removeListener(PropertyChangeListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                remove(i);
                return true;
            }
        }
        return false;
    }


    private void remove(int index) {
        int diff = count - index - 1;
        if (diff > 0) System.arraycopy(listeners, index + 1, listeners, index, diff);
        // After the later entries shift left, the last used slot is nulled so the array no longer
        // holds the removed listener.
        listeners[--count] = null;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > listeners.length) {
            // Doubles the required count: with 5 slots full, the sixth add allocates 12.
            PropertyChangeListener[] newArray = new PropertyChangeListener[minCapacity << 1];
            System.arraycopy(listeners, 0, newArray, 0, count);
            this.listeners = newArray;
        }
    }
}
