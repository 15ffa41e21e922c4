/*
 * Fans out every EditorListener notification to a list of child listeners, so one editor can
 * report key events, gathered or missed objects and focus changes to several clients at once. Each
 * forwarding method walks the list in insertion order and makes the same call on each child. With
 * no children, every notification does nothing.
 */
package rus.sketchpad.gui.components.expression;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;

public class CompositeEditorListener implements EditorListener {
	/**
	 * Duplicates are allowed, so a listener added twice is notified twice, and remove drops only
	 * its first occurrence. A child that adds or removes listeners while a notification is running
	 * makes the ArrayList iterator throw ConcurrentModificationException.
	 */
	private final List callbacks = new ArrayList();
	
	public void clear() {
		callbacks.clear();
	}

	public void add(EditorListener comp) {
		callbacks.add(comp);
	}

	public void remove(EditorListener comp) {
		callbacks.remove(comp);
	}

	public boolean contains(EditorListener comp) {
		return callbacks.contains(comp);
	}

	public void dispatchEvent(KeyEvent ke) {
		for (Iterator it = callbacks.iterator(); it.hasNext();) {
			EditorListener ctrl = (EditorListener) it.next();

			ctrl.dispatchEvent(ke);
		}
	}

	public void objectGathered(ICanvasObject co) {
		for (Iterator it = callbacks.iterator(); it.hasNext();) {
			EditorListener ctrl = (EditorListener) it.next();

			ctrl.objectGathered(co);
		}
	}

	public void objectMissed() {
		for (Iterator it = callbacks.iterator(); it.hasNext();) {
			EditorListener ctrl = (EditorListener) it.next();

			ctrl.objectMissed();
		}
	}

	public void focusCaptured() {
		for (Iterator it = callbacks.iterator(); it.hasNext();) {
			EditorListener ctrl = (EditorListener) it.next();

			ctrl.focusCaptured();
		}
	}

	public void focusReleased() {
		for (Iterator it = callbacks.iterator(); it.hasNext();) {
			EditorListener ctrl = (EditorListener) it.next();

			ctrl.focusReleased();
		}
	}

	public boolean isEmpty() {
		return callbacks.isEmpty();
	}

}
