/*
 * Declares an Enumeration of trackers that can be rewound, with an implementation holding a single
 * tracker.
 */
package rus.sketchpad.model.dependencies;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration of trackers that can be rewound to its first element.
 */
public interface ResettableEnumeration extends Enumeration {

	public void reset();

	public boolean hasMoreElements();

	public DependencyTracker nextElement();

	/**
	 * Enumerates one tracker.
	 */
	public static class SingleElementEnumeration implements ResettableEnumeration {
		private final DependencyTracker element;
		/**
		 * Set once the element is handed out; reset clears it so the same tracker is returned
		 * again.
		 */
		private boolean done;

		public SingleElementEnumeration(DependencyTracker element) {
			this.element = element;
		}

		public void reset() {
			done = false;
		}

		public boolean hasMoreElements() {
			return !done;
		}

		public DependencyTracker nextElement() {
			// A second call without reset throws, as Enumeration requires.
			if (done) throw new NoSuchElementException();
			done = true;
			return element;
		}
	}
}
