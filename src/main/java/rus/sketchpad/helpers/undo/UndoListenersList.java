/*
 * A growable array of undo manager listeners, kept in the order they were added. Each fire method
 * calls the matching callback on every listener in that order. add throws on null and ignores a
 * listener that is already present, compared by identity. remove shifts later entries down so the
 * order is kept.
 */
package rus.sketchpad.helpers.undo;

import java.util.Arrays;

class UndoListenersList {
    private IUndoManagerListener[] listeners;
    private int                    size;

    public UndoListenersList() {
        this(5);
    }

    public UndoListenersList(int size) {
        if (size <= 0) throw new IllegalArgumentException("size should be >0");
        listeners = new IUndoManagerListener[size];
        this.size = 0;
    }

    public void fireTransactionOpened() {
        // A listener that throws ends the loop, so later listeners miss the event; the same holds
        // for the other fire methods.
        for (int i = 0; i < size; i++) {
            listeners[i].transactionOpened();
        }
    }

    public void fireTransactionClosed() {
        for (int i = 0; i < size; i++) {
            listeners[i].transactionClosed();
        }
    }

    public void fireUndoStackChanged() {
        for (int i = 0; i < size; i++) {
            listeners[i].undoStackChanged();
        }
    }

    public void fireRedoStackChanged() {
        for (int i = 0; i < size; i++) {
            listeners[i].redoStackChanged();
        }
    }

    public void add(IUndoManagerListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener can't be null!");

        for (int i = 0; i < size; i++) {
            if (listeners[i] == listener) return;
        }

        ensureCapacity(size + 1);
        listeners[size++] = listener;
    }

    public boolean remove(IUndoManagerListener listener) {
        for (int i = 0; i < size; i++) {
            if (listeners[i] == listener) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        Arrays.fill(listeners, null);
        size = 0;
    }

    private void remove(int index) {
        // Counts the entries after index. Example: size 4 and index 1 move slots 2..3 into 1..2;
        // for the last entry nothing moves and only its slot is cleared.
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(listeners, index + 1, listeners, index, numMoved);
        }
        listeners[--size] = null; // let gc do its work
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > listeners.length) {
            IUndoManagerListener[] old = listeners;
            // Grows to twice the required count. Example: with capacity 5 holding 5 listeners,
            // adding a sixth gives capacity 12.
            int newCapacity = (minCapacity * 2);
            listeners = new IUndoManagerListener[newCapacity];
            System.arraycopy(old, 0, listeners, 0, size);
        }
    }
}
