package tex;

/**
 * A node of a TeX document tree: a tree element that a Visitor can walk.
 */
public interface Element2 extends tex.tree.Element2, TexComponent {
	/**
	 * Visitors are handed over on accept, never kept, so nothing is registered by default.
	 */
	default void addListener(Visitor listener) {
	}

	/**
	 * Joins this element with its right neighbour where both are text of the same kind; elements
	 * that can't merge answer false.
	 */
	default boolean mergeWithPrevious() {
		// The default never merges and changes nothing, so only element kinds that override this
		// ever join a neighbour.
		return false;
	}

	/**
	 * Joins this element with its left neighbour; elements that can't merge answer false.
	 */
	default boolean mergeWithNext() {
		return false;
	}
}
