package javolution.xml;

import java.util.Hashtable;

public abstract class XMLFormat {

	/**
	 * Holds every statically bound format in construction order; only the first staticCount slots
	 * are filled.
	 */
	static volatile XMLFormat[] staticInstances = new XMLFormat[64];

	static volatile int staticCount = 0;

	private static Hashtable bindings = new Hashtable();

	final Class boundClass;

	public final Class getBoundClass() {
		return this.boundClass;
	}

	public boolean isReferenceable() {
		return true;
	}

	protected XMLFormat() {
		this(null);
	}

	/**
	 * @param boundClass the class this format is bound to; <code>null</code> for no static binding
	 * @throws IllegalArgumentException if a static instance has already been defined for this class.
	 */
	protected XMLFormat(Class boundClass) {
		this.boundClass = boundClass;
		// Checks if static binding relevant.
		if (boundClass == null) {
			return;
		}

		// Static bindings only if this object sole instance for the class.
		synchronized (bindings) {
			// Only one instance per class may be bound, so a second construction with the same
			// class fails before it is counted.
			if (bindings.containsKey(boundClass)) {
				throw new IllegalArgumentException(
						"Multiple static binding for class " + boundClass
								+ " The XMLFormat(Class) constructor should be used solely for static instances.");
			}
			// The array grows by doubling under the bindings lock; readers see either the old or
			// the new array through the volatile field, never a partly copied one.
			if (staticCount >= staticInstances.length) { // Resize.
				XMLFormat[] tmp = new XMLFormat[staticCount * 2];
				System.arraycopy(staticInstances, 0, tmp, 0, staticCount);
				staticInstances = tmp;
			}
			staticInstances[staticCount++] = this;
			bindings.put(boundClass, this);
		}
	}

}
