package rus.sketchpad.helpers;

import java.lang.ref.WeakReference;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener list holding only weak references, so a listener does not stay alive just by being
 * registered.
 */
public final class WeakChangeListeners {

	private WeakReference[] listeners;

	private int count;

	public WeakChangeListeners() {
		this(5);
	}

	public WeakChangeListeners(int size) {
		if (size <= 0)
			throw new IllegalArgumentException("size should be >0");
		listeners = new WeakReference[size];
		count = 0;
	}

	public void fireStateChanged(ChangeEvent e) {
		final WeakReference[] snapshot = listeners.clone();
		final int n = count;
		for (int i = 0; i < n; i++) {
			ChangeListener l = (ChangeListener) snapshot[i].get();
			if (l != null) {
				l.stateChanged(e);
			} else {
				// Cleared references are dropped while firing; firing walks a snapshot, so removals
				// from the live list do not skip entries.
				removeListener(null);
			}
		}
	}

	public void fireChanged(Object source) {
		if (count > 0) {
			fireStateChanged(new ChangeEvent(source));
		}
	}

	public void addListener(ChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener can't be null!");
		}
		for (int i = 0; i < count; i++) {
			ChangeListener l = (ChangeListener) listeners[i].get();
			// Compares by identity, so each listener object is registered at most once.
			if (l == listener) {
				return;
			} else if (l == null) {
				remove(i);
				i--;
			}
		}
		ensureCapacity(count + 1);
		listeners[count++] = new WeakReference(listener);
	}

	/**
	 * trying to remove specified listener. Also clears empty refs met before
	 * it
	 * 
	 * @param listener
	 * @return true if listener was removed
	 */
	public boolean removeListener(ChangeListener listener) {
		for (int i = 0; i < count; i++) {
			ChangeListener l = (ChangeListener) listeners[i].get();
			if (l == listener) {
				remove(i);
				return true;
			} else if (l == null) {
				remove(i);
				i--;
				// continue removing of uninhabitant refs
			}
		}
		return false;
	}

	private void remove(int pos) {
		final int numMoved = count - pos - 1;
		if (numMoved > 0)
			System.arraycopy(listeners, pos + 1, listeners, pos, numMoved);
		listeners[--count] = null; // Let gc do its work
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > listeners.length) {
			// Grows to twice the needed size, e.g. 6 slots become 12.
			WeakReference[] newListeners = new WeakReference[minCapacity * 2];
			System.arraycopy(listeners, 0, newListeners, 0, count);
			listeners = newListeners;
		}
	}

	public String toString() {
		return "WeakCLList(" + count + ")";
	}

	/**
	 * Tells the listeners of a document modification (itself the change event).
	 */
	public void fireModification(ChangeEvent modification) {
		fireStateChanged(modification);
	}
}
