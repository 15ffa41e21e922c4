package tex;

import java.util.Iterator;

/**
 * An element of a TeX document that a Visitor can walk: it calls the visitor's method for its own
 * kind and lists its direct children (none for a leaf).
 */
public interface TexComponent extends Iterable {
	void accept(Visitor visitor);

	/**
	 * Adapter casts every child this yields to TexComponent.
	 */
	Iterator iterator();
}
