/*
 * Keeps a duplicate-free, ordered list of selection listeners in a growable array and forwards
 * selected and unselected events to each of them in the order they were added. Only the first
 * count slots are live. Additions grow the array through ensureCapacity, and removals shift later
 * entries down, so order is kept and the freed slot is nulled.
 */
package rus.sketchpad.helpers;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.model.ICanvasObject;

public final class SelectionListeners {
    private IDetailedSelectionListener listeners[];
    // number of actual listeners in an array, array could be larger due to optimisations
    private int count;

    public SelectionListeners() {
        this(5);
    }

    public SelectionListeners(int size) {
        // A non-positive initial size is rejected.
        if(size <=0) throw new IllegalArgumentException("size should be >0");
        listeners = new IDetailedSelectionListener[size];
        count = 0;
    }

    public void fireSelected(ICanvasObject obj){
        for (int i = 0; i < count; i++) {
            listeners[i].objectSelected(obj);
        }
    }

    public void fireUnselected(ICanvasObject obj){
        for (int i = 0; i < count; i++) {
            listeners[i].objectUnselected(obj);
        }
    }

    public void addListener(IDetailedSelectionListener newListener){
        // Null is rejected, and a listener already present by reference is ignored, so each
        // appears once.
        if(newListener == null) throw new IllegalArgumentException("Listener can't be null!");
        for (int i = 0; i < count; i++) {
            if(listeners[i] == newListener) return; // Not sure whether should throw or not
        }
        ensureCapacity(count +1);
        listeners[count++] = newListener;
    }

    public boolean removeListener(IDetailedSelectionListener listener){
        for (int i = 0; i < count; i++) {
            if(listeners[i] == listener){
                remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Later listeners shift down one slot to close the gap, then the old last slot is nulled so
     * the array drops the removed reference.
     */
    private void remove(int pos){
        int numMoved = count - pos - 1;
        if(numMoved > 0)
            System.arraycopy(
                    listeners, pos+1,
                    listeners, pos,
                    numMoved
            );
        listeners[--count] = null;
    }

    private void ensureCapacity(int desired){
        if(desired > listeners.length){
            // Example: capacity 5 and a sixth listener give desired 6, so a new array of 12 is
            // made; only the first count entries are copied.
            IDetailedSelectionListener[] tmp = new IDetailedSelectionListener[desired *2];
            System.arraycopy(listeners, 0, tmp, 0, count);
            listeners = tmp;
        }
    }
}
