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
}
