/*
 * Holds frame listeners in an array that grows on demand, with no repeats of the same instance. It
 * forwards each of the four frame events to them in the order they were added. count marks how
 * many leading slots are in use; the rest are null.
 */
package rus.sketchpad.helpers;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;

public final class FrameListenerList {


    private IFrameListener[] listeners;
    private int count;

    private final boolean closed = false;

    public FrameListenerList() {
        this(5);
    }

    public FrameListenerList(int size) {
        if (size <= 0) throw new IllegalArgumentException("size should be >0");
        listeners = new IFrameListener[size];
        count = 0;
    }


    public void notifyFrameAdded(final ICanvasObject owner, final IFrameObject frame) {
        for (int i = 0; i < count; i++) {
            listeners[i].frameAdded(owner, frame);
        }
    }

    public void notifyFrameRemoved(final ICanvasObject owner, final IFrameObject frame) {
        for (int i = 0; i < count; i++) {
            listeners[i].frameRemoved(owner, frame);
        }
    }

    public void notifyFramePropertyChanged(final ICanvasObject owner, final IFrameObject source, String name, String value) {
        for (int i = 0; i < count; i++) {
            listeners[i].framePropertyChanged(owner, source, name, value);
        }
    }

    public void notifyFrameChanged(final ICanvasObject owner, final IFrameObject frame) {
        for (int i = 0; i < count; i++) {
            listeners[i].frameChanged(owner, frame);
        }
    }


    public void addListener(IFrameListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            // Duplicates are checked with ==, so adding the same listener twice leaves one entry
            // and gives one call per event.
            if (listeners[i] == listener) return;
        }
        ensureCapacity(count + 1);
        listeners[count++] = listener;
    }

    public boolean removeListener(IFrameListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                // Only the first identical entry is removed; a listener that is not present, or
                // null, gives false.
                remove(i);
                return true;
            }
        }
        return false;
    }


    private void remove(int index) {
        int diff = count - index - 1;
        // Shifts the later entries left so the listeners stay packed in add order, then clears the
        // freed last slot.
        if (diff > 0) System.arraycopy(listeners, index + 1, listeners, index, diff);
        listeners[--count] = null;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > listeners.length) {
            // Grows to twice the needed size: adding a sixth listener to a full array of 5
            // allocates 12 slots.
            IFrameListener[] newArray = new IFrameListener[minCapacity << 1];
            System.arraycopy(listeners, 0, newArray, 0, count);
            this.listeners = newArray;
        }
    }

}
