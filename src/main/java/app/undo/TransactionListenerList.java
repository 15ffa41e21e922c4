/*
 * Keeps TransactionListener references in an array in the order they were added, and each fire
 * method calls all of them in that order. The first count slots are filled and the rest are null.
 * Adding grows the array when needed, and removing shifts later entries down, so order is kept. A
 * given listener instance is held at most once.
 */
package app.undo;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionListenerList {
    private final static Log log = LogFactory.getLog(TransactionListenerList.class);
    private TransactionListener[] listeners;
    /**
     * Number of filled slots at the front of the array.
     */
    private int count;

    public TransactionListenerList() {
        this(5);
    }

    public TransactionListenerList(int size) {
        // The size is only the initial capacity and must be positive.
        if (size <= 0)
            throw new IllegalArgumentException("size should be >0");
        listeners = new TransactionListener[size];
        count = 0;
    }

    public void fireTransactionOpened() {
        for (int i = 0; i < count; i++) 
            listeners[i].transactionOpened();
    }

    public void fireTransactionClosed() {
        for (int i = 0; i < count; i++) 
            listeners[i].transactionClosed();
    }

    public void fireUndoStackChanged() {
        for (int i = 0; i < count; i++) 
            listeners[i].undoStackChanged();
    }

    public void fireRedoStackChanged() {
        for (int i = 0; i < count; i++) 
            listeners[i].redoStackChanged();
    }

    public void addListener(TransactionListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener can't be null!");

        // Duplicates are found by identity; a repeat is logged and ignored rather than added
        // twice.
        for (int i = 0; i < count; i++) {
            TransactionListener l = listeners[i];
            if (l == listener) {
                log.warn("repeated attachToDest:" + l);
                return;
                // такого не должно быть
            }
        }

        ensureCapacity(count + 1);

        listeners[count++] = listener;
    }

    /**
     * Compares by identity and returns false when the listener is not present, including for null.
     */
    public boolean removeListener(TransactionListener listener) {
        for (int i = 0; i < count; i++) {
            if (listeners[i] == listener) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        Arrays.fill(listeners, null);
        count = 0;
    }

    private void remove(int i) {
        // Counts the entries after index i. With count 4 and i 1 this is 2, so slots 2 and 3 move
        // to 1 and 2, and slot 3 is then nulled.
        int len = count - i - 1;

        if (len > 0)
            System.arraycopy(listeners, i + 1, listeners, i, len);

        // Nulling the freed slot means the array no longer holds the removed listener.
        listeners[--count] = null;
    }

    private void ensureCapacity(int needed) {
        // Grows to twice the needed size; for example, a full default list of 5 gets a new array
        // of length 12 when a sixth listener arrives.
        if (needed > listeners.length) {
            TransactionListener[] newListeners
                    = new TransactionListener[needed*2];
            System.arraycopy(listeners, 0, newListeners, 0, count);
            listeners = newListeners;
        }
    }

    @Override
    public String toString() {
        return "UndoListenersList("+count+")";
    }
}
